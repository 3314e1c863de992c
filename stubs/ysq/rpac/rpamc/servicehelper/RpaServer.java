// Stand-in for the RPA public cloud's RpaService and the private RPA console (console): one in-memory RPA server
// holding processes, robots and tasks. Its answers are fresh copies, as a remote answer is.
package ysq.rpac.rpamc.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * The processes and robots are held as load gives them, and load also empties tasks. Task ids
 * count up from 1 by the task map's size. Unknown processes, robots, tasks or services throw
 * IllegalArgumentException. The console wraps lists under items and addTask's id under taskId, and
 * it answers an empty parameter list as the string "[]".
 */
public class RpaServer {

	private JSONArray processes = new JSONArray();
	private JSONArray robots = new JSONArray();
	private final Map<String, JSONObject> tasks = new LinkedHashMap<>();

	public void load(JSONObject data) {
		processes = data.getJSONArray("processes");
		robots = data.getJSONArray("robots");
		tasks.clear();
	}

	public Object getProcessList(Map<String, Object> req) {
		JSONArray list = new JSONArray();
		for (Object row : processes) {
			JSONObject process = (JSONObject) copy(row);
			if (process.getString("userId").equals(req.get("userId")) && (req.get("procLabel") == null || req.get("procLabel").equals(process.getString("procLabel")))) {
				process.remove("params");
				list.add(process);
			}
		}
		return list;
	}

	public Object getRobotList(Map<String, Object> req) {
		Object processId = req.get("processId");
		find(processes, "process " + processId, process -> process.getString("processId").equals(processId));
		JSONArray list = new JSONArray();
		for (Object robot : robots) {
			if (((JSONObject) robot).getString("processId").equals(processId)) {
				list.add(copy(robot));
			}
		}
		return list;
	}

	public Object getParams(Map<String, Object> req) {
		JSONArray params = process(req).getJSONArray("params");
		return params == null ? new JSONArray() : copy(params);
	}

	public Object addTask(Map<String, Object> req) {
		String processId = process(req).getString("processId");
		Object robotId = req.get("performTerminal");
		find(robots, "robot " + robotId + " for process " + req.get("procCode"), robot -> robot.getString("robotId").equals(robotId) && robot.getString("processId").equals(processId));
		JSONObject task = (JSONObject) copy(req);
		String taskId = String.valueOf(tasks.size() + 1);
		task.put("taskId", taskId);
		task.put("status", "waiting");
		tasks.put(taskId, task);
		return taskId;
	}

	public Object getTaskStatus(Map<String, Object> req) {
		JSONObject task = tasks.get(req.get("taskId"));
		if (task == null) {
			throw new IllegalArgumentException("unknown task " + req.get("taskId"));
		}
		return copy(task);
	}

	// the private console's services, answering their result
	public Object console(String serviceNumber, Map<String, Object> req) {
		switch (serviceNumber) {
			case "KD_RPAC_getProcessList":
				return new JSONObject().fluentPut("items", getProcessList(req));
			case "KD_RPAC_getRobotList":
				return new JSONObject().fluentPut("items", getRobotList(req));
			case "KD_RPAC_getProcessParms":
				JSONArray params = (JSONArray) getParams(req);
				return params.isEmpty() ? "[]" : params;
			case "KD_RPAC_addTask":
				return new JSONObject().fluentPut("taskId", addTask(req));
			case "KD_RPAC_getTaskInfo":
				return getTaskStatus(req);
			default:
				throw new IllegalArgumentException("unknown service " + serviceNumber);
		}
	}

	// the process of procCode, and of procVer where one is given
	private JSONObject process(Map<String, Object> req) {
		Object procCode = req.get("procCode");
		Object procVer = req.get("procVer");
		return find(processes, "process " + procCode, process -> process.getString("procCode").equals(procCode)
				&& (StringUtils.isEmpty((String) procVer) || procVer.equals(process.getString("procVer"))));
	}

	private static JSONObject find(JSONArray rows, String what, Predicate<JSONObject> match) {
		for (Object row : rows) {
			if (match.test((JSONObject) row)) {
				return (JSONObject) row;
			}
		}
		throw new IllegalArgumentException("unknown " + what);
	}

	private static Object copy(Object value) {
		return JSON.parse(JSON.toJSONString(value));
	}
}
