/*
 * Looks up the rpacp app's id in the app metadata cache and asks the permission service whether
 * the given user holds that app's permission.
 */
package kd.rpac.rpacp.business;

import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UserHelper {

	/**
	 * 用户是否有rpacp应用的权限，返回"true"或"false"
	 */
	public static String isUserHasRightToOpenRPA(Long userId) {
		String appId = AppMetadataCache.getAppInfo("rpacp").getId();
		return String.valueOf(PermissionServiceHelper.checkAppPermission(userId, appId));
	}
}
