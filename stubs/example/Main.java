// The example start, doing the platform's part: loads a data file into the stand-ins, saves url, appid and
// appsecret as the rpacp app's system parameters where given, then hands the real RpaServiceImpl the calls read
// from standard input, one JSON array ["method", arg, ...] a line, and prints one line a call.
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.rpac.rpacp.mservice.RpaServiceImpl;
import kd.rpac.rpacp.mservice.api.RpaService;
import ysq.rpac.rpamc.servicehelper.RpaServer;
import ysq.rpac.rpamc.servicehelper.ServiceFactory;

public class Main {

	public static void main(String[] args) throws Exception {
		load(JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)));
		Map<String, Object> parameter = new HashMap<>();
		if (args.length > 3) {
			parameter.put("url", args[1]);
			parameter.put("appid", args[2]);
			parameter.put("appsecret", args[3]);
		}
		saveSystemParameter(parameter);
		RpaService service = new RpaServiceImpl();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			if (!line.trim().isEmpty()) {
				System.out.println(call(service, JSON.parseArray(line)));
			}
		}
	}

	private static String call(RpaService service, JSONArray call) {
		for (Method method : RpaService.class.getMethods()) {
			if (method.getName().equals(call.getString(0)) && method.getParameterCount() == call.size() - 1) {
				Object[] args = new Object[method.getParameterCount()];
				for (int i = 0; i < args.length; i++) {
					args[i] = call.getObject(i + 1, method.getGenericParameterTypes()[i]);
				}
				try {
					return JSON.toJSONString(method.invoke(service, args));
				} catch (InvocationTargetException e) {
					return "error: " + e.getCause().getMessage();
				} catch (IllegalAccessException e) {
					return "error: " + e.getMessage();
				}
			}
		}
		return "error: no method " + call;
	}

	// the rights granted on the rpacp app, and the RPA server's processes and robots
	public static void load(JSONObject data) {
		for (Long userId : data.getJSONArray("rights").toJavaList(Long.class)) {
			PermissionServiceHelper.grantAppPermission(userId, AppMetadataCache.getAppInfo("rpacp").getId());
		}
		((RpaServer) ServiceFactory.getService("RpaService")).load(data);
	}

	// the rpacp app's system parameters of the root org, as its system parameter form saves them
	public static void saveSystemParameter(Map<String, Object> parameter) {
		AppParam appParam = new AppParam();
		appParam.setAppId(AppMetadataCache.getAppInfo("rpacp").getId());
		appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
		SystemParamServiceHelper.saveAppParameter(appParam, parameter);
	}
}
