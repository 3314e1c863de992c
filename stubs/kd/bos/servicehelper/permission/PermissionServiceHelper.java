// Stand-in for the platform's API: the permission service, holding the app rights granted to users.
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.Set;

public class PermissionServiceHelper {

	private static final Set<String> RIGHTS = new HashSet<>();

	public static boolean checkAppPermission(Long userId, String appId) {
		return RIGHTS.contains(userId + "/" + appId);
	}

	//授予用户应用权限，如同角色设置
	public static void grantAppPermission(Long userId, String appId) {
		RIGHTS.add(userId + "/" + appId);
	}
}
