/*
 * A task is started in steps: getProcessList gives the process ids that getRobotList takes,
 * getProcessParms gives the parameter list that addTask takes, and the id addTask answers is what
 * getTaskInfo and getTaskLogUrl look up.
 */
package kd.rpac.rpacp.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * RPA服务：流程、机器人、参数、任务，以及打开RPA的权限、密码编码和加签header。
 */
public interface RpaService {

	String isUserHasRightToOpenRPA(Long userid);

	List<Map<String, Object>> getProcessList(String userId, String procLabel) throws Exception;

	List<Map<String, Object>> getRobotList(String processId) throws Exception;

	String addTask(String processCode, String robotId, String processVersion, List<Map<String, String>> parms) throws Exception;

	String getTaskLogUrl(String taskId);

	Map<String, Object> getTaskInfo(String taskId) throws Exception;

	List<Map<String, String>> getProcessParms(String procCode, String procVer) throws Exception;

	String passwordEncrypt(String passWord) throws Exception;

	Map<String, String> getheaderMap(Map<String, Object> paramMap, String accessToken) throws Exception;
}
