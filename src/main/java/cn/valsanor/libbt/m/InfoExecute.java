/*
 * Command reply holding code and msg; toJson reflects these plus the base fields into JSON.
 */
package cn.valsanor.libbt.m;

/**
 * 控制命令回应数据模型类
 */
public class InfoExecute extends BaseInfo {
	public int code;
	public String msg;

	@Override
	public String toJson() {
		return super.toJsonString(this);
	}

	public InfoExecute() {
	}

	public InfoExecute(String err) {
		this.err = err;
	}
}
