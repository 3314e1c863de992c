// Stand-in for the platform's API: calls to other clouds' services, and the integration service (over the
// "CosmicRPA" connection) to the private RPA console stand-in.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import ysq.rpac.rpamc.servicehelper.RpaServer;
import ysq.rpac.rpamc.servicehelper.ServiceFactory;

/**
 * In this stub, invokeService calls the first method of the prefix's ServiceFactory service that
 * matches name and argument count, and invokeExternalService ignores cloudId and answers the
 * in-memory console's result as code, msg and result.
 */
public class DispatchServiceHelper {

	public static Object invokeService(String factoryQualifiedPrefix, String appId, String serviceName, String methodName, Object... paras) {
		try {
			Object service = Class.forName(factoryQualifiedPrefix + ".ServiceFactory").getMethod("getService", String.class).invoke(null, serviceName);
			for (Method method : service.getClass().getMethods()) {
				if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
					return method.invoke(service, paras);
				}
			}
			throw new NoSuchMethodException(serviceName + "." + methodName);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new KDException(new ErrorCode("invokeService", e.toString()));
		}
	}

	public static Object invokeExternalService(String cloudId, String serviceNumber, Map<String, Object> params) {
		DynamicObject link = BusinessDataServiceHelper.loadSingle("isc_connection", new QFilter[]{new QFilter("type", "=", "CosmicRPA")});
		if (link == null || link.get("url") == null || link.get("appid") == null) {
			throw new KDException(new ErrorCode("isc", "no CosmicRPA connection for " + serviceNumber));
		}
		HashMap<String, Object> answer = new HashMap<>();
		try {
			answer.put("result", ((RpaServer) ServiceFactory.getService("RpaService")).console(serviceNumber, params));
			answer.put("code", 0);
			answer.put("msg", "success");
		} catch (RuntimeException e) {
			answer.put("code", 1);
			answer.put("msg", e.getMessage());
		}
		return answer;
	}
}
