/*
 * Drives RpaServiceImpl against in-memory platform data and an in-memory RPA server, both reset
 * before each test. With no url, appid and appsecret in the rpacp system parameters, the service
 * takes the public branch. With them, it goes to the private console over the CosmicRPA
 * connection, which its first call saves. The tests check that both branches list processes, start
 * tasks and read them alike, differing in how task parameters travel, and then cover errors, log
 * urls, rights, password encoding and header signing.
 */
package kd.rpac.rpacp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import example.Main;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.rpac.rpacp.mservice.api.RpaService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RpaServiceImplTest {

	/**
	 * A plain string and an excel_cell parameter whose Value is an object; the object value is
	 * what tells the two branches apart.
	 */
	private static final String PARAMS = "[{Name:'month',Type:'string',Value:'2026-01'},{Name:'book',Type:'excel_cell',Value:{cell:'B2'}}]";

	private final RpaService service = new RpaServiceImpl();

	@BeforeEach
	void setUp() {
		// Grants user 1001 the rpacp right and loads two processes of that user; only p1 has a
		// version, parameters and a robot.
		Main.load(JSON.parseObject("{rights:[1001],processes:[{processId:'p1',procCode:'P001',procLabel:'finance',userId:'1001',procVer:'1.0',params:"
				+ PARAMS + "},{processId:'p2',procCode:'P002',procLabel:'hr',userId:'1001'}],robots:[{robotId:'r1',processId:'p1'}]}"));
		// An empty parameter map keeps each test on the public branch until usePrivateConsole is
		// called.
		Main.saveSystemParameter(new HashMap<>());
		// Clears the saved rows so each test starts without a CosmicRPA connection.
		BusinessDataServiceHelper.DATA.clear();
	}

	private void usePrivateConsole(String appsecret) {
		Main.saveSystemParameter(JSON.parseObject("{url:'http://localhost:8080',appid:'a1',appsecret:'" + appsecret + "'}"));
	}

	// lists processes, robots and parameters, starts a task and reads it; answers its parameters as the RPA server got them
	private Object listAndStartTask() throws Exception {
		// The label "hr" matches only p2, while an empty label returns both of the user's
		// processes.
		assertEquals("p2", service.getProcessList("1001", "hr").get(0).get("processId"));
		assertEquals(2, service.getProcessList("1001", "").size());
		assertEquals("r1", service.getRobotList("p1").get(0).get("robotId"));
		List<Map<String, String>> parms = service.getProcessParms("P001", "1.0");
		// The excel_cell object comes back as JSON text, so each parameter map holds strings only.
		assertEquals("{\"cell\":\"B2\"}", parms.get(1).get("Value"));
		Map<String, Object> task = service.getTaskInfo(service.addTask("P001", "r1", "1.0", parms));
		assertEquals("waiting", task.get("status"));
		// procPar is the parameter payload the server stored with the task; its type differs by
		// branch.
		return task.get("procPar");
	}

	@Test
	void publicCloudGetsExcelValuesAsObjects() throws Exception {
		// On the public branch procPar equals the PARAMS array, so the cell text was turned back
		// into an object.
		assertEquals(JSON.parse(PARAMS), listAndStartTask());
	}

	@Test
	void privateConsoleGetsParametersAsText() throws Exception {
		usePrivateConsole("s1");
		// On the console branch procPar arrives as one string that parses to the same array.
		assertEquals(JSON.parse(PARAMS), JSON.parse((String) listAndStartTask()));
		// P002 has no params, and a null version matches any, so the console's "[]" text still
		// gives an empty list.
		assertTrue(service.getProcessParms("P002", null).isEmpty());
	}

	@Test
	void firstPrivateCallSavesTheCosmicRpaConnectionOnce() throws Exception {
		usePrivateConsole("s1");
		service.getRobotList("p1");
		service.getRobotList("p1");
		// The second call did not save another connection.
		assertEquals(1, BusinessDataServiceHelper.DATA.get("isc_connection").size());
		DynamicObject link = BusinessDataServiceHelper.loadSingle("isc_connection", new QFilter[]{new QFilter("type", "=", "CosmicRPA")});
		assertEquals("http://localhost:8080", link.get("url"));
		assertEquals("a1", link.get("appid"));
	}

	@Test
	void consoleCallFailsWithoutTheConnection() {
		usePrivateConsole("s1");
		// Saving only the connection type, with no connection, must make the console call throw
		// KDException.
		DynamicObject connectionType = BusinessDataServiceHelper.newDynamicObject("isc_connection_type");
		connectionType.set("number", "CosmicRPA");
		SaveServiceHelper.save(new DynamicObject[]{connectionType});
		assertThrows(KDException.class, () -> service.getRobotList("p1"));
	}

	@Test
	void consoleErrorEndsInKDExceptionWithItsText() {
		usePrivateConsole("s1");
		// The server's error text ends the KDException message, for getTaskInfo and for addTask
		// with null version and parameters alike.
		assertTrue(assertThrows(KDException.class, () -> service.getTaskInfo("9")).getMessage().endsWith("unknown task 9"));
		assertTrue(assertThrows(KDException.class, () -> service.addTask("P404", "r1", null, null)).getMessage().endsWith("unknown process P404"));
	}

	@Test
	void taskLogUrlOnBothBranchesAndBlankAppsecretKeepsThePublicOne() {
		// The public branch gives a form link to ysq_rpa_job_log, and the console branch gives the
		// console url plus /console/openplay.
		assertEquals("?formId=ysq_rpa_job_log&id=7", service.getTaskLogUrl("7"));
		// A blank appsecret counts as not configured.
		usePrivateConsole(" ");
		assertEquals("?formId=ysq_rpa_job_log&id=7", service.getTaskLogUrl("7"));
		usePrivateConsole("s1");
		assertEquals("http://localhost:8080/console/openplay?jobId=7", service.getTaskLogUrl("7"));
	}

	@Test
	void onlyGrantedUserMayOpenRpa() {
		// Only 1001 was granted in setUp; the answer is text, not a boolean.
		assertEquals("true", service.isUserHasRightToOpenRPA(1001L));
		assertEquals("false", service.isUserHasRightToOpenRPA(1002L));
	}

	@Test
	void passwordIsEncodedForTheConsole() throws Exception {
		// "#*abc*#" in Base64 is "IyphYmMqIw==": its halves before "=" change places
		assertEquals("mMqIwIyphY==", service.passwordEncrypt("abc"));
	}

	@Test
	void headerSignCoversParametersInKeyOrderAndToken() throws Exception {
		Map<String, Object> params = new HashMap<>();
		params.put("b", 2);
		params.put("a", 1);
		Map<String, String> header = service.getheaderMap(params, "token1");
		// Rebuilds the signed text independently: "a=1&b=2&" in key order, then timestamp, nonce
		// and token.
		String text = "a=1&b=2&" + header.get("timestamp") + header.get("nonce") + "token1";
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		assertEquals(String.format("%064x", new BigInteger(1, digest)), header.get("sign"));
		assertEquals("token1", header.get("accessToken"));
	}
}
