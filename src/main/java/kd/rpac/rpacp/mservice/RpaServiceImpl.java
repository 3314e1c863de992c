/*
 * Routes RPA requests to one of two back ends, chosen on every call by whether the app parameters
 * url, appid and appsecret are all filled in. When they are not, the request map goes to the
 * RpaService dispatched in the ysq_rpamc app, and that service's answer is returned unchanged.
 * When they are, isinit runs first, then an external rpac service is called. Its map is turned
 * into an RpaResponse, and any non-zero code raises a KDException. Private-cloud results are
 * reshaped through fastjson into plain maps and lists. Process parameters of excel types are
 * converted between JSON text and JSON objects on the way in and out.
 */
package kd.rpac.rpacp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.rpac.rpacp.business.UserHelper;
import kd.rpac.rpacp.common.RpaResponse;
import kd.rpac.rpacp.common.utils.IsrpaHttpUtil;
import kd.rpac.rpacp.formplugin.RpacpSystemParam;
import kd.rpac.rpacp.mservice.api.RpaService;

import org.apache.commons.lang3.StringUtils;

/**
 * 根据RPA私有云系统参数是否已完成设置，走对应的分支（公有云或私有云）。
 */
public class RpaServiceImpl implements RpaService {

	private static final Log logger = LogFactory.getLog(RpaServiceImpl.class);

	/**
	 * Factory prefix, app id and service name together locate the dispatched service used by every
	 * public-cloud branch; the method name is passed per call.
	 */
	private static final String FACTORYQUALIFIEDPREFIX = "ysq.rpac.rpamc.servicehelper";
	private static final String APPID = "ysq_rpamc";
	private static final String SERVICENAME = "RpaService";

	@Override
	public String isUserHasRightToOpenRPA(Long userid) {
		return UserHelper.isUserHasRightToOpenRPA(userid);
	}

	@Override
	public List<Map<String, Object>> getProcessList(String userId, String procLabel) throws Exception {
		Map<String, Object> map = new HashMap<>();
		map.put("userId", userId);
		// A null or empty procLabel is left out of the map entirely, so the backend then receives
		// only userId.
		if(!StringUtils.isEmpty(procLabel)) {
			map.put("procLabel", procLabel);
		}
		if (!isInitRpaSysParameter()){//该分支为使用RPA公有云的接口：getProcessList
			logger.info("获取流程———RPA公有云———请求参数："+ JSON.toJSONString(map));
			List<Map<String, Object>> response = (List<Map<String, Object>>) DispatchServiceHelper.invokeService(FACTORYQUALIFIEDPREFIX, APPID, SERVICENAME, "getProcessList", new Object[]{map});
			logger.info("获取流程———RPA公有云———请返回报文："+ JSON.toJSONString(response));
			return response;
		}else {    //该分支为使用RPA私有云的接口
			logger.info("获取流程———RPA私有云———请求参数："+JSON.toJSONString(map));
			// isinit sets up the CosmicRPA connection when its type record is missing; every
			// private-cloud branch in this class calls it just before invokeExternalService.
			isinit();
			Map<String,Object> resultmap = (HashMap<String,Object>)DispatchServiceHelper.invokeExternalService("rpac","KD_RPAC_getProcessList",map);
			RpaResponse rpaResponse = getRpaResponse(resultmap);
			logger.info("获取流程———RPA私有云———请返回报文："+JSON.toJSONString(rpaResponse));
			// Any code other than 0 is treated as failure, and the response message goes both into
			// the localized error text and into the exception message.
			if (rpaResponse.getCode() != 0) {
				throw new KDException(new ErrorCode("rpac.rpacp.rpaService", String.format(ResManager.loadKDString("调用控制台接口异常:%s", "RpaServiceImpl_1", "rpac-rpacp-mservice"), rpaResponse.getMsg())), rpaResponse.getMsg());
			}
			// Only the items array of the result object is returned; round-tripping it through a
			// JSON string yields fastjson lists and maps typed as List<Map>.
			JSONObject result = (JSONObject) JSON.toJSON(rpaResponse.getResult());
			JSONArray items = result.getJSONArray("items");
			List<Map<String, Object>> data = (List<Map<String, Object>>) JSON.parse(items.toJSONString());
			return data;
		}

	}

