/*
 * Writes the CosmicRPA integration connection into the platform's data. initCosmic saves a new
 * connection type and a connection, both numbered CosmicRPA, with the console url on the
 * connection. updateLink later loads that connection and saves the appid and appsecret onto it.
 */
package kd.rpac.rpacp.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * rpacp系统参数界面插件：创建集成连接类型CosmicRPA及其连接。
 */
public class RpacpSystemParam {

	private static final Log logger = LogFactory.getLog(RpacpSystemParam.class);

	private static final String COSMICRPA = "CosmicRPA";

	public void initCosmic(String url) {
		DynamicObject connectionType = BusinessDataServiceHelper.newDynamicObject("isc_connection_type");
		connectionType.set("number", COSMICRPA);
		DynamicObject link = BusinessDataServiceHelper.newDynamicObject("isc_connection");
		link.set("number", COSMICRPA);
		link.set("type", COSMICRPA);
		link.set("url", url);
		SaveServiceHelper.save(new DynamicObject[]{connectionType, link});
		logger.info("创建CosmicRPA连接，url："+url);
	}

	public void updateLink(String appid, String appsecret) {
		// The connection is found by its type, the value initCosmic set, so initCosmic has to have
		// run before this.
		DynamicObject link = BusinessDataServiceHelper.loadSingle("isc_connection", new QFilter[]{new QFilter("type", "=", COSMICRPA)});
		link.set("appid", appid);
		link.set("appsecret", appsecret);
		SaveServiceHelper.save(new DynamicObject[]{link});
		//日志中不输出appsecret
		logger.info("更新CosmicRPA连接，appid："+appid);
	}
}
