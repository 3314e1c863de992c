// Stand-in for the platform's API: the apps' system parameters, by app and org.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

	private static final Map<String, Map<String, Object>> PARAMETERS = new HashMap<>();

	public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
		return new HashMap<>(PARAMETERS.getOrDefault(appParam.getAppId() + "/" + appParam.getOrgId(), new HashMap<>()));
	}

	//保存系统参数，如同系统参数界面
	public static void saveAppParameter(AppParam appParam, Map<String, Object> parameter) {
		PARAMETERS.put(appParam.getAppId() + "/" + appParam.getOrgId(), new HashMap<>(parameter));
	}
}
