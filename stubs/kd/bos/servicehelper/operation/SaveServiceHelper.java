// Stand-in for the platform's API: saves data entities into BusinessDataServiceHelper's store.
package kd.bos.servicehelper.operation;

import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

	private static long lastId;

	public static void save(DynamicObject[] dataEntities) {
		for (DynamicObject entity : dataEntities) {
			if (entity.get("id") == null) {
				// Ids here count up from 1, unlike platform-generated ids.
				entity.set("id", ++lastId);
			}
			BusinessDataServiceHelper.DATA.computeIfAbsent(entity.entityName, name -> new LinkedHashMap<>())
					.put(entity.get("id"), new DynamicObject(entity.entityName, entity.values));
		}
	}
}