	@Override
	public List<Map<String, Object>> getRobotList(String processId) throws Exception {
		Map<String, Object> map = new HashMap<>();
		map.put("processId", processId);
		// Same two-branch pattern as getProcessList, keyed only by processId.
		if (!isInitRpaSysParameter()){//该分支为使用RPA公有云的接口：getRobotList
			logger.info("获取机器人———RPA公有云———请求参数："+JSON.toJSONString(map));
			List<Map<String, Object>> response =  (List<Map<String, Object>>) DispatchServiceHelper.invokeService(FACTORYQUALIFIEDPREFIX, APPID, SERVICENAME, "getRobotList", new Object[]{map});
			logger.info("获取机器人———RPA公有云———请返回报文："+ JSON.toJSONString(response));
			return response;
		}else {    //该分支为使用RPA私有云的接口
			logger.info("获取机器人———RPA私有云———请请求参数："+JSON.toJSONString(map));
			isinit();
			Map<String,Object> resultmap = (HashMap<String,Object>)DispatchServiceHelper.invokeExternalService("rpac","KD_RPAC_getRobotList",map);
			RpaResponse rpaResponse = getRpaResponse(resultmap);
			logger.info("获取机器人———RPA私有云———请返回报文："+JSON.toJSONString(rpaResponse));
			if (rpaResponse.getCode() != 0) {
				throw new KDException(new ErrorCode("rpac.rpacp.rpaService", String.format(ResManager.loadKDString("调用控制台接口异常:%s", "RpaServiceImpl_1", "rpac-rpacp-mservice"), rpaResponse.getMsg())), rpaResponse.getMsg());
			}
			JSONObject result = (JSONObject) JSON.toJSON(rpaResponse.getResult());
			JSONArray items = result.getJSONArray("items");
			List<Map<String, Object>> data = (List<Map<String, Object>>) JSON.parse(items.toJSONString());
			return data;
		}

	}

	@Override
	public String addTask(String processCode, String robotId, String processVersion, List<Map<String, String>> parms) throws Exception {
		Map<String, Object> map = new HashMap<>();
		map.put("procCode", processCode);
		map.put("performTerminal", robotId);

		// A null or empty version is sent as an empty string, so procVer is always present in the
		// request, unlike in getProcessParms where it is omitted.
		if (StringUtils.isEmpty(processVersion)) {    //流程版本为空时传空字符串
			map.put("procVer", "");
		} else {
			map.put("procVer", processVersion);
		}

		if (!isInitRpaSysParameter()){//该分支为使用RPA公有云的接口：addTask
			// The public-cloud service receives procPar as a list of maps, with excel values
			// already turned back into JSON objects.
			if (parms != null && parms.size() > 0) {
				map.put("procPar", transParmsToObject(parms));
			}
			logger.info("新增任务———RPA公有云———请求参数："+JSON.toJSONString(map));
			String response = (String) DispatchServiceHelper.invokeService(FACTORYQUALIFIEDPREFIX, APPID, SERVICENAME, "addTask", new Object[]{map});
			logger.info("新增任务———RPA公有云———请返回报文："+ JSON.toJSONString(response));
			return response;
		}else {    //该分支为使用RPA私有云的接口
			if (parms != null && parms.size() > 0) {
				// The private-cloud service receives the same converted list, but serialized to a
				// single JSON string.
				map.put("procPar", JSON.toJSONString(transParmsToObject(parms)));
			}
			logger.info("新增任务———RPA私有云———请请求参数："+JSON.toJSONString(map));
			isinit();
			Map<String,Object> resultmap = (HashMap<String,Object>)DispatchServiceHelper.invokeExternalService("rpac","KD_RPAC_addTask",map);
			RpaResponse rpaResponse = getRpaResponse(resultmap);
			logger.info("新增任务———RPA私有云———请返回报文："+JSON.toJSONString(rpaResponse));
			if (rpaResponse.getCode() != 0) {
				throw new KDException(new ErrorCode("rpac.rpacp.rpaService", String.format(ResManager.loadKDString("调用控制台接口异常:%s", "RpaServiceImpl_1", "rpac-rpacp-mservice"), rpaResponse.getMsg())), rpaResponse.getMsg());
			}
			JSONObject result = (JSONObject) JSON.toJSON(rpaResponse.getResult());
			// Only the taskId field of the result object is returned to the caller.
			String taskId = result.getString("taskId");
			return taskId;
		}

	}

