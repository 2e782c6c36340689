/*
 * Key negotiation reply with code, msg and the communicationKey bytes, serialized to JSON by
 * reflection through the base class.
 */
package cn.valsanor.libbt.m;

public class InfoNegotiation extends BaseInfo {
	public int code;
	public String msg;
	public byte[] communicationKey;

	@Override
	public String toJson() {
		return super.toJsonString(this);
	}

	public InfoNegotiation() {
	}

	public InfoNegotiation(String err) {
		this.err = err;
	}
}
