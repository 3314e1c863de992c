// Stand-in for the RPA public cloud's service factory: serves the one in-memory RpaServer as "RpaService".
package ysq.rpac.rpamc.servicehelper;

public class ServiceFactory {

	private static final RpaServer RPA_SERVER = new RpaServer();

	public static Object getService(String serviceName) {
		if (!"RpaService".equals(serviceName)) {
			throw new IllegalArgumentException("no service " + serviceName);
		}
		return RPA_SERVER;
	}
}