	@Override
	public String getTaskLogUrl(String taskId) {
		// Public cloud yields a relative form path, e.g. taskId 42 gives
		// ?formId=ysq_rpa_job_log&id=42. Private cloud appends to the configured url, e.g. url X
		// gives X/console/openplay?jobId=42. No isinit call is made here.
		if(!isInitRpaSysParameter()){//公有云：返回任务执行日志界面ID+id=taskId格式的路径
			return "?formId=ysq_rpa_job_log&id=" + taskId;
		}else {    //该分支为使用RPA私有云的接口：openplay
			Map<String, Object> rpaSysParameter = getRpaSysParameter();
			logger.info("获取任务执行日志url———RPA私有云");
			String url = "/console/openplay?jobId=" + taskId;
			return rpaSysParameter.get("url").toString().concat(url);
		}

	}

	@Override
	public Map<String, Object> getTaskInfo(String taskId) throws Exception {
		Map<String, Object> map = new HashMap<>();
		map.put("taskId", taskId);
		if (!isInitRpaSysParameter()){//该分支为使用RPA公有云的接口：getTaskStatus
			logger.info("获取任务信息———RPA公有云———请求参数："+ JSON.toJSONString(map));
			// The public service is asked for getTaskStatus, and its map is returned as is.
			Map<String, Object> response = (Map<String, Object>) DispatchServiceHelper.invokeService(FACTORYQUALIFIEDPREFIX, APPID, SERVICENAME, "getTaskStatus", new Object[]{map});
			logger.info("获取任务信息———RPA公有云———请返回报文："+ JSON.toJSONString(response));
			return response;
		}else {    //该分支为使用RPA私有云的接口
			logger.info("获取任务信息———RPA私有云———请求参数："+JSON.toJSONString(map));
			isinit();
			Map<String,Object> resultmap = (HashMap<String,Object>)DispatchServiceHelper.invokeExternalService("rpac","KD_RPAC_getTaskInfo",map);
			RpaResponse rpaResponse = getRpaResponse(resultmap);
			logger.info("获取任务信息———RPA私有云———请返回报文："+JSON.toJSONString(rpaResponse));
			if (rpaResponse.getCode() != 0) {
				throw new KDException(new ErrorCode("rpac.rpacp.rpaService", String.format(ResManager.loadKDString("调用控制台接口异常:%s", "RpaServiceImpl_1", "rpac-rpacp-mservice"), rpaResponse.getMsg())), rpaResponse.getMsg());
			}
			// Here the whole result object is returned as a map, not an items list.
			JSONObject result = (JSONObject) JSON.toJSON(rpaResponse.getResult());
			Map<String, Object> data = (Map<String, Object>) JSON.parse(result.toJSONString());
			return data;
		}


	}

