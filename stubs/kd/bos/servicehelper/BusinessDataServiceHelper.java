// Stand-in for the platform's API: the platform's data, in memory (entity name -> rows by id).
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(entityName, new HashMap<>());
	}

	//"="条件全部满足的第一行，返回副本
	public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
		for (DynamicObject row : DATA.getOrDefault(entityName, new LinkedHashMap<>()).values()) {
			boolean match = true;
			for (QFilter filter : filters) {
				// Filters other than "=" never match here, unlike the platform's QFilter, which
				// supports other operators.
				match &= "=".equals(filter.getCP()) && filter.getValue().equals(row.get(filter.getProperty()));
			}
			if (match) {
				return new DynamicObject(entityName, row.values);
			}
		}
		return null;
	}
}
