/*
 * Builds command packages for a Bluetooth key and lock device, sends each one through
 * NjalSyncTask, and turns the reply into an Info object for a typed callback. Every command
 * follows the same path: validate the inputs, lay out a byte payload, optionally pass it through
 * RC4.HloveyRC4, send it with envokeCallback, then check, decode and parse the reply inside an
 * IBroadcastCallback. Binding and reset commands use BleBase.KEY_ROOT. Most other commands require
 * an 8-byte communication key, which is the length negotiation and negotiationBt put into
 * InfoNegotiation.communicationKey. Several Bluetooth commands also start a delayed watchdog on
 * mhandler that reads the shared volatile bledata field to decide whether to report a timeout.
 */
package com.valvanor.android.blesdk;

import android.os.Handler;
import android.os.Message;

import cn.valsanor.blesdk.cbk.OnBindKeyCallback;
import cn.valsanor.blesdk.cbk.OnExecuteCallback;
import cn.valsanor.blesdk.cbk.OnNegotiationCallback;
import cn.valsanor.blesdk.cbk.OnReadKeyCallback;
import cn.valsanor.blesdk.cbk.OnReadLockCallback;
import cn.valsanor.blesdk.cbk.OnReadLockCoreCallback;
import cn.valsanor.blesdk.cbk.OnReadLogBtCallback;
import cn.valsanor.blesdk.cbk.OnReadLogCallback;
import cn.valsanor.blesdk.cbk.OnReadTaskCallback;
import cn.valsanor.blesdk.cbk.OnSetupLockCallback;
import cn.valsanor.libbt.m.InfoBind;
import cn.valsanor.libbt.m.InfoExecute;
import cn.valsanor.libbt.m.InfoKey;
import cn.valsanor.libbt.m.InfoLock;
import cn.valsanor.libbt.m.InfoLockCore;
import cn.valsanor.libbt.m.InfoLog;
import cn.valsanor.libbt.m.InfoLogBt;
import cn.valsanor.libbt.m.InfoNegotiation;
import cn.valsanor.libbt.m.InfoTask;
import cn.valsanor.libbt.u.Convert;
import cn.valsanor.libbt.u.MyCalendar;
import cn.valsanor.libbt.u.RC4;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeoutException;

/**
 * Each command reports through cbk.onCmdCallback(flag, info). The flag is true when a reply
 * arrived, passed checkPackage and was decoded without an exception. The device's own verdict is
 * in info.code and info.msg, so a true flag can still carry a refusal code.
 */