	@Override
	public List<Map<String, String>> getProcessParms(String procCode, String procVer) throws Exception {
		Map<String, Object> map = new HashMap<>();
		map.put("procCode", procCode);
		// procVer is sent only when non-empty.
		if(!StringUtils.isEmpty(procVer)) {
			map.put("procVer", procVer);
		}
		if(!isInitRpaSysParameter()) {//该分支为使用RPA公有云的接口：getParams
			logger.info("获取流程参数信息———RPA公有云———请求参数："+JSON.toJSONString(map));
			List<Map<String,Object>> response = (List<Map<String,Object>>) DispatchServiceHelper.invokeService(FACTORYQUALIFIEDPREFIX, APPID, SERVICENAME, "getParams", new Object[]{map});
			// transParmsToString mutates the maps of response in place before the log line runs,
			// so the logged list already shows excel values as strings.
			List<Map<String,String>> data = transParmsToString(response);
			logger.info("获取流程参数信息———RPA公有云———请返回报文："+JSON.toJSONString(response));
			return data;
		}else {    //该分支为使用RPA私有云的接口
			logger.info("获取流程参数信息———RPA私有云———请求参数："+JSON.toJSONString(map));
			isinit();
			Map<String,Object> resultmap = (HashMap<String,Object>)DispatchServiceHelper.invokeExternalService("rpac","KD_RPAC_getProcessParms",map);
			RpaResponse rpaResponse = getRpaResponse(resultmap);
			logger.info("获取流程参数信息———RPA私有云———请返回报文："+JSON.toJSONString(rpaResponse));
			List<Map<String,String>> data = new ArrayList<>();
			if (rpaResponse.getCode() != 0) {
				throw new KDException(new ErrorCode("rpac.rpacp.rpaService", String.format(ResManager.loadKDString("调用控制台接口异常:%s", "RpaServiceImpl_1", "rpac-rpacp-mservice"), rpaResponse.getMsg())), rpaResponse.getMsg());
			}
			// This shortcut applies only when result is exactly the string "[]". An empty JSON
			// array instead passes through the conversion below and also yields an empty list.
			if ("[]".equals(rpaResponse.getResult())) {
				return data;
			}
			// A result that is not an array fails this cast, so the private service must return
			// the parameter list directly as result.
			JSONArray result = (JSONArray) JSON.toJSON(rpaResponse.getResult());
			List<Map<String,Object>> response = (List<Map<String, Object>>) JSON.parse(result.toJSONString());
			data = transParmsToString(response);
			return data;
		}

	}


	/**
	 * 1、Excel类参数的Value单独处理，转为JSON字符串
	 * 2、最后，整个参数列表，再转换为String
	 */
	private List<Map<String,String>> transParmsToString(List<Map<String,Object>> parms){
		// Each entry must carry a Type key, because equals is called on it. Excel entries get
		// their Value replaced by its JSON text, e.g. object {a:1} becomes the string {"a":1}. The
		// caller's maps are changed; the list is then serialized and reparsed to build the
		// returned list.
		for (int i = 0; i < parms.size(); i++) {
			if (parms.get(i).get("Type").equals("excel_cell") || parms.get(i).get("Type").equals("excel_range")) {
				parms.get(i).put("Value", JSON.toJSONString(parms.get(i).get("Value")));
			}
		}
		String str = JSON.toJSONString(parms);
		return (List<Map<String,String>>)JSON.parse(str);
	}

	/**
	 * 传参时，Excel的参数应该为一个JSON对象。
	 * 1、先把整个列表转String, 再转Object
	 * 2、把Excel类的Value转JSON对象
	 * 3、返回列表
	 */
	private List<Map<String,Object>> transParmsToObject(List<Map<String,String>> parms){
		// Serializing and reparsing gives fresh maps, so the caller's list is not modified. Index
		// i in the copy matches index i in parms because list order is preserved.
		String str = JSON.toJSONString(parms);
		List<Map<String,Object>> responseObject = (List<Map<String,Object>>) JSON.parse(str);
		for (int i = 0; i < responseObject.size(); i++) {
			if (responseObject.get(i).get("Type").equals("excel_cell") || responseObject.get(i).get("Type").equals("excel_range")) {
				// The original string Value is parsed into a JSON object or array, reversing
				// transParmsToString for excel entries, e.g. the text {"a":1} becomes the object
				// {a:1}.
				responseObject.get(i).put("Value", JSON.parse(parms.get(i).get("Value")));
			}
		}
		return responseObject;
	}

