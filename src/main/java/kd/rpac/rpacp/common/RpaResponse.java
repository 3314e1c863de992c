/*
 * A plain mutable bean: an unset code is 0, so a new instance reads as success, and callers must
 * cast result to what the service answers.
 */
package kd.rpac.rpacp.common;

/**
 * RPA私有云接口的返回值：code为0表示成功，msg为说明，result为数据。
 */
public class RpaResponse {

	private int code;
	private String msg;
	private Object result;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
