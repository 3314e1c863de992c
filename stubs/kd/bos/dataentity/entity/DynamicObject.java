// Stand-in for the platform's API: a data entity, its fields in a map.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DynamicObject {

	public final String entityName;
	public final Map<String, Object> values;

	public DynamicObject(String entityName, Map<String, Object> values) {
		this.entityName = entityName;
		this.values = new HashMap<>(values);
	}

	public Object get(String name) {
		return values.get(name);
	}

	public String getString(String name) {
		return (String) values.get(name);
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}
}
