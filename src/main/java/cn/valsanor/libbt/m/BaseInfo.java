/*
 * Abstract base for the parsed reply models: each subclass below implements toJson by passing
 * itself to toJsonString, which copies field names and values into one JSON object by reflection.
 * Parcelable is declared, but writeToParcel writes nothing.
 */
package cn.valsanor.libbt.m;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;

import org.json.JSONObject;

abstract public class BaseInfo implements Parcelable {
	public String data_encrypt;//加密数据：包括蓝牙通讯的加密数据,网络通讯的加密数据.don't forget
	public String data_descrypt;//解密数据：包括蓝牙通讯收到的明文数据,网络通讯收到的明文数据.don't forget
	public String err;//错误信息don't forget

	public abstract String toJson();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int f) {

	}

	//通用方法
	public String toJsonString(Object o) {
		Field[] fields = o.getClass().getDeclaredFields();
		JSONObject job = new JSONObject();
		try {
			for (Field field : fields) {
				field.setAccessible(true);
				job.put(field.getName(), field.get(o));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		//拿到基类属性
		fields = o.getClass().getSuperclass().getDeclaredFields();
		// Goes one class up, which is this base for direct subclasses, adding err and the data
		// fields; a repeated name overwrites the earlier value.
		try {
			for (Field field : fields) {
				field.setAccessible(true);
				job.put(field.getName(), field.get(o));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return job.toString();
	}
}
