/*
 * Bind reply model with code, msg, pwd and imei; the String constructor records only err, and
 * toJson serializes the fields by reflection.
 */
package cn.valsanor.libbt.m;

public class InfoBind extends BaseInfo {
	public int code;
	public String msg;
	public byte[] pwd;
	public String imei;

	@Override
	public String toJson() {
		return super.toJsonString(this);
	}

	public InfoBind() {
	}

	public InfoBind(String err) {
		this.err = err;
	}
}