	@Override
	public String passwordEncrypt(String passWord) throws Exception {
		//前后加#*
		passWord = "#*" + passWord + "*#";

		//Base64编码
		Base64.Encoder encoder  = Base64.getEncoder();
		// The wrapping adds four bytes, so the encoded length is 4 × ceil((n+4)/3) for an n-byte
		// UTF-8 password.
		String szOut = encoder.encodeToString(passWord.getBytes("utf-8"));

		//根据"="符号，把字母串拆分成前半部分szTmp和后续部分szEq
		int nSize = szOut.length();
		// Base64 padding is zero, one or two trailing = signs, and nothing follows the first one,
		// so szEq holds exactly the padding.
		int nFind = szOut.indexOf('=');
		String szTmp;
		String szEq = "";
		if (szOut.indexOf('=') > -1) {
			szTmp = szOut.substring(0, nFind);
			szEq = szOut.substring(nFind, nSize);
		} else {
			szTmp = szOut;
		}

		//把前半部分szTmp平分，交错
		int nHalf = szTmp.length()/2;
		// Worked example: a one-byte password gives 5 bytes, an 8-character encoding ending in one
		// =. szTmp has 7 characters and nHalf is 3, so the result is characters 3–6, then 0–2,
		// then =. A two-byte password gives 6 bytes and no padding, so the two 4-character halves
		// are simply swapped.
		passWord = szTmp.substring(nHalf) + szTmp.substring(0, nHalf) + szEq;

		return passWord;
	}

	@Override
	public Map<String, String> getheaderMap(Map<String,Object> paramMap, String accessToken) throws Exception {
		logger.info("获取加签header请求参数--map："+JSON.toJSONString(paramMap));
		// IsrpaHttpUtil does all of the signing; this method only logs the input and output around
		// it.
		Map<String, String> result = IsrpaHttpUtil.getSignaPostHeader(paramMap,accessToken);
		logger.info("获取加签header返回结果："+JSON.toJSONString(result));
		return result;
	}


	/*------------------------------------以下为使用RPA私有云接口的一些方法---------------------------------------*/
	/*功能介绍：
	 * 1、获取配置好的rpa系统参数
	 * 2、判断系统参数是否已设置
	 * 3、创建CosmicRPA链接
	 * 4、从接口返回值解析RpaResponse
	 */

	private Map<String,Object> getRpaSysParameter(){


		//获取系统参数
		AppInfo appInfo = AppMetadataCache.getAppInfo("rpacp");
		AppParam apm = new AppParam();
		apm.setAppId(appInfo.getId());
		apm.setOrgId(OrgUnitServiceHelper.getRootOrgId());
		// Parameters are read from the application-parameter cache for the rpacp app at the root
		// organization. getTaskLogUrl reads url from them without a null check, relying on
		// isInitRpaSysParameter having returned true.
		Map<String, Object> rpaSysParameter = SystemParamServiceHelper.loadAppParameterFromCache(apm);

		return rpaSysParameter;
	}


