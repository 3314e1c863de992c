// Stand-in for the platform's API: the org tree; one root org.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

	public static long getRootOrgId() {
		return 100000L;
	}
}
