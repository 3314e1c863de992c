// Stand-in for the platform's API: the apps' metadata; here an app's id is its number.
package kd.bos.entity;

public class AppMetadataCache {

	public static AppInfo getAppInfo(String appNumber) {
		return new AppInfo(appNumber);
	}
}