	/**
	 * 功能介绍：判断系统参数（url、appid、appsecret）是否已完成设置，即是否已接入RPA私有云。
	 * 如果已经接入，就走私有云的功能实现，否则走公有云的功能实现
	 * @return true为已接入私有云，false为未接入私有云
	 */
	private boolean isInitRpaSysParameter(){
		//获取系统参数
		AppInfo appInfo = AppMetadataCache.getAppInfo("rpacp");
		AppParam apm = new AppParam();
		apm.setAppId(appInfo.getId());
		apm.setOrgId(OrgUnitServiceHelper.getRootOrgId());
		Map<String, Object> rpaSysParameter = SystemParamServiceHelper.loadAppParameterFromCache(apm);

		// A null or empty map counts as not configured. So does any of url, appid or appsecret
		// that is null or blank after trim, which keeps a partial setup on the public cloud.
		if(CollectionUtils.isEmpty(rpaSysParameter)){
			return false;
		}else if(rpaSysParameter.get("url")==null||kd.bos.login.utils.StringUtils.isEmpty(rpaSysParameter.get("url").toString().trim())||rpaSysParameter.get("appid")==null||kd.bos.login.utils.StringUtils.isEmpty(rpaSysParameter.get("appid").toString().trim())||rpaSysParameter.get("appsecret")==null||kd.bos.login.utils.StringUtils.isEmpty(rpaSysParameter.get("appsecret").toString().trim())){
			return false;
		}else{
			return true;
		}
	}


	/**
	 * 功能介绍：把调用私有云接口得到的返回值转为RpaResponse实体对象，以便调用RpaResponse对象的方法。比如getCode()方法
	 * @param resultmap 调用私有云接口得到的返回值Map
	 * @return RpaResponse实体对象
	 */
	public RpaResponse getRpaResponse(Map<String,Object> resultmap){
		// Requires code and msg keys. Integer.decode accepts forms like "0", "-1" or "0x10", and a
		// leading zero such as "010" is read as octal 8.
		logger.info("得到的接口返回值为--"+resultmap.toString());
		RpaResponse response = new RpaResponse();
		response.setCode(Integer.decode(resultmap.get("code").toString()));
		response.setMsg(resultmap.get("msg").toString());
		// result is kept as the raw object; callers convert it themselves with JSON.toJSON.
		response.setResult(resultmap.get("result"));
		return response;
	}

	public void isinit(){

		//1、先检查有没有这个link，如果没有就创建一个
		DynamicObject connectionType = BusinessDataServiceHelper.loadSingle("isc_connection_type", new QFilter[]{new QFilter("number", "=", "CosmicRPA")});
		// Setup happens only when no connection type numbered CosmicRPA exists. Once it exists,
		// this method does nothing, whatever the parameters now hold.
		if (connectionType==null) {    //connectionType为null，表示不存在CosmicRPA这种类型
			AppInfo appInfo = AppMetadataCache.getAppInfo("rpacp");
			AppParam apm = new AppParam();
			apm.setAppId(appInfo.getId());
			apm.setOrgId(OrgUnitServiceHelper.getRootOrgId());
			Map<String, Object> rpaSysParameter = SystemParamServiceHelper.loadAppParameterFromCache(apm);
			//日志中不输出appsecret
			Map<String, Object> loggedParameter = rpaSysParameter == null ? null : new HashMap<>(rpaSysParameter);
			if (loggedParameter != null) {
				loggedParameter.remove("appsecret");
			}
			logger.info("获取到的rpa系统参数："+JSON.toJSONString(loggedParameter));

			//创建CosmicRpa链接
			RpacpSystemParam rpacpSystemParam = new RpacpSystemParam();
			String url = rpaSysParameter.get("url").toString();
			String appid = rpaSysParameter.get("appid").toString();
			String appsecret = rpaSysParameter.get("appsecret").toString();
			// Lengths are checked without trimming. Within this class isinit is called only from
			// private-cloud branches, where all three values were already found non-blank after
			// trimming.
			if(url.length() == 0 || appid.length() == 0 || appsecret.length() == 0 ){    //有值为空的参数，就不动作
				return;
			}
			// The connection is initialized from url first, and only then are appid and appsecret
			// passed to updateLink.
			rpacpSystemParam.initCosmic(url);
			rpacpSystemParam.updateLink(appid,appsecret);
		}
	}



}