class TaskInterface {
	/**
	 * Written by the reply callbacks of the watchdog-guarded commands and read by their delayed
	 * runnables. While it is still null when a runnable fires, a timeout message is posted to
	 * mhandler. Being volatile lets the handler's thread see a write made on the thread that runs
	 * the reply callback.
	 */
	private volatile NjalPackage  bledata;
	/**
	 * 读取钥匙外设信息
	 * @param cbk
	 */
	void readKey(final OnReadKeyCallback cbk) {
		// Sends a request with no payload. The reply is parsed as plain bytes because no key is
		// involved.
		NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""));
		NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
		// Used only on the TimeoutException path. The reply callback builds its own InfoKey, which
		// shadows this one.
		final InfoKey info = new InfoKey();
		try {
			task.envokeCallback(new IBroadcastCallback() {
				@Override
				public void callback(NjalPackage pkg) {
					InfoKey info = new InfoKey();
					if (pkg != null) {
						if (pkg.checkPackage()) {
							try {
								// The parsed key info must also pass valid(); a reply that passes
								// checkPackage but fails valid() falls through to a false
								// callback.
								info = new InfoKey(pkg.getData());
								if (info.valid()) {
									// 数据返回正确
									if (BleBase.BTDATA_DEBUG) {
										// Both debug fields hold the same raw hex because this
										// reply is never run through RC4.
										info.data_encrypt = Convert
												.bytesToHexString(pkg.getData());
										info.data_descrypt = Convert
												.bytesToHexString(pkg.getData());
									}
									cbk.onCmdCallback(true, info);
									return;
								}
								info.err = EncryptUtil.d("");
							} catch (Exception e) {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");
						}
					} else {
						info.err = EncryptUtil.d("");
					}
					cbk.onCmdCallback(false, info);
				}
			});
		} catch (TimeoutException e) {
			info.err = EncryptUtil.d("");
			cbk.onCmdCallback(false, info);
		}

	}

	/**
	 * 更新钥匙外设控制模块
	 * 
	 * @param cbk
	 * @param version
	 */
	void updateKey(final OnExecuteCallback cbk, String version) {
		// Uses a literal command code instead of the EncryptUtil lookup the other commands use,
		// and sends no payload.
		NjalPackage cmd = new NjalPackage(0x58);
		NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
		try {
			task.envokeCallback(new IBroadcastCallback() {
				@Override
				public void callback(NjalPackage pkg) {
					InfoExecute info = new InfoExecute();
					// The getLen() > 0 test guards the getData()[0] read, so an empty but
					// well-formed reply becomes a failure instead of an index exception.
					if (pkg != null && pkg.checkPackage() && pkg.getLen() > 0) {
						info.code = pkg.getData()[0];
						cbk.onCmdCallback(true, info);
						return;
					}
					info.err = EncryptUtil.d("");
					cbk.onCmdCallback(false, info);
				}
			});
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 绑定钥匙 
	 * @param cbk
	 * @param init
	 */
	void bindKey(final OnBindKeyCallback cbk, String init) {
		// Any init value that is null or not exactly 12 characters is replaced by twelve zero
		// digits, which hexStringToBytes turns into the 6 id bytes.
		String  _imei = "000000000000";
		if (init != null && init.length() == 12) {
			_imei = init;
		}
		final String imei = _imei;
		byte[] id = Convert.hexStringToBytes(imei);
		final byte[] initKey = getRandomIntArray8();
		// Payload layout is 6 id bytes at offsets 0 to 5, then the 8 freshly generated initKey
		// bytes at 6 to 13, for 14 bytes in total.
		byte[] buf = new byte[14];
		for (int i = 0; i < id.length; i++) {
			buf[i] = id[i];
		}
		for (int i = 0; i < initKey.length; i++) {
			buf[i + 6] = initKey[i];
		}
		// The whole 14-byte payload is passed through RC4.HloveyRC4 with the root key, because no
		// communication key exists before binding.
		NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""),
				RC4.HloveyRC4(buf, BleBase.KEY_ROOT));
		NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
		final InfoBind info = new InfoBind();
		try {
			task.envokeCallback(new IBroadcastCallback() {
				@Override
				public void callback(NjalPackage pkg) {
					InfoBind info = new InfoBind();
					if (pkg != null) {
						if (pkg.checkPackage()) {
							try {
								// The reply goes through the same call with the same root key. Its
								// first byte is the device's result code.
								byte[] buf_res = RC4.HloveyRC4(pkg.getData(), BleBase.KEY_ROOT);
								info.code = buf_res[0];
								// Only code 0x01 hands back the generated key in pwd and the
								// upper-cased imei, which the caller needs for later negotiation.
								// Other codes return just a message.
								if (buf_res[0] == 0x01) {
									info.msg = EncryptUtil.d("");
									info.pwd = initKey;
									info.imei = imei.toUpperCase();
								} else if (buf_res[0] == 0x02) {
									info.msg = EncryptUtil.d("");
								} else {
									info.msg = EncryptUtil.d("");
								}
								if (BleBase.BTDATA_DEBUG) {
									info.data_encrypt = Convert
											.bytesToHexString(pkg.getData());
									info.data_descrypt = Convert
											.bytesToHexString(buf_res);
								}
								// Reports true for every decoded reply, whatever the code is.
								// Callers must test info.code == 0x01 to know that the bind took
								// effect.
								cbk.onCmdCallback(true, info);
								return;
							} catch (Exception e) {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");
						}
					} else {
						info.err = EncryptUtil.d("");
					}
					cbk.onCmdCallback(false, info);
				}
			});
		} catch (TimeoutException e) {
			info.err = EncryptUtil.d("");
			cbk.onCmdCallback(false, info);
		}
	}
	
	/**
	 * Same as the other bindKey, except the caller supplies the initKey instead of getting a
	 * random one. That lets a known key be bound again.
	 */
	void bindKey(final OnBindKeyCallback cbk, String init,final byte[] initKey) {
		String  _imei = "000000000000";
		if (init != null && init.length() == 12) {
			_imei = init;
		}
		final String imei = _imei;
		byte[] id = Convert.hexStringToBytes(imei);
		byte[] buf = new byte[14];
		for (int i = 0; i < id.length; i++) {
			buf[i] = id[i];
		}
		// initKey must be non-null and at most 8 bytes long: index i + 6 has to stay inside the
		// 14-byte buffer, and this loop runs outside any try block.
		for (int i = 0; i < initKey.length; i++) {
			buf[i + 6] = initKey[i];
		}
		NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""),
				RC4.HloveyRC4(buf, BleBase.KEY_ROOT));
		NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
		final InfoBind info = new InfoBind();
		try {
			task.envokeCallback(new IBroadcastCallback() {
				@Override
				public void callback(NjalPackage pkg) {
					InfoBind info = new InfoBind();
					if (pkg != null) {
						if (pkg.checkPackage()) {
							try {
								byte[] buf_res = RC4.HloveyRC4(pkg.getData(), BleBase.KEY_ROOT);
								info.code = buf_res[0];
								if (buf_res[0] == 0x01) {
									info.msg = EncryptUtil.d("");
									info.pwd = initKey;
									info.imei = imei.toUpperCase();
								} else if (buf_res[0] == 0x02) {
									info.msg = EncryptUtil.d("");
								} else {
									info.msg = EncryptUtil.d("");
								}
								if (BleBase.BTDATA_DEBUG) {
									info.data_encrypt = Convert
											.bytesToHexString(pkg.getData());
									info.data_descrypt = Convert
											.bytesToHexString(buf_res);
								}
								cbk.onCmdCallback(true, info);
								return;
							} catch (Exception e) {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");
						}
					} else {
						info.err = EncryptUtil.d("");
					}
					cbk.onCmdCallback(false, info);
				}
			});
		} catch (TimeoutException e) {
			info.err = EncryptUtil.d("");
			cbk.onCmdCallback(false, info);
		}
	}

	/**
	 * 同步钥匙外设模块时间
	 *  
	 * @param cbk
	 * @param communicateKey RC4加密KEY
	 */
	void syncTime(final OnExecuteCallback cbk,
			final byte[] communicateKey) {
		// A missing or wrongly sized key fails at once through the callback, and nothing is sent.
		if (communicateKey == null || communicateKey.length != 0x08) {
			InfoExecute execute = new InfoExecute();
			execute.err = EncryptUtil.d("");
			cbk.onCmdCallback(false, execute);
			return;
		}
		// Seven bytes: the weekday first, then the MyCalendar fields year2, month, day, hour,
		// minute and second, each cast to one byte.
		byte[] buf = new byte[7];
		Calendar c = Calendar.getInstance();
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a Wednesday puts 4 in
		// buf[0].
		int weekday = c.get(Calendar.DAY_OF_WEEK);
		MyCalendar mcd = new MyCalendar(new Date());
		buf[0] = (byte) weekday;
		buf[1] = (byte) mcd.year2;
		buf[2] = (byte) mcd.month;
		buf[3] = (byte) mcd.day;
		buf[4] = (byte) mcd.hour;
		buf[5] = (byte) mcd.minute;
		buf[6] = (byte) mcd.second;
		NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""),
				RC4.HloveyRC4(buf, communicateKey));
		NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
		final InfoExecute info = new InfoExecute();
		try {
			task.envokeCallback(new IBroadcastCallback() {
				@Override
				public void callback(NjalPackage pkg) {
					InfoExecute info = new InfoExecute();
					if (pkg != null) {
						if (pkg.checkPackage()) {
							try {
								// 该包非空 和校验通过后再进行解密操作
								byte[] bufres = RC4.HloveyRC4(pkg.getData(),
										communicateKey);
								info.code = bufres[0];
								if (bufres[0] == 0x01) {
									info.msg = EncryptUtil.d("");
								} else if (bufres[0] == 0x02) {
									info.msg = EncryptUtil.d("");
								}
								if (BleBase.BTDATA_DEBUG) {
									info.data_encrypt = Convert
											.bytesToHexString(pkg.getData());
									info.data_descrypt = Convert
											.bytesToHexString(bufres);
								}
								cbk.onCmdCallback(true, info);
								return;
							} catch (Exception e) {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");
						}
					} else {
						info.err = EncryptUtil.d("");
					}
					cbk.onCmdCallback(false, info);
				}
			});
		} catch (TimeoutException e) {
			info.err = EncryptUtil.d("");
			cbk.onCmdCallback(false, info);
		}
	}
	
	/**
	 * Like syncTime, but it encodes a caller-supplied date. That lets a device be set to a time
	 * other than now.
	 */
	void syncTime2(final OnExecuteCallback cbk,final byte[] communicateKey,Date date){
		if (communicateKey == null || communicateKey.length != 0x08) {
			InfoExecute execute = new InfoExecute();
			execute.err = EncryptUtil.d("");
			cbk.onCmdCallback(false, execute);
			return;
		}
		byte[] buf = new byte[7];
		Calendar c = Calendar.getInstance();
		// The Calendar is set to the same date that MyCalendar reads, so the weekday byte and the
		// date bytes always describe the same day.
		c.setTime(date);
		int weekday = c.get(Calendar.DAY_OF_WEEK);
		MyCalendar mcd = new MyCalendar(date);
		buf[0] = (byte) weekday;
		buf[1] = (byte) mcd.year2;
		buf[2] = (byte) mcd.month;
		buf[3] = (byte) mcd.day;
		buf[4] = (byte) mcd.hour;
		buf[5] = (byte) mcd.minute;
		buf[6] = (byte) mcd.second;
		NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""),
				RC4.HloveyRC4(buf, communicateKey));
		NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
		final InfoExecute info = new InfoExecute();
		try {
			task.envokeCallback(new IBroadcastCallback() {
				@Override
				public void callback(NjalPackage pkg) {
					InfoExecute info = new InfoExecute();
					if (pkg != null) {
						if (pkg.checkPackage()) {
							try {
								// 该包非空 和校验通过后再进行解密操作
								byte[] bufres = RC4.HloveyRC4(pkg.getData(),
										communicateKey);
								info.code = bufres[0];
								if (bufres[0] == 0x01) {
									info.msg = EncryptUtil.d("");
								} else if (bufres[0] == 0x02) {
									info.msg = EncryptUtil.d("");
								}
								if (BleBase.BTDATA_DEBUG) {
									info.data_encrypt = Convert
											.bytesToHexString(pkg.getData());
									info.data_descrypt = Convert
											.bytesToHexString(bufres);
								}
								cbk.onCmdCallback(true, info);
								return;
							} catch (Exception e) {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");
						}
					} else {
						info.err = EncryptUtil.d("");
					}
					cbk.onCmdCallback(false, info);
				}
			});
		} catch (TimeoutException e) {
			info.err = EncryptUtil.d("");
			cbk.onCmdCallback(false, info);
		}
	}

	/**
	 * 执行完整的响应流程 (活)
	 * 
	 * @param cbk
	 * @param communicateKey
	 *            通信秘钥
	 */
	void link(final OnExecuteCallback cbk, final byte[] communicateKey) {
		// Checks the key, sends a request with no payload, and decodes the one-byte result with
		// the communication key.
		final InfoExecute info = new InfoExecute();
		if (communicateKey == null || communicateKey.length != 0x08) {
			info.err = EncryptUtil.d("");
			cbk.onCmdCallback(false, info);
			return;
		}
		// The request itself is not encrypted; the key is used only to decode the reply.
		NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""));
		NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
		try {
			task.envokeCallback(new IBroadcastCallback() {
				@Override
				public void callback(NjalPackage pkg) {
					InfoExecute info = new InfoExecute();
					if (pkg != null) {
						if (pkg.checkPackage()) {
							try {
								// 该包非空 和校验通过后再进行解密操作
								byte[] buf = RC4.HloveyRC4(pkg.getData(),
										communicateKey);
								// As in the other execute-style commands, 0x01 and 0x02 set a
								// message and any other code leaves msg unset, but the flag is
								// still true.
								info.code = buf[0];
								if (buf[0] == 0x01) {
									info.msg = EncryptUtil.d("");
								} else if (buf[0] == 0x02) {
									info.msg = EncryptUtil.d("");
								}
								if (BleBase.BTDATA_DEBUG) {
									info.data_encrypt = Convert
											.bytesToHexString(pkg.getData());
									info.data_descrypt = Convert
											.bytesToHexString(buf);
								}
								cbk.onCmdCallback(true, info);
								return;
							} catch (Exception e) {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");
						}
					} else {
						info.err = EncryptUtil.d("");
					}
					cbk.onCmdCallback(false, info);
				}
			});
		} catch (TimeoutException e) {
			info.err = EncryptUtil.d("");
			cbk.onCmdCallback(false, info);
		}
	}

	/**
	 * 发送任务
	 * 
	 * @param cbk
	 *            回调
	 * @param communicateKey
	 *            通信秘钥
	 * @param imei
	 *            钥匙IMEI号(15byte)
	 * @param authId
	 *            分配的授权码不能为0 最大不能超过16777215
	 * @param tStart
	 *            任务开始时间
	 * @param tEnd
	 *            任务结束时间
	 * @param codeDay
	 *            按日任务识码
	 * @param codeWeek
	 *            按周任务识码
	 * @param codeMonth
	 *            按月任务识码
	 * @param lifeTime
	 *            生命时长
	 * @param count
	 *            使用次数
	 * @param flag
	 *            授权级别
	 */
	void sendTask(final OnExecuteCallback cbk, byte[] communicateKey,
			String imei, int authId, Date tStart, Date tEnd, String codeDay,
			String codeWeek, String codeMonth, int lifeTime, int count,
			int flag) {
		// Every validation failure and the send timeout are thrown as an Exception. The single
		// catch at the end turns its message into info.err and a false callback.
		final InfoExecute info = new InfoExecute();
		try {
			// Preconditions: an 8-byte key, a 30-character imei, authId ≥ 1, non-null start and
			// end dates, day, week and month codes of 6, 2 and 8 characters, lifeTime ≥ 0 and
			// count ≥ 1.
			if (communicateKey == null || communicateKey.length != 8) {
				throw new Exception(EncryptUtil.d(""));
			}
			if (imei == null || imei.length() != 30)
				throw new Exception(EncryptUtil.d(""));
			if (authId < 1)
				throw new Exception(EncryptUtil.d(""));
			if (tStart == null)
				throw new Exception(EncryptUtil.d(""));
			if (tEnd == null)
				throw new Exception(EncryptUtil.d(""));
			if (codeDay == null || codeDay.length() != 6)
				throw new Exception(EncryptUtil.d(""));
			if (codeWeek == null || codeWeek.length() != 2)
				throw new Exception(EncryptUtil.d(""));
			if (codeMonth == null || codeMonth.length() != 8)
				throw new Exception(EncryptUtil.d(""));
			if (lifeTime < 0)
				throw new Exception(EncryptUtil.d(""));
			if (count <= 0)
				throw new Exception(EncryptUtil.d(""));
			byte[] data = new byte[43];
			// 拼接IMEI号
			imei = imei.replace("", "");
			// 拼接授权码(即ID)
			String sauthid = "000000" + Integer.toHexString(authId);
			// The auth id is left-padded to six hex digits. For example, 255 becomes "ff", then
			// "000000ff", then "0000ff". Values above 0xFFFFFF keep only their low six digits.
			sauthid = sauthid.substring(sauthid.length() - 6);
			imei += sauthid;
			// The imei and auth-id hex string is turned into bytes and copied from offset 0 of the
			// 43-byte payload.
			byte[] b = Convert.hexStringToBytes(imei);
			for (int i = 0; i < b.length; i++) {
				data[i] = b[i];
			}
			// 起始时间
			MyCalendar mcd = new MyCalendar(tStart);
			// The start time takes offsets 16 to 22 and the end time takes 23 to 29, in the order
			// year1, year2, month, day, hour, minute, second.
			data[16] = (byte) mcd.year1;
			data[17] = (byte) mcd.year2;
			data[18] = (byte) mcd.month;
			data[19] = (byte) mcd.day;
			data[20] = (byte) mcd.hour;
			data[21] = (byte) mcd.minute;
			data[22] = (byte) mcd.second;
			// 结束时间
			mcd = new MyCalendar(tEnd);
			data[23] = (byte) mcd.year1;
			data[24] = (byte) mcd.year2;
			data[25] = (byte) mcd.month;
			data[26] = (byte) mcd.day;
			data[27] = (byte) mcd.hour;
			data[28] = (byte) mcd.minute;
			data[29] = (byte) mcd.second;
			// 按日码
			b = Convert.hexStringToBytes(codeDay);
			// Offsets assume two hex characters per byte. The 6-character day code fills 30 to 32,
			// the 2-character week code fills 33, and the 8-character month code fills 34 to 37.
			for (int i = 0; i < b.length; i++) {
				data[i + 30] = b[i];
			}
			// 按周码
			b = Convert.hexStringToBytes(codeWeek);
			for (int i = 0; i < b.length; i++) {
				data[i + 33] = b[i];
			}
			// 按月码
			b = Convert.hexStringToBytes(codeMonth);
			for (int i = 0; i < b.length; i++) {
				data[i + 34] = b[i];
			}
			// 生命时长
			String s_lifeTime = "0000" + Integer.toHexString(lifeTime);
			// lifeTime is packed as four hex digits, or two bytes, at 38 and 39. For example, 300
			// becomes "12c", then "0000" + "12c" = "000012c", then the last four characters
			// "012c". Values above 0xFFFF keep only the low four digits.
			s_lifeTime = s_lifeTime.substring(s_lifeTime.length() - 4);
			b = Convert.hexStringToBytes(s_lifeTime);
			for (int i = 0; i < b.length; i++) {
				data[i + 38] = b[i];
			}
			// 次数
			String s_count = "0000" + Integer.toHexString(count);
			// count uses the same four-digit packing at offsets 40 and 41, so 5 becomes "0005".
			// The flag byte then fills the last offset, 42.
			s_count = s_count.substring(s_count.length() - 4);
			b = Convert.hexStringToBytes(s_count);
			for (int i = 0; i < b.length; i++) {
				data[i + 40] = b[i];
			}
			// 授权标识
			data[42] = (byte) flag;
			// 打包数据
			NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""),
					RC4.HloveyRC4(data, communicateKey));
			// 传输超时
			NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
			// 输出结果
			try {
				task.envokeCallback(new IBroadcastCallback() {

					@Override
					public void callback(NjalPackage pkg) {
						InfoExecute info = new InfoExecute();
						if (pkg != null) {
							if (pkg.checkPackage()) {
								try {
									// 该包非空 和校验通过后再进行解密操作
									byte[] buf = RC4.HloveyRC4(pkg.getData(),
											communicateKey);
									info.code = buf[0];
									if (buf[0] == 0x01) {
										info.msg = EncryptUtil.d("");
									} else if (buf[0] == 0x02) {
										info.msg = EncryptUtil.d("");
									}
									if (BleBase.BTDATA_DEBUG) {
										info.data_encrypt = Convert
												.bytesToHexString(pkg.getData());
										info.data_descrypt = Convert
												.bytesToHexString(buf);
									}
									cbk.onCmdCallback(true, info);
									return;
								} catch (Exception e) {
									info.err = EncryptUtil.d("");
								}
							} else {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");
						}
						cbk.onCmdCallback(false, info);
					}
				});
			} catch (TimeoutException e) {
				// Rethrown as a plain Exception so the outer catch reports the timeout the same
				// way as a validation failure.
				throw new Exception(EncryptUtil.d(""));
			}
		} catch (Exception e) {
			// The exception message becomes the error text. For validation failures that is the
			// EncryptUtil string given to the matching throw.
			info.err = e.getMessage();
			cbk.onCmdCallback(false, info);
		}
	}

	/**
	 * 读Lock上的任务列表
	 * 
	 * @param cbk
	 *            回调
	 * @param communicateKey
	 *            通信秘钥
	 */
	void readTask(final OnReadTaskCallback cbk, final byte[] communicateKey) {
		// Sends a request with no payload, then decodes the reply with the communication key and
		// parses it as an InfoTask.
		final InfoTask info = new InfoTask();
		try {
			if (communicateKey == null || communicateKey.length != 0x08) {
				throw new Exception(EncryptUtil.d(""));
			}
			NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""));
			NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
			try {
				task.envokeCallback(new IBroadcastCallback() {
					@Override
					public void callback(NjalPackage pkg) {
						InfoTask info = new InfoTask();
						if (pkg != null) {
							if (pkg.checkPackage()) {
								try {
									// Parsing runs inside the try, so a malformed decoded payload
									// that makes the InfoTask constructor throw becomes a false
									// callback.
									byte[] buf = RC4.HloveyRC4(pkg.getData(), communicateKey);
									info = new InfoTask(buf);
									if (BleBase.BTDATA_DEBUG) {
										info.data_encrypt = Convert
												.bytesToHexString(pkg.getData());
										info.data_descrypt = Convert
												.bytesToHexString(pkg.getData());
									}
									cbk.onCmdCallback(true, info);
									return;
								} catch (Exception e) {
									// Keeps the parser's own exception message as the error text,
									// unlike most handlers here, which use a fixed string.
									info.err = e.getMessage();
								}
							} else {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");
						}
						cbk.onCmdCallback(false, info);
					}
				});
			} catch (TimeoutException e) {
				throw new Exception(EncryptUtil.d(""));
			}
		} catch (Exception e) {
			info.err = e.getMessage();
			cbk.onCmdCallback(false, info);
		}
	}

	/**
	 * 读取日志
	 * 
	 * @param cbk
	 *            回调
	 * @param communicateKey
	 *            通信秘钥
	 */
	void readLog(final OnReadLogCallback cbk, final byte[] communicateKey) {
		// Same flow as readTask, but the decoded reply is parsed as an InfoLog.
		final InfoLog info = new InfoLog();
		try {
			if (communicateKey == null || communicateKey.length != 0x08) {
				throw new Exception(EncryptUtil.d(""));
			}
			NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""));
			NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
			try {
				task.envokeCallback(new IBroadcastCallback() {
					@Override
					public void callback(NjalPackage pkg) {
						InfoLog info = new InfoLog();
						if (pkg != null) {
							if (pkg.checkPackage()) {
								try {
									byte[] buf = RC4.HloveyRC4(
											pkg.getData(), communicateKey);
									info = new InfoLog(buf);
									if (BleBase.BTDATA_DEBUG) {
										info.data_encrypt = Convert
												.bytesToHexString(pkg.getData());
										info.data_descrypt = Convert
												.bytesToHexString(pkg.getData());
									}
									cbk.onCmdCallback(true, info);
									return;
								} catch (Exception e) {
									// A fixed prefix is joined to the exception's message, so the
									// failure text carries the parser's reason.
									info.err = EncryptUtil.d("") + e.getMessage();
								}
							} else {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");
						}
						cbk.onCmdCallback(false, info);
					}
				});
			} catch (TimeoutException e) {
				throw new Exception(EncryptUtil.d(""));
			}
		} catch (Exception e) {
			info.err = e.getMessage();
			cbk.onCmdCallback(false, info);
		}
	}

	/**
	 * 读取锁芯信息
	 */
	void readLock(final OnReadLockCoreCallback cbk, final byte[] communicateKey) {
		// Same flow as readTask, but the decoded reply is parsed as an InfoLockCore.
		final InfoLockCore info = new InfoLockCore();
		try {
			if (communicateKey == null || communicateKey.length != 0x08) {
				throw new Exception(EncryptUtil.d(""));
			}
			NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""));
			NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
			try {
				task.envokeCallback(new IBroadcastCallback() {
					@Override
					public void callback(NjalPackage pkg) {
						InfoLockCore info = new InfoLockCore();
						if (pkg != null) {
							if (pkg.checkPackage()) {
								try {
									byte[] buf = RC4.HloveyRC4(pkg.getData(), communicateKey);
									info = new InfoLockCore(buf);
									if (BleBase.BTDATA_DEBUG) {
										info.data_encrypt = Convert
												.bytesToHexString(pkg.getData());
										info.data_descrypt = Convert
												.bytesToHexString(pkg.getData());
									}
									cbk.onCmdCallback(true, info);
									return;
								} catch (Exception e) {
									info.err = EncryptUtil.d("");
								}
							} else {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");
						}
						cbk.onCmdCallback(false, info);
					}
				});
			} catch (TimeoutException e) {
				throw new Exception(EncryptUtil.d(""));
			}
		} catch (Exception e) {
			info.err = e.getMessage();
			cbk.onCmdCallback(false, info);
		}
	}

	/**
	 * 重置密钥
	 * 
	 * @param cbk
	 *            回调
	 */
	void resetKey(final OnExecuteCallback cbk) {
		// The root key bytes are themselves the payload and are sent unencrypted. The reply is
		// decoded with the same root key.
		NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""),
				BleBase.KEY_ROOT);
		NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
		final InfoExecute info = new InfoExecute();
		try {
			task.envokeCallback(new IBroadcastCallback() {
				// This InfoExecute is a field of the anonymous callback, not a local inside
				// callback(). Any calls on the same callback instance would share it.
				InfoExecute info = new InfoExecute();

				@Override
				public void callback(NjalPackage pkg) {
					if (pkg != null) {
						if (pkg.checkPackage()) {
							try {
								byte[] b = RC4.HloveyRC4(pkg.getData(), BleBase.KEY_ROOT);
								info.code = b[0];
								if (b[0] == 0x01) {
									info.msg = EncryptUtil.d("");
								} else {
									// For codes other than 0x01, the message starts with the
									// signed decimal value of the code. For example, 0x03 gives
									// "3" followed by the text, and 0xFF gives "-1".
									info.msg = b[0] + EncryptUtil.d("");
								}
								if (BleBase.BTDATA_DEBUG) {
									info.data_encrypt = Convert
											.bytesToHexString(pkg.getData());
									info.data_descrypt = Convert
											.bytesToHexString(b);
								}
								cbk.onCmdCallback(true, info);
								return;
							} catch (Exception e) {
								info.err = EncryptUtil.d("") + e.getMessage();
							}
						} else {
							info.err = EncryptUtil.d("");
						}
					} else {
						info.err = EncryptUtil.d("");
					}
					cbk.onCmdCallback(false, info);
				}
			});
		} catch (TimeoutException e) {
			info.err = EncryptUtil.d("");
			cbk.onCmdCallback(false, info);
		}
	}

	/**
	 * 安装锁芯
	 * 
	 * @param cbk
	 *            回调
	 * @param communicateKey
	 *            通信秘钥
	 * @param imei
	 *            钥匙IMEI号
	 */
	void setupLock(final OnExecuteCallback cbk, final byte[] communicateKey,
			String imei) {
		// Sends the imei bytes encrypted with the communication key and reports the decoded
		// one-byte result.
		final InfoExecute info = new InfoExecute();
		try {
			if (communicateKey == null || communicateKey.length != 0x08) {
				throw new Exception(EncryptUtil.d(""));
			}
			// The imei must be exactly 37 characters long. Anything else is rejected before any
			// bytes are built.
			if (imei == null || imei.length() != 37)
				throw new Exception(EncryptUtil.d(""));
			imei = imei.replace("", "");
			byte[] data = Convert.hexStringToBytes(imei);
			NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""),
					RC4.HloveyRC4(data, communicateKey));
			NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
			try {
				task.envokeCallback(new IBroadcastCallback() {
					@Override
					public void callback(NjalPackage pkg) {
						InfoExecute info = new InfoExecute();
						if (pkg != null) {
							if (pkg.checkPackage()) {
								try {
									// 该包非空 和校验通过后再进行解密操作
									byte[] buf = RC4.HloveyRC4(pkg.getData(),
											communicateKey);
									info.code = buf[0];
									if (buf[0] == 0x01) {
										info.msg = EncryptUtil.d("");
									} else if (buf[0] == 0x02) {
										info.msg = EncryptUtil.d("");
									}
									if (BleBase.BTDATA_DEBUG) {
										info.data_encrypt = Convert
												.bytesToHexString(pkg.getData());
										info.data_descrypt = Convert
												.bytesToHexString(buf);
									}
									cbk.onCmdCallback(true, info);
									return;
								} catch (Exception e) {
									info.err = EncryptUtil.d("") + e.getMessage();
								}
							} else {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");
						}
						cbk.onCmdCallback(false, info);
					}
				});
			} catch (TimeoutException e) {
				throw new Exception(EncryptUtil.d(""));
			}
		} catch (Exception e) {
			info.err = e.getMessage();
			cbk.onCmdCallback(false, info);
		}
	}

	/**
	 * 拆除锁芯
	 * 
	 * @param cbk
	 *            回调
	 * @param communicateKey
	 *            通信秘钥
	 */
	void clearLock(final OnExecuteCallback cbk, byte[] communicateKey) {
		final InfoExecute info = new InfoExecute();
		try {
			if (communicateKey == null || communicateKey.length != 0x08) {
				throw new Exception(EncryptUtil.d(""));
			}
			// The payload is the unencrypted root key. The communication key is checked and then
			// used only to decode the reply.
			NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""),
					BleBase.KEY_ROOT);
			NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
			try {
				task.envokeCallback(new IBroadcastCallback() {
					@Override
					public void callback(NjalPackage pkg) {
						InfoExecute info = new InfoExecute();
						if (pkg != null) {
							if (pkg.checkPackage()) {
								try {
									// 该包非空 和校验通过后再进行解密操作
									byte[] buf = RC4.HloveyRC4(pkg.getData(),
											communicateKey);
									// Result handling matches the other execute-style commands:
									// the first decoded byte goes to info.code, and only 0x01 and
									// 0x02 set a message.
									info.code = buf[0];
									if (buf[0] == 0x01) {
										info.msg = EncryptUtil.d("");
									} else if (buf[0] == 0x02) {
										info.msg = EncryptUtil.d("");
									}
									if (BleBase.BTDATA_DEBUG) {
										info.data_encrypt = Convert
												.bytesToHexString(pkg.getData());
										info.data_descrypt = Convert
												.bytesToHexString(buf);
									}
									cbk.onCmdCallback(true, info);
									return;
								} catch (Exception e) {
									info.err = EncryptUtil.d("");
								}
							} else {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");
						}
						cbk.onCmdCallback(false, info);
					}
				});
			} catch (TimeoutException e) {
				throw new Exception(EncryptUtil.d(""));
			}
		} catch (Exception e) {
			info.err = e.getMessage();
			cbk.onCmdCallback(false, info);
		}
	}

	/**
	 * 协商通信密钥
	 * 
	 * @param cbk
	 *            回调
	 * @param initKey
	 *            RC4 初始密钥
	 */
	void negotiation(final OnNegotiationCallback cbk, final byte[] initKey) {
		// Two-step key exchange. A fresh random key and BleBase.KEY_ATTACHE go out under the
		// caller's initKey, and the reply under that random key carries the new communication key.
		final InfoNegotiation info = new InfoNegotiation();
		try {
			if (initKey == null || initKey.length != 0x08) {
				throw new Exception(EncryptUtil.d(""));
			}
			// The 16-byte payload holds 8 random bytes at 0 to 7 and the first 8 bytes of
			// KEY_ATTACHE at 8 to 15, so KEY_ATTACHE must have at least 8 bytes.
			byte[] data = new byte[16];
			byte[] randomKey = getRandomIntArray8();
			// 拼接前缀
			for (int i = 0; i < 8; i++) {
				data[i] = randomKey[i];
				data[i + 8] = BleBase.KEY_ATTACHE[i];
			}
			// Only this outgoing payload uses initKey. The reply is decoded with randomKey, so it
			// decodes correctly only if the device read randomKey back out of this payload.
			NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""),
					RC4.HloveyRC4(data, initKey));
			NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
			try {
				task.envokeCallback(new IBroadcastCallback() {
					@Override
					public void callback(NjalPackage pkg) {
						InfoNegotiation info = new InfoNegotiation();
						if (pkg != null) {
							if (pkg.checkPackage()) {
								try {
									// 该包非空 和校验通过后再进行解密操作
									byte[] buf = RC4.HloveyRC4(pkg.getData(),
											randomKey);
									// The decoded reply is accepted when its hex form ends with
									// the hex of KEY_ATTACHE, which shows it was produced with the
									// right random key.
									String _buf = Convert.bytesToHexString(buf);
									if (_buf.endsWith(Convert
											.bytesToHexString(BleBase.KEY_ATTACHE))) {
										info.code = 0x01;
										info.msg = EncryptUtil.d("");
										// 通信密钥
										byte[] pwd = new byte[8];
										// The communication key is the first 8 decoded bytes.
										// Later commands take it as communicateKey.
										for (int i = 0; i < pwd.length; i++) {
											pwd[i] = buf[i];
										}
										info.communicationKey = pwd;
									} else {
										// A reply that decodes but lacks the attache suffix is
										// still reported with a true flag, using code 0x02 and no
										// key.
										info.code = 0x02;
										info.msg = EncryptUtil.d("");
									}
									if (BleBase.BTDATA_DEBUG) {
										info.data_encrypt = Convert
												.bytesToHexString(pkg.getData());
										info.data_descrypt = Convert
												.bytesToHexString(buf);
									}
									cbk.onCmdCallback(true, info);
									return;
								} catch (Exception e) {
									info.err = EncryptUtil.d("");
								}
							} else {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");
						}
						cbk.onCmdCallback(false, info);
					}
				});
			} catch (TimeoutException e) {
				throw new Exception(EncryptUtil.d(""));
			}
		} catch (Exception e) {
			info.err = e.getMessage();
			cbk.onCmdCallback(false, info);
		}
	}

	/**
	 * 读取Bluetooth Lock信息
	 * @param cbk 返回输出结果
	 */
	void readBtLock(final OnReadLockCallback cbk) {
		// Sends a request with no payload and parses the reply as plain bytes. A 3000 ms watchdog
		// runs alongside the NjalSyncTask timeout.
		NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""));
		NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
		final InfoLock info = new InfoLock();
		//超过3秒返回超时错误
		try {
			// The watchdog fires only if bledata is still null after the delay. It posts message
			// 15, which mhandler turns into a failed InfoLock on the same cbk.
			mhandler.postDelayed(new Runnable() {	
				@Override
				public void run() {			
					if(bledata == null){
						Message msg = new Message();
						msg.what = 15;
						msg.obj = cbk;
						mhandler.sendMessage(msg);
					}
				}
			}, 3000);
			task.envokeCallback(new IBroadcastCallback() {
				@Override
				public void callback(NjalPackage pkg) {
					InfoLock info = new InfoLock();
					// Stores the reply before anything else, so a watchdog that runs afterwards
					// sees a non-null package and stays silent.
					bledata = pkg;
					if (pkg != null) {
						if (pkg.checkPackage()) {
							try {
								info = new InfoLock(pkg.getData());
								if (BleBase.BTDATA_DEBUG) {
									info.data_encrypt = Convert.bytesToHexString(pkg.getData());
									info.data_descrypt = Convert.bytesToHexString(pkg.getData());
								}
								cbk.onCmdCallback(true, info);
								return;
							} catch (Exception e) {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");
						}
					} else {
						info.err = EncryptUtil.d("");
					}
					cbk.onCmdCallback(false, info);
				}
			});
		} catch (TimeoutException e1) {
			info.err = EncryptUtil.d("");
			cbk.onCmdCallback(false, info);
		}
	}

	/**
	 * 绑定蓝牙、锁、钥匙
	 * @param cbk
	 * @param imei
	 * @param cmntkKey
	 */
	void setupLockBt(final OnSetupLockCallback cbk, String imei, byte[] cmntkKey) {
		// imei must be non-null, because it is read before any try block. Its hex bytes are
		// combined with a fresh random key for binding.
		if (imei.contains("")) {
			imei = imei.replace("", "");
		}
		final String im = imei;
		byte[] _imei = Convert.hexStringToBytes(imei);
		// Payload layout is the imei bytes from offset 0, then the 8-byte random key at 16 to 23,
		// for 24 bytes in total, all encrypted with the root key.
		byte[] data = new byte[24];
		final byte[] randomKey = getRandomIntArray8();
		for (int i = 0; i < _imei.length; i++) {
			data[i] = _imei[i];
		}
		for (int i = 0; i < 8; i++) {
			data[i + 16] = randomKey[i];
		}
		// The payload goes out under KEY_ROOT, and the reply is decoded with KEY_ROOT too.
		NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""),
				RC4.HloveyRC4(data, BleBase.KEY_ROOT));
		NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
		final InfoBind info = new InfoBind();
		try {
			task.envokeCallback(new IBroadcastCallback() {
				@Override
				public void callback(NjalPackage pkg) {
					InfoBind info = new InfoBind();
					if (pkg != null) {
						if (pkg.checkPackage()) {
							try {
								byte[] buf = RC4.HloveyRC4(pkg.getData(),
										BleBase.KEY_ROOT);
								// On 0x01 the caller gets the random key in pwd and the
								// upper-cased imei. On 0x02, or any other code, only the code and
								// a message are returned, still with a true flag.
								if (buf[0] == 0x01) {
									info.code = 0x01;
									info.imei = im.toUpperCase();
									info.pwd = randomKey;
									info.msg = EncryptUtil.d("");
								} else if (buf[0] == 0x02) {
									info.msg = EncryptUtil.d("");
									info.code = 0x02;
								} else {
									info.code = buf[0];
									info.msg = EncryptUtil.d("");
								}
								cbk.onCmdCallback(true, info);
								return;
							} catch (Exception e) {
								info.err = EncryptUtil.d(""); 
							}
						} else {
						info.err = EncryptUtil.d("");
						}
					} else {
						info.err = EncryptUtil.d("");
					}
					cbk.onCmdCallback(false, info);
				}
			});
		} catch (TimeoutException e1) {
			info.err = EncryptUtil.d("");
			cbk.onCmdCallback(false, info);
		}
	}
	
	/**绑定蓝牙、锁、钥匙
	 * @param cbk
	 * @param imei
	 * @param randomKey
	 * @param backup
	 */
	void setupLockBt(final OnSetupLockCallback cbk, String imei, final byte[] randomKey,
			String backup) {
		// Same binding as the other setupLockBt, but the caller supplies the 8-byte key and a 2000
		// ms watchdog is added. randomKey must have at least 8 bytes, or the copy loop throws.
		if (imei.contains("")) {
			imei = imei.replace("", "");
		}
		final String im = imei;
		byte[] _imei = Convert.hexStringToBytes(imei);
		byte[] data = new byte[24];
		for (int i = 0; i < _imei.length; i++) {
			data[i] = _imei[i];
		}
		for (int i = 0; i < 8; i++) {
			data[i + 16] = randomKey[i];
		}
		NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""),
				RC4.HloveyRC4(data, BleBase.KEY_ROOT));
		NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
		final InfoBind info = new InfoBind();
		//超过2秒返回超时错误
		try {
			// Posts message 19 if no reply has been stored in bledata within 2000 ms. mhandler
			// then reports a failed InfoBind to this cbk.
			mhandler.postDelayed(new Runnable() {	
				@Override
				public void run() {			
					if(bledata == null){
						Message msg = new Message();
						msg.what = 19;
						msg.obj = cbk;
						mhandler.sendMessage(msg);
					}
				}
			}, 2000);
			task.envokeCallback(new IBroadcastCallback() {
				@Override
				public void callback(NjalPackage pkg) {
					bledata = pkg;
					InfoBind info = new InfoBind();
					if (pkg != null) {
						if (pkg.checkPackage()) {
							try {
								byte[] buf = RC4.HloveyRC4(pkg.getData(),
										BleBase.KEY_ROOT);
								if (buf[0] == 0x01) {
									info.code = 0x01;
									info.imei = im.toUpperCase();
									info.pwd = randomKey;
									info.msg = EncryptUtil.d("");
								} else if (buf[0] == 0x02) {
									info.msg = EncryptUtil.d("");
									info.code = 0x02;
								} else {
									info.code = buf[0];
									info.msg = EncryptUtil.d("");
								}
								cbk.onCmdCallback(true, info);
								return;
							} catch (Exception e) {
								info.err = EncryptUtil.d("");
							}
						} else {
						info.err = EncryptUtil.d("");
						}
					} else {
						info.err = EncryptUtil.d("");
					}
					cbk.onCmdCallback(false, info);
				}
			});
		} catch (TimeoutException e1) {
			info.err = EncryptUtil.d("");
			cbk.onCmdCallback(false, info);
		}
	}

	/**
	 * 同步蓝牙钥匙时间
	 * 
	 * @param cbk
	 * @param communicateKey
	 *            通信秘钥
	 */
	void syncTimeLockBt(final OnExecuteCallback cbk, final byte[] communicateKey) {
		// Encodes the current time with NjalInfoUtils.getStringDate, converts that hex string to
		// bytes, and encrypts it with the communication key.
		final InfoExecute info = new InfoExecute();
		try {
			if (communicateKey == null || communicateKey.length != 0x08) {
				throw new Exception(EncryptUtil.d(""));
            }        
			// 拼接日期
            String buf = NjalInfoUtils.getStringDate();            
            // The hex date string from getStringDate is converted to bytes before encryption, so
            // its length and layout are set entirely by that helper.
            NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""),
				RC4.HloveyRC4(Convert.hexStringToBytes(buf), communicateKey));
            NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
            try {
            	task.envokeCallback(new IBroadcastCallback() {
					@Override
					public void callback(NjalPackage pkg) {
						InfoExecute info = new InfoExecute();
						if (pkg != null) {
							if (pkg.checkPackage()) {
								try {
									byte[] buf = RC4.HloveyRC4(pkg.getData(),
											communicateKey);
									info.code = buf[0];
									if (buf[0] == 0x01) {
										info.msg = EncryptUtil.d("");
									} else if (buf[0] == 0x02) {
										info.msg = EncryptUtil.d("");
									}
									if (BleBase.BTDATA_DEBUG) {
										info.data_encrypt = Convert
												.bytesToHexString(pkg.getData());
										info.data_descrypt = Convert
												.bytesToHexString(buf);
									}
									cbk.onCmdCallback(true, info);
									return;
								} catch (Exception e) {
									info.err = EncryptUtil.d("");
								}
							} else {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");
						}
						cbk.onCmdCallback(false, info);
					}
				});
			} catch (TimeoutException e) {
				throw new Exception(EncryptUtil.d(""));
			}
		} catch (Exception e) {
			info.err = e.getMessage();
			cbk.onCmdCallback(false, info);
		}
	}

	/**
	 * 同步蓝牙钥匙时间
	 * 
	 * @param cbk
	 * @param communicateKey
	 *            通信秘钥
	 * @param data
	 *            要同步的时间
	 */
	void syncTimeLockBt(final OnExecuteCallback cbk, final byte[] communicateKey, Date data) {
		// Same as the other syncTimeLockBt but with a caller-supplied date, plus a 2000 ms
		// watchdog.
		final InfoExecute info = new InfoExecute();
		try {
			if (communicateKey == null || communicateKey.length != 0x08) {
				throw new Exception(EncryptUtil.d(""));
            }        
			// 拼接日期
            String buf = NjalInfoUtils.getStringDate(data);            
            NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""),
				RC4.HloveyRC4(Convert.hexStringToBytes(buf), communicateKey));
            NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
            try {
            	// Posts message 18 if bledata is still null after 2000 ms. mhandler reports it as
            	// a failed InfoExecute.
            	mhandler.postDelayed(new Runnable() {	
					@Override
					public void run() {			
						if(bledata == null){
							Message msg = new Message();
							msg.what = 18;
							msg.obj = cbk;
							mhandler.sendMessage(msg);
						}
					}
				}, 2000);
            	task.envokeCallback(new IBroadcastCallback() {
					@Override
					public void callback(NjalPackage pkg) {
						bledata = pkg;
						InfoExecute info = new InfoExecute();
						if (pkg != null) {
							if (pkg.checkPackage()) {
								try {
									byte[] buf = RC4.HloveyRC4(pkg.getData(),
											communicateKey);
									info.code = buf[0];
									if (buf[0] == 0x01) {
										info.msg = EncryptUtil.d("");
									} else if (buf[0] == 0x02) {
										info.msg = EncryptUtil.d("");
									}
									if (BleBase.BTDATA_DEBUG) {
										info.data_encrypt = Convert
												.bytesToHexString(pkg.getData());
										info.data_descrypt = Convert
												.bytesToHexString(buf);
									}
									cbk.onCmdCallback(true, info);
									return;
								} catch (Exception e) {
									info.err = EncryptUtil.d("");
								}
							} else {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");
						}
						cbk.onCmdCallback(false, info);
					}
				});
			} catch (TimeoutException e) {
				throw new Exception(EncryptUtil.d(""));
			}
		} catch (Exception e) {
			info.err = e.getMessage();
			cbk.onCmdCallback(false, info);
		}
	}

	/**
	 * 蓝牙钥匙,协商通信密钥
	 * 
	 * @param cbk
	 *            回调
	 * @param initKey
	 *            RC4 初始密钥
	 */
	void negotiationBt(final OnNegotiationCallback cbk, final byte[] initKey) {
		// A variant of negotiation for the Bluetooth key. The second half of the payload, and the
		// suffix the reply must end with, depend on BleBase.ENCRYPT_TYPE.
		final InfoNegotiation info = new InfoNegotiation();
		try {
			if (initKey == null || initKey.length != 0x08) {
				throw new Exception(EncryptUtil.d(""));
			}
			byte[] data = new byte[16];
			byte[] randomKey = Convert.hexStringToBytes("");
			byte[] buf_temp = new byte[8];
			// In type 1, the attache bytes are the fixed random key run through RC4.HloveyRC4 with
			// initKey, so the expected suffix changes with initKey.
			if (BleBase.ENCRYPT_TYPE == 1) {
				buf_temp = RC4.HloveyRC4(randomKey, initKey);
				// 拼接前缀
				for (int i = 0; i < randomKey.length; i++) {
					data[i] = randomKey[i];
					data[i + 8] = buf_temp[i];
				}
			} else if (BleBase.ENCRYPT_TYPE == 0) {
				// 拼接前缀
				for (int i = 0; i < randomKey.length; i++) {
					// In type 0, each attache position i holds i + 1, giving the bytes 01, 02, 03
					// and so on, whatever the key is.
					data[i] = randomKey[i];
					data[i + 8] = (byte) (i + 1);
					buf_temp[i] = (byte) (i + 1);
				}
			} else {
				// Any other ENCRYPT_TYPE throws here. The outer catch turns this into a false
				// callback before anything is sent.
				throw new RuntimeException("");
			}
			// Captured in a final local so the reply callback compares against exactly the suffix
			// that was sent.
			final byte[] battache = buf_temp;
			NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""),
					RC4.HloveyRC4(data, initKey));
			NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
			 
			try {
				// This watchdog waits 5000 ms, longer than the other commands, and posts message
				// 16 for a failed InfoNegotiation.
				mhandler.postDelayed(new Runnable() {	
					@Override
					public void run() {			
						if(bledata == null){
							Message msg = new Message();
							msg.what = 16;
							msg.obj = cbk;
							mhandler.sendMessage(msg);
						}
					}
				}, 5000);
				task.envokeCallback(new IBroadcastCallback() {
					@Override
					public void callback(NjalPackage pkg) {
						InfoNegotiation info = new InfoNegotiation();
						bledata = pkg;
						if (pkg != null) {
							if (pkg.checkPackage()) {
								try {
									// 该包非空 和校验通过后再进行解密操作
									byte[] buf = RC4.HloveyRC4(pkg.getData(),
											randomKey);
									String _buf = Convert.bytesToHexString(buf);
									// The same suffix rule as negotiation: a match yields code
									// 0x01 and the first 8 decoded bytes as the communication key,
									// and a mismatch yields code 0x02.
									if (_buf.endsWith(Convert
											.bytesToHexString(battache))) {
										info.code = 0x01;
										info.msg = EncryptUtil.d("");
										// 通信密钥
										byte[] pwd = new byte[8];
										for (int i = 0; i < pwd.length; i++) {
											pwd[i] = buf[i];
										}
										info.communicationKey = pwd;
									} else {
										info.code = 0x02;
										info.msg = EncryptUtil.d("");
									}
									if (BleBase.BTDATA_DEBUG) {
										info.data_encrypt = Convert
												.bytesToHexString(pkg.getData());
										info.data_descrypt = Convert
												.bytesToHexString(buf);
									}
									cbk.onCmdCallback(true, info);
									return;
								} catch (Exception e) {
									info.err = EncryptUtil.d("");
								}
							} else {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");
						}
						cbk.onCmdCallback(false, info);
					}
				});
			} catch (TimeoutException e) {
				throw new Exception(EncryptUtil.d(""));
			}
		} catch (Exception e) {
			info.err = e.getMessage();
			cbk.onCmdCallback(false, info);
		}

	}

	/**
	 * 打开锁芯，实现开锁功能
	 * 
	 * @param cbk
	 *            结果回调
	 * @param cmntkKey
	 *            通信秘钥
	 */
	void openLockBt(final OnExecuteCallback cbk, final byte[] cmntkKey) {
		// The constant payload is encrypted with cmntkKey. This method does not check the key's
		// length the way the other keyed commands do.
		NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""),
				RC4.HloveyRC4(Convert.hexStringToBytes(""), cmntkKey));
		NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
		final InfoExecute info = new InfoExecute();
		try {
			mhandler.postDelayed(new Runnable() {	
				@Override
				public void run() {			
					if(bledata == null){
						Message msg = new Message();
						msg.what = 20;
						msg.obj = cbk;
						mhandler.sendMessage(msg);
					}
				}
			}, 2000);
			task.envokeCallback(new IBroadcastCallback() {
				@Override
				public void callback(NjalPackage pkg) {
					bledata = pkg;
					InfoExecute info = new InfoExecute();
					if (pkg != null) {
						if (pkg.checkPackage()) {
							try {
								byte[] buf = RC4.HloveyRC4(pkg.getData(),
										cmntkKey);
								// Every decoded code other than 0x01 is reported as 0x02, so the
								// device's exact refusal code is not passed on.
								if (buf[0] == 0x01) {
									info.code = 0x01;
									info.msg = EncryptUtil.d("");
								} else {
									info.code = 0x02;
									info.msg = EncryptUtil.d("");
								}
								cbk.onCmdCallback(true, info);
								return;
							} catch (Exception e) {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");
						}
					} else {
						info.err = EncryptUtil.d("");
					}
					cbk.onCmdCallback(false, info);
				}
			});
		} catch (TimeoutException e) {
			info.err = EncryptUtil.d("");
			cbk.onCmdCallback(false, info);
		}

	}

	/**
	 * 拆除锁芯
	 * 
	 * @param cbk
	 *            回调
	 */
	void clearLockBt(final OnExecuteCallback cbk) {
		// The payload is the root key encrypted with itself. The reply is decoded with the root
		// key, so no communication key is needed.
		NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""),RC4.HloveyRC4(BleBase.KEY_ROOT, BleBase.KEY_ROOT));
		NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
		final InfoExecute info = new InfoExecute();
		try {
			// Posts message 17 if no reply has been stored in bledata within 2000 ms.
			mhandler.postDelayed(new Runnable() {	
				@Override
				public void run() {			
					if(bledata == null){
						Message msg = new Message();
						msg.what = 17;
						msg.obj = cbk;
						mhandler.sendMessage(msg);
					}
				}
			}, 2000);
			task.envokeCallback(new IBroadcastCallback() {
				@Override
				public void callback(NjalPackage pkg) {
					InfoExecute info = new InfoExecute();
					bledata = pkg;
					if (pkg != null) {
						if (pkg.checkPackage()) {
							try {
								// 该包非空 和校验通过后再进行解密操作
								byte[] buf = RC4.HloveyRC4(pkg.getData(),BleBase.KEY_ROOT);
								info.code = buf[0];
								if (buf[0] == 0x01) {
									info.msg = EncryptUtil.d("");
								} else if (buf[0] == 0x02) {
									info.msg = EncryptUtil.d("");
								}
								if (BleBase.BTDATA_DEBUG) {
									info.data_encrypt = Convert
											.bytesToHexString(pkg.getData());
									info.data_descrypt = Convert
											.bytesToHexString(buf);
								}
								cbk.onCmdCallback(true, info);
								return;
							} catch (Exception e) {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");

						}
					} else {
						info.err = EncryptUtil.d("");
					}
					cbk.onCmdCallback(false, info);
				}
			});
		} catch (TimeoutException e) {
			info.err = EncryptUtil.d("");
			cbk.onCmdCallback(false, info);
		}
	}

	/**
	 * 产品生产行为
	 * @param cbk
	 * @param uniqueCode 携带生产数据
	 */
    void productLc(final OnExecuteCallback cbk,String uniqueCode){
    	// uniqueCode is sent as raw hex-decoded bytes with no encryption, and the reply is read
    	// unencrypted as well.
    	byte[] buf = Convert.hexStringToBytes(uniqueCode);
		NjalPackage cmd = new NjalPackage(
				EncryptUtil.dint(""), buf);
		NjalSyncTask task = new NjalSyncTask(cmd, 1000L);
		final InfoExecute info = new InfoExecute();
		try {
			task.envokeCallback(new IBroadcastCallback() {
				@Override
				public void callback(NjalPackage pkg) {
					InfoExecute info = new InfoExecute();
					if (pkg != null) {
						if (pkg.checkPackage()) {
							try {
								// Both debug fields get the same hex here, because the reply is
								// used as it arrives.
								byte[] buff = pkg.getData();
								info.code = buff[0];
								if (buff[0] == 0x01) {
									info.msg = EncryptUtil.d("");
								} else if (buff[0] == 0x02) {
									info.msg = EncryptUtil.d("");
								}
								if (BleBase.BTDATA_DEBUG) {
									info.data_encrypt = Convert
											.bytesToHexString(pkg.getData());
									info.data_descrypt = Convert
											.bytesToHexString(buff);
								}
								cbk.onCmdCallback(true, info);
								return;
							} catch (Exception e) {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");
						}
					} else {
						info.err = EncryptUtil.d("");
					}
					cbk.onCmdCallback(false, info);
				}
			});
		} catch (TimeoutException e) {
			info.err = EncryptUtil.d("");
			cbk.onCmdCallback(false, info);
		}
    
    }

    /**
     * 读取蓝牙数据
     * @param cbk
     */
    void readLogBt(final OnReadLogBtCallback cbk) {
		// Sends a request with no payload. Only a 7-byte reply counts as a log record.
		NjalPackage cmd = new NjalPackage(EncryptUtil.dint(""));
		NjalSyncTask task = new NjalSyncTask(cmd, 1000L); 
		final InfoLogBt info = new InfoLogBt();
		try {
			task.envokeCallback(new IBroadcastCallback() {
				@Override
				public void callback(NjalPackage pkg) {
					InfoLogBt info = new InfoLogBt();
					boolean success = false;
					if (pkg != null) {
						if (pkg.checkPackage()) {
							try {
								// A well-formed reply of any other length is still delivered,
								// through the callback at the end of this block, but with a false
								// flag and an error.
								if(pkg.getLen()==7){
									info = new InfoLogBt(pkg.getData()); 
									success=true;
								}else{
									info.err = EncryptUtil.d("");
								}
								if (BleBase.BTDATA_DEBUG) {
									info.data_encrypt = Convert.bytesToHexString(pkg.getData());
									info.data_descrypt = Convert.bytesToHexString(pkg.getData());
								}
								// Reports success as computed above. This return stops the
								// trailing false callback from firing a second time.
								cbk.onCmdCallback(success, info);
								return;
							} catch (Exception e) {
								info.err = EncryptUtil.d("");
							}
						} else {
							info.err = EncryptUtil.d("");
						}
					} else {
						info.err = EncryptUtil.d("");
					}
					cbk.onCmdCallback(false, info);
				}
			});				
		} catch (TimeoutException e1) {
			info.err = EncryptUtil.d("");
			cbk.onCmdCallback(false, info);
		}
    }

	/**
	 * One shared SecureRandom serves every key this class generates.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 获取RC4随机初始密码
	 */
	private byte[] getRandomIntArray8() {
		byte[] data = new byte[8];
		for (int i = 0; i < 8; i++) {
			// nextInt(0xff) returns 0 to 254, which is cast to a byte. For example, 200 becomes
			// -56 and 254 becomes -2.
			data[i] = (byte) (RANDOM.nextInt(0xff));
		}
		return data;
	}
    
	/**
	 * 处理超时回调
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Built with the no-argument Handler constructor, so messages run on the Looper of the
			// thread that created this TaskInterface, and that thread must have one.
			super.handleMessage(msg);
			// Each what code stands for one watchdog-guarded command, and msg.obj must be that
			// command's callback type, or the cast throws ClassCastException.
			switch (msg.what) {
			// Posted by readBtLock.
			case 15:
				InfoLock info = new InfoLock();
				info.err = EncryptUtil.d("");
				OnReadLockCallback cbk = (OnReadLockCallback) msg.obj;
				cbk.onCmdCallback(false, info);
				break;
			// Posted by negotiationBt.
			case 16:
				InfoNegotiation ne = new InfoNegotiation();
				ne.err = EncryptUtil.d("");
				OnNegotiationCallback on = (OnNegotiationCallback)msg.obj;
				on.onCmdCallback(false, ne);
				break;
			// Posted by clearLockBt.
			case 17:
				InfoExecute ex = new InfoExecute();
				ex.err = EncryptUtil.d("");
				OnExecuteCallback onCbk = (OnExecuteCallback)msg.obj;
				onCbk.onCmdCallback(false, ex);
				break;
			// Posted by syncTimeLockBt with a date.
			case 18:
				InfoExecute ex1 = new InfoExecute();
				ex1.err = EncryptUtil.d("");
				OnExecuteCallback onCbk1 = (OnExecuteCallback)msg.obj;
				onCbk1.onCmdCallback(false, ex1);
				break;
			// Posted by setupLockBt with a caller-supplied key.
			case 19:
				InfoBind infobin = new InfoBind();
				infobin.err = EncryptUtil.d("");
				OnSetupLockCallback onSetCbk = (OnSetupLockCallback)msg.obj;
				onSetCbk.onCmdCallback(false, infobin);
				break;
			// Posted by openLockBt.
			case 20:
				InfoExecute ex2 = new InfoExecute();
				ex2.err = EncryptUtil.d("");
				OnExecuteCallback onCbk2 = (OnExecuteCallback)msg.obj;
				onCbk2.onCmdCallback(false, ex2);
				break;
			// Unknown codes are ignored, so nothing is reported for them.
			default:
				break;
			}
		}
	};
}
