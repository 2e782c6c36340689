package com.valvanor.android.blesdk;

/**
 * 代码在此处隐藏其字符串与指令码。这里不解码任何内容：
 * d 原样返回参数，dint 对代码传入的空串返回 0。
 */
class EncryptUtil {

	static String d(String s) {
		return s;
	}

	static int dint(String s) {
		return 0;
	}
}
