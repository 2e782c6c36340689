/*
 * Serves both command replies and packages the lock pushes unasked.
 */
package com.valvanor.android.blesdk;

/**
 * 收到一个完整的包后回调
 */
interface IBroadcastCallback {
	void callback(NjalPackage pkg);
}
