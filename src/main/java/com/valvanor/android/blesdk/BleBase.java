/*
 * Maps a host app's lock operations onto asynchronous Bluetooth tasks. Each public method either
 * hands its arguments straight to a new TaskInterface or chains reads and commands through nested
 * callbacks, and reports the outcome as a ResultBean through the SdkMethodInterCallBack given to
 * the constructor. The static fields (connection helper, root and attached keys, ENCRYPT_TYPE) are
 * set by init and by the connect flow, and every later call reads them. bleConnect must run before
 * the high-level methods: it calls init, opens the link, reads the lock, and stores the negotiated
 * communication key in cmntkKey, which openLock and setBleClock then send. Each open attempt is
 * written through log_dao, and readLog and removeLog later read and clear those rows.
 */
package com.valvanor.android.blesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import cc.valsanor.blesdk.SdkMethodInterCallBack;
import cc.valsanor.blesdk.SdkMethodInterFace;
import cc.valsanor.blesdk.bean.BleInfoEntity;
import cc.valsanor.blesdk.bean.Door;
import cc.valsanor.blesdk.bean.DoorSensor;
import cc.valsanor.blesdk.bean.LockStateEntity;
import cc.valsanor.blesdk.bean.LogEntity;
import cc.valsanor.blesdk.bean.ResultBean;
import cc.valsanor.blesdk.bean.SpringBolt;

import cn.valsanor.blesdk.BleBaseNjalBluetooth;
import cn.valsanor.blesdk.BleBaseNjalKey;
import cn.valsanor.blesdk.OnConnectListener;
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
import cn.valsanor.libbt.m.InfoNegotiation;
import cn.valsanor.libbt.u.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three interfaces at once. The callback-style key and BT calls and the
 * ResultBean-style SDK calls therefore share one object and the same static state.
 */
public class BleBase implements BleBaseNjalKey, BleBaseNjalBluetooth,
		SdkMethodInterFace {

	static boolean execute = false;
	static final long EXECUTE_TIME_OUT = 1000;

	static boolean BTDATA_DEBUG = false;
	/**
	 * Shared connection helper, replaced by init and bleConnect2. getBleComState, bleDisConnect2
	 * and disConnect dereference it directly, so init must have run before any of them.
	 */
	static NjalBTServiceHelper helper;

	/**
	 * Root key of exactly 8 bytes, set by init. setupLock and negotiationBT fall back to it when
	 * they are given a null or empty key, so it is null for them until init has run.
	 */
	public static byte[] KEY_ROOT;
													
	/**
	 * Recomputed from attache_encrypt on every init call, whatever root key was passed in.
	 */
	static byte[] KEY_ATTACHE;

	
	/**
	 * Static and global, so the last writer wins for every caller. The public constructor sets 1,
	 * getInstance(type) sets type, and bleConnect sets 1 or 0 from the lock's hardware value.
	 */
	public static int ENCRYPT_TYPE = 0;

	/**
	 * Lazily created by getInstance. The public constructor also fills it, but the object it
	 * builds there is a separate one made by the private constructor. The callback passed to the
	 * constructor stays only on the object the caller constructed.
	 */
	private static BleBase instance;

	/**
	 * Encoded default root key. initDefault and init pass it through EncryptUtil.d and use the
	 * bytes of the result.
	 */
	private static String root_encrypt = "dzhBNVpicFBPVUY0TTFFaWpnYlEzZz09fEtJeGNOa21XU3p1OEF6TVM4ZFhXakE9PQ==";
	private static String attache_encrypt = "cHJSUDdRbVZoNFBtWHlKMGdJT2diUT09fFBxMnZTb2c1aVF2cWNPdUFjL1I1anc9PQ==";

	private SharedPreferences sp;
	/**
	 * Receives every ResultBean in this class. Only the public constructor sets it, so objects
	 * obtained through getInstance have no callback and cannot use the ResultBean-reporting
	 * methods.
	 */
	private SdkMethodInterCallBack bleCallBack;
	private Context context;
	private String userId;
	/**
	 * Set by bleConnect. It is the negotiation key for locks that are already set up, and
	 * initLockCode sends it as the setup token.
	 */
	private String secretLock;
	/**
	 * Communication key from the last successful negotiation in bleConnect. openLock and
	 * setBleClock send it, and it is null until a negotiation has succeeded.
	 */
	private byte[] cmntkKey;
	private byte[] initkey;
	
	
	/**
	 * Stores the callback, makes sure the shared instance exists, then forces ENCRYPT_TYPE to 1
	 * for all callers.
	 */
	public BleBase(SdkMethodInterCallBack bleCallBack){
		this.bleCallBack = bleCallBack;
		if (instance == null) {
			synchronized (BleBase.class) {
				if (instance == null) {
					instance = new BleBase();
				}
			}
		}
		ENCRYPT_TYPE = 1;
	}


	/**
	 * Delegates with type 0, so calling it resets ENCRYPT_TYPE to 0 even after a constructor has
	 * set it to 1.
	 */
	public static BleBase getInstance() {

		return getInstance(0);
	}

	public static BleBase getInstance(int type) {
		if (instance == null) {
			synchronized (BleBase.class) {
				if (instance == null) {
					instance = new BleBase();
				}
			}
		}
		// Runs on every call, not only the first, so each caller's type replaces the previous one.
		ENCRYPT_TYPE = type;
		return instance;
	}
	private BleBase() {

	}



	@Override
	public JSONObject initDefault(Context context) {

		// The decoded default must come to exactly 8 bytes, or init throws.
		byte[] key = EncryptUtil.d(root_encrypt).getBytes();
		return init(context, key);
	}

	@Override
	public JSONObject init(Context context, byte[] rootKey) {
	

		// Checked before any state is touched: a null key, or one of any length other than 8,
		// throws without changing KEY_ROOT, helper or sp.
		if (rootKey == null || rootKey.length != 8)
			throw new RuntimeException("请输入密码");
	

		if (rootKey != null && rootKey.length == 8) {
			KEY_ROOT = rootKey;
		} else {
			KEY_ROOT = EncryptUtil.d(root_encrypt).getBytes();
		}
	
		KEY_ATTACHE = EncryptUtil.d(attache_encrypt).getBytes();

		JSONObject jo = new JSONObject();

		try {

			// The helper is fetched before the success fields are written. If this throws, jo
			// holds only "msg" with the error text, has no "ret" entry, and sp is not opened.
			helper = NjalBTServiceHelper.getInstance(context);

			jo.put("ret", true);
			jo.put("msg", "初始化成功");

			sp = context.getSharedPreferences("cfg_njalbt", Context.MODE_PRIVATE);

		} catch (Exception e) {
			try {
				jo.put("msg", "失败" + e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}

	
		return jo;
	}

	/**
	 * Needs an earlier init, because it reads helper.context. Results reach the caller only
	 * through the listener; the method itself returns null.
	 */
	@Override
	public JSONObject bleConnect2(BluetoothDevice device,
			final OnConnectListener listener) {

		Logger.v("---", "00000000000000000000000000000000000000000");

		try {
			// 断开后原来的 helper 已被丢弃，取当前的
			helper = NjalBTServiceHelper.getInstance(helper.context);
			helper.connect(device.getAddress(), new OnConnectListener() {

				@Override
				public void onDisConnect() {
					listener.onDisConnect();
				}

				@Override
				public void onConnect(int rtcode) {
					// Every failure code collapses to 2 for the caller, and the link is then torn
					// down.
					if (rtcode == RTCODE_SUCCESS)
						listener.onConnect(rtcode);
					else {
						listener.onConnect(2);
						helper.disconnect(null);
					}
				}
			});
		} catch (Exception e) {
			// A synchronous exception (for example a null device or helper) is reported as
			// onConnect(2) instead of being thrown to the caller.
			listener.onConnect(2);
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public int getBleComState() {

		// Only CODE_MSG_BT_CONNECTED counts as ready; every other state value maps to
		// BLE_STATE_FREE.
		if (helper.mConnectState == NjalBTServiceHelper.CODE_MSG_BT_CONNECTED)
			return OnConnectListener.BLE_STATE_READY;
		else if (helper.mConnectState == NjalBTServiceHelper.CODE_MSG_BT_DISCONNECTED)
			return OnConnectListener.BLE_STATE_FREE;
		else
			return OnConnectListener.BLE_STATE_FREE;
	}

	@Override
	public JSONObject bleDisConnect2(OnConnectListener listener) {
		helper.disconnect(listener);
		return null;
	}

	@Override
	public void readKey(final OnReadKeyCallback callback) {

		// Each forwarding method builds a fresh TaskInterface and keeps no state of its own
		// between calls.
		new TaskInterface().readKey(callback);
	}

	@Override
	public void bind(OnBindKeyCallback callback, String init) {
		new TaskInterface().bindKey(callback, init);
	}

	@Override
	public void readTask(OnReadTaskCallback callback, byte[] bkey) {
		new TaskInterface().readTask(callback, bkey);
	}

	@Override
	public void sendTask(OnExecuteCallback callback, String imei,
			int authId, Date start, Date end, String codeDay,
			String codeWeek, String codeMonth, int minutes, int count,
			int flag, byte[] cmntkKey) {

		// The communication key moves from last place here to second place in
		// TaskInterface.sendTask; the other arguments keep their order.
		new TaskInterface().sendTask(callback, cmntkKey, imei, authId,

		start, end, codeDay, codeWeek, codeMonth, minutes, count,
				flag);
	}

	@Override
	public void syncKey(OnExecuteCallback callback, byte[] cmnkey) {
		new TaskInterface().syncTime(callback, cmnkey);
	}

	@Override
	public void link(OnExecuteCallback callback, byte[] cmnkey) {
		new TaskInterface().link(callback, cmnkey);
	}

	@Override
	public void readLog(OnReadLogCallback callback, final byte[] cmnkey) {

		new TaskInterface().readLog(callback, cmnkey);
	}

	@Override
	public void resetKey(OnExecuteCallback callback) {
		new TaskInterface().resetKey(callback);
	}

	@Override
	public void readLockCore(final OnReadLockCoreCallback callback,
			final byte[] cmntkKey) {

		// Reads the key first and reads the lock only if the key reports both isSetup and isLink.
		// The lock read is posted 100 ms later on a Handler bound to the looper of the thread
		// running this callback.
		new TaskInterface().readKey(new OnReadKeyCallback() {

			@Override
			public void onCmdCallback(boolean success, InfoKey entity) {
				InfoLockCore oper = new InfoLockCore();
				if (success) {
					try {
						// Three outcomes: key not bound gives an error, bound and linked defers
						// the lock read, and bound but not linked gives a different error.
						if (!entity.isSetup) {
							oper.err = "请先绑定钥匙";
						} else if (entity.isLink) {

							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									new TaskInterface().readLock(callback,
											cmntkKey);
								}
							}, 100);
							// Returning here skips the failure report below; the deferred readLock
							// reports through the same callback itself.
							return;
						} else {
							oper.err = "请先连接钥匙";
						}
					} catch (Exception e) {
						// Any exception while inspecting the key (for example a null entity)
						// becomes the error text.
						oper.err = e.getMessage();
					}
				} else {
					// On a failed key read, the key's own error text is passed on, so entity must
					// be non-null here.
					oper.err = entity.err;
				}
				callback.onCmdCallback(false, oper);
			}
		});
	}

	@Override
	public void setupLockCore(final OnExecuteCallback callback,
			final byte[] cmntkKey, final String imei) {

		// Same key gate as readLockCore: only a bound and linked key leads to the deferred
		// setupLock, and any other path reports false.
		new TaskInterface().readKey(new OnReadKeyCallback() {
			@Override
			public void onCmdCallback(boolean success, InfoKey entity) {
				InfoExecute oper = new InfoExecute();
				if (success) {
					try {
						if (!entity.isSetup) {
							oper.err = "请先绑定钥匙";
						} else if (entity.isLink) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									new TaskInterface().setupLock(callback,
											cmntkKey, imei);
								}

							}, 100);

							return;
						} else {
							oper.err = "请先连接钥匙";
						}
					} catch (Exception e) {
						oper.err = e.getMessage();
					}
				} else {
					oper.err = entity.err;
				}
				callback.onCmdCallback(false, oper);
			}
		});

	}

	@Override
	public void clearLockCore(final OnExecuteCallback callback,
			final byte[] cmntkKey) {

		// Same key gate as readLockCore, leading to the deferred clearLock.
		new TaskInterface().readKey(new OnReadKeyCallback() {
			@Override
			public void onCmdCallback(boolean success, InfoKey entity) {
				InfoExecute oper = new InfoExecute();
				if (success) {
					try {
						if (!entity.isSetup) {
							oper.err = "请先绑定钥匙";
						} else if (entity.isLink) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									new TaskInterface().clearLock(callback,
											cmntkKey);
								}

							}, 100);

							return;
						} else {
							oper.err = "请先连接钥匙";
						}
					} catch (Exception e) {
						oper.err = e.getMessage();
					}
				} else {
					oper.err = entity.err;
				}
				callback.onCmdCallback(false, oper);
			}
		});
	}

	@Override
	public void negotiation(final OnNegotiationCallback callback,
			byte[] initkey) {

		// On success with code 1, a time sync using the freshly negotiated communicationKey is
		// scheduled 200 ms later. If that sync fails, the error is only printed.
		new TaskInterface().negotiation(new OnNegotiationCallback() {
			@Override
			public void onCmdCallback(boolean success, final InfoNegotiation oper) {
				if (success && oper.code == 1) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							new TaskInterface().syncTime(
									new OnExecuteCallback() {
										@Override
										public void onCmdCallback(
												boolean success,
												InfoExecute oper) {
											if (!success
													|| oper.code != 1) {
												System.err
														.println("----lib----同步时间出错");
											}
										}
									}, oper.communicationKey);
						}
					}, 200);
				}
				// Runs on every outcome and before the delayed sync, so the caller cannot tell
				// from this callback whether the time sync succeeded.
				callback.onCmdCallback(success, oper);
			}
		}, initkey);
	}

	/*****************************************************************************************
	 ****************************** BT ********************************************************
	 *****************************************************************************************/

	@Override
	public void readLock(OnReadLockCallback cbk) {
		new TaskInterface().readBtLock(cbk);
	}

	@Override
	public void setupLock(OnSetupLockCallback cbk, String imei, byte[] key) {

		// A null or empty key falls back to KEY_ROOT, which is itself null until init has run.
		if (key == null || key.length == 0) {
			key = KEY_ROOT;
		}
		new TaskInterface().setupLockBt(cbk, imei, key);
	}

	@Override
	public void syncLock(OnExecuteCallback cbk, byte[] communicationKey) {

		new TaskInterface().syncTimeLockBt(cbk, communicationKey);

	}

	@Override
	public void openLock(OnExecuteCallback cbk, byte[] communicationKey) {
		new TaskInterface().openLockBt(cbk, communicationKey);
	}

	@Override
	public void clearLock(OnExecuteCallback cbk) {
		new TaskInterface().clearLockBt(cbk);
	}

	@Override
	public void negotiationBT(OnNegotiationCallback callback, byte[] key) {

		// Same fallback to KEY_ROOT as setupLock.
		if (key == null || key.length == 0) {
			key = KEY_ROOT;
		}
		new TaskInterface().negotiationBt(callback, key);

	}

	@Override
	public void productLockCore(final OnExecuteCallback callback,
			final String uniqueCode) {
		// Same key gate as readLockCore; the deferred step sends uniqueCode through productLc.
		new TaskInterface().readKey(new OnReadKeyCallback() {
			@Override
			public void onCmdCallback(boolean success, InfoKey entity) {
				InfoExecute oper = new InfoExecute();
				if (success) {
					try {
						if (!entity.isSetup) {
							oper.err = "请先绑定钥匙";
						} else if (entity.isLink) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									new TaskInterface().productLc(callback,
											uniqueCode);
								}

							}, 100);

							return;
						} else {
							oper.err = "请先连接钥匙";
						}
					} catch (Exception e) {
						oper.err = e.getMessage();
					}
				} else {
					oper.err = entity.err;
				}
				callback.onCmdCallback(false, oper);
			}
		});
	}

	@Override
	public void readLog(OnReadLogBtCallback cbk) {
		new TaskInterface().readLogBt(cbk);
	}

	@Override
	public void bind(OnBindKeyCallback callback, String imeiCode, String imeiKey) {
		// imeiKey is turned into bytes with the platform default charset.
		new TaskInterface().bindKey(callback, imeiCode, imeiKey.getBytes());
	}

	@Override
	public void setupLock(OnSetupLockCallback cbk, String lockimei,
			String accountToken, String accountName) {
		// The account token's bytes become the setup key.
		new TaskInterface().setupLockBt(cbk, lockimei, accountToken.getBytes(), null);
	}

	@Override
	public void updateKey(final OnExecuteCallback callback, String data) {
		new TaskInterface().updateKey(callback, data);
	}

	@Override
	public void setKeyTime(OnExecuteCallback callback, byte[] cmntkKey,
			Date date) {
		new TaskInterface().syncTime2(callback, cmntkKey, date);
	}

	/**
	 * Prepares state, then connects on a background thread. After the link is up, it reads the
	 * lock, picks the encryption type from its hardware value, and negotiates a communication key:
	 * with secretLock for a lock that is set up, or with a fixed factory key for one that is not.
	 * Every branch ends in exactly one bleConnectCallBack, except when the thread throws.
	 */
	public void bleConnect(final BluetoothDevice bluetoothDevice,Context context,String secretkey,String secretlock,String userID,boolean isKeyDevice) {
		try {

			// A null or empty secret falls back to a built-in 8-character value, so secretLock is
			// never null after this.
			if (secretlock != null && !"".equals(secretlock)) {
				this.secretLock = secretlock;
			} else {
				this.secretLock = "STAG1234";
			}
			
			this.context = context;
			// Always re-inits with a fixed 8-byte key. This replaces any earlier KEY_ROOT and
			// refreshes helper for this context.
			this.init(context, "njal2016".getBytes());
			this.userId = userID;
			// helper.connect is started on a plain new thread; all later steps run inside the
			// helper's callbacks.
			Thread mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						helper.connect(bluetoothDevice.getAddress(),new OnConnectListener() {
							@Override
							public void onDisConnect() {
								ResultBean rb = new ResultBean();
								rb.setRet(true);
								rb.setMsg("bleDisConnect");
								bleCallBack.disConnectCallBack(rb);
							}
							@Override
							public void onConnect(int rtcode) { // 连接门锁回调函数
							// A failed link is torn down and reported as ret false; the lock read
							// is not attempted.
							if (rtcode != RTCODE_SUCCESS) {
								helper.disconnect(null);
								ResultBean rb = new ResultBean();
								rb.setRet(false);
								rb.setMsg("disbleConnect");
								bleCallBack.bleConnectCallBack(rb);
								return;
							}
							// Reading the lock decides both the encryption type and which key to
							// negotiate with.
							readLock(new OnReadLockCallback() {

							@Override
							public void onCmdCallback(boolean success,InfoLock oper1) {
									if(success){
										
											  // secretLock is at least 8 characters when the
											  // fallback applies, but a caller-supplied value can
											  // have any length.
											  byte[] initkey = secretLock.getBytes();
											// For example, hardware 8 or higher selects type 1,
											// and hardware 7 selects type 0. Because ENCRYPT_TYPE
											// is static, this choice applies to every later
											// TaskInterface call.
											if (oper1.hardware >= 8) {

												ENCRYPT_TYPE = 1;
												
												// For a lock that is set up, success stores the key
												// in cmntkKey and reports bleConnectSuccess.
												if (oper1.isSetup) { 
													negotiationBT(new OnNegotiationCallback() {
														
														@Override
														public void onCmdCallback(
																boolean success,
																InfoNegotiation oper2) {
															if(success){
																cmntkKey = oper2.communicationKey;
																ResultBean rb = new ResultBean();
																rb.setRet(true);
																rb.setMsg("bleConnectSuccess");
																bleCallBack.bleConnectCallBack(rb);
															}else{
																// When negotiation fails on a set-up lock, the lock
																// is cleared and then disconnected, and failure is
																// reported either way. Only a successful clear sends
																// the message asking the user to reconnect.
																clearLock(new OnExecuteCallback() {
																	
																	@Override
																	public void onCmdCallback(
																			boolean success,
																			InfoExecute oper) {
																		   System.err.println("清空锁具返回信息为：：："+success);
																		   if(success){
																			   helper.disconnect(null);
																			   ResultBean rb = new ResultBean();
																			   rb.setMsg("该门锁密钥错误,已重置密钥 , 请断开重新连接..");
																			   rb.setRet(false);
																			   bleCallBack.bleConnectCallBack(rb);
																		   }else{
																			   helper.disconnect(null);
																			   
																				ResultBean rb = new ResultBean();
																				rb.setRet(false);
																				rb.setMsg("disbleConnect");
																				bleCallBack.bleConnectCallBack(rb);
																		   }
																	}
																});
															}
														}
													}, initkey);
												} else { // 锁具未激活的情况
													
													// 先发第一次的密钥激活
													new Handler().postDelayed(new Runnable() {
														@Override
														public void run() {
															// A lock that is not set up on newer hardware is
															// negotiated with the fixed factory key after a 1000
															// ms delay, on a Handler bound to the looper of the
															// thread running this callback.
															negotiationBT(new OnNegotiationCallback() {
																@Override
																public void onCmdCallback(
																		boolean success,
																		InfoNegotiation oper2) {
																	
																	
																	System.err.println("通讯协商返回信息为：：："+success);
																	if(success){
																		 cmntkKey = oper2.communicationKey;
																		 
																		  ResultBean rb = new ResultBean();
																		   rb.setRet(true);
																		   rb.setMsg("bleConnectSuccess");
																		   bleCallBack.bleConnectCallBack(rb);
																	}else{
																		helper.disconnect(null);
																		ResultBean rb = new ResultBean();
																		rb.setRet(false);
																		rb.setMsg("disbleConnect");
																		bleCallBack.bleConnectCallBack(rb);
																	}
																}
															}, "njal2016".getBytes());

														}
													},1000);
												}
											} else {

												// On older hardware the branches mirror the newer
												// ones, but with type 0 and no delay before the
												// factory-key negotiation.
												ENCRYPT_TYPE = 0;

												if (oper1.isSetup) { // 锁具已激活的情况
													
												
													negotiationBT(new OnNegotiationCallback() {
														@Override
														public void onCmdCallback(boolean success,InfoNegotiation oper2) {
															if (success) {
																cmntkKey = oper2.communicationKey;
																ResultBean rb = new ResultBean();
																rb.setRet(true);
																rb.setMsg("bleConnectSuccess");
																bleCallBack.bleConnectCallBack(rb);
															} else {
																clearLock(new OnExecuteCallback() {
																	
																	@Override
																	public void onCmdCallback(
																			boolean success,
																			InfoExecute oper) {
																	   if(success){
																		   helper.disconnect(null);
																		   ResultBean rb = new ResultBean();
																		   rb.setMsg("该门锁密钥错误,已重置密钥 , 请断开重新连接..");
																		   rb.setRet(false);
																		   bleCallBack.bleConnectCallBack(rb);
																	   }else{
																		   helper.disconnect(null);
																		   
																			ResultBean rb = new ResultBean();
																			rb.setRet(false);
																			rb.setMsg("disbleConnect");
																			bleCallBack.bleConnectCallBack(rb);
																	   }
																	}
																});
																
															}

														}
													}, initkey);
												} else { // 锁具未激活的情况

													// Negotiates at once with the fixed factory key; any
													// failure disconnects and reports ret false.
													negotiationBT(new OnNegotiationCallback() {
														@Override
														public void onCmdCallback(
																boolean success,
																InfoNegotiation oper2) {
													
															if(success){
																cmntkKey = oper2.communicationKey;
																
																
																ResultBean rb = new ResultBean();
																rb.setRet(true);
																rb.setMsg("bleConnectSuccess");
																bleCallBack.bleConnectCallBack(rb);
																
															
															}else{
																helper.disconnect(null);
																ResultBean rb = new ResultBean();
																rb.setRet(false);
																rb.setMsg("disbleConnect");
																bleCallBack.bleConnectCallBack(rb);
															}
														
														}
													}, "njal2016".getBytes());

												}
											}
											// *******以上为动态替换加密方式*******************************************************************************************************
			                                  }else{
			                                	  // A failed lock read disconnects and reports ret
			                                	  // false.
			                                	  helper.disconnect(null);
													ResultBean rb = new ResultBean();
													rb.setRet(false);
													rb.setMsg("disbleConnect");
													bleCallBack.bleConnectCallBack(rb);
			                                  }
										}

										});// readLock
									}// onConnect	
								});//OnConnectListener
						} catch (Exception e) {
							// Exceptions on the background thread are only printed, so the caller
							// receives no callback in that case.
							e.printStackTrace();
						}
					}
				});
				mThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void disConnect() {
		
		// Only the disconnect event is forwarded, as disConnectCallBack; onConnect events are
		// ignored.
		helper.disconnect(new OnConnectListener() {
			@Override
			public void onDisConnect() {
				ResultBean rb = new ResultBean();
				rb.setRet(true);
				rb.setMsg("bleDisConnect");
				bleCallBack.disConnectCallBack(rb);
			}
			@Override
			public void onConnect(int rtcode) {
				
			}
		});
		
	}

	public void getLockCode() {
	
		readLock(new OnReadLockCallback() {
			@Override
			public void onCmdCallback(boolean success, InfoLock oper1) {

				// A null imei reports failure with the error text, even if the read itself
				// succeeded.
				if(oper1.imei == null){
					ResultBean<String> rb = new ResultBean<String>();
					rb.setRet(false);
					rb.setMsg(oper1.err);
					bleCallBack.getLockCodeCallBack(rb);
				}else{
					// Dashes are removed before the success check, and the code is upper-cased
					// only on success. For example, "ab-12" becomes "AB12".
					if (oper1.imei.contains("-")) {
						oper1.imei = oper1.imei.replace("-", "");
					}
					if(success){
						ResultBean<String> rb = new ResultBean<String>();
						rb.setObj(oper1.imei.toUpperCase());
						rb.setRet(true);
						rb.setMsg("lockcode");
						bleCallBack.getLockCodeCallBack(rb);
					}else{
						ResultBean<String> rb = new ResultBean<String>();
						rb.setRet(false);
						rb.setMsg(oper1.err);
						bleCallBack.getLockCodeCallBack(rb);
					}
				}
			
			}
		});
		
		
	}

	/**
	 * Reports ret false to the callback directly, without any Bluetooth exchange.
	 */
	public void getKeyCode() {
		ResultBean<String> rb = new ResultBean<String>();
		rb.setRet(false);
		rb.setMsg("keyimei");
		bleCallBack.getKeyCodeCallBack(rb);
	}
	
	public void getBleInfo() {
		// The Handler is bound to the caller's looper, so the lock read starts on that thread's
		// next loop pass.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				readLock(new OnReadLockCallback() {
					@Override
					public void onCmdCallback(boolean success, InfoLock oper1) {

						// Success also needs a non-null lock date; otherwise the lock's error text
						// is reported with ret false.
						if (success && oper1.date != null) {
							ResultBean<BleInfoEntity> rb = new ResultBean<BleInfoEntity>();
							BleInfoEntity be = new BleInfoEntity();
							 
							// getDateFromString returns null for text that does not match its
							// pattern, so the clock can be null even in a success result.
							be.setClock(getDateFromString(oper1.date));
							be.setFirmwareVersion(oper1.soft+"");
							be.setHardwareVersion(oper1.hardware+"");
							rb.setMsg("getBleInfo");
							rb.setRet(true);
							rb.setObj(be);
							bleCallBack.getBleInfoCallBack(rb);
						} else {
							ResultBean<BleInfoEntity> rb = new ResultBean<BleInfoEntity>();
							BleInfoEntity be = new BleInfoEntity();
							be.setFirmwareVersion(oper1.soft+"");
							be.setHardwareVersion(oper1.hardware+"");
							rb.setMsg(oper1.err);
							rb.setRet(false);
							bleCallBack.getBleInfoCallBack(rb);
						}
					}
				});
			}
		});
	}

	public void getLockState() {
		
		
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				readLock(new OnReadLockCallback() {
					@Override
					public void onCmdCallback(boolean success, InfoLock oper1) {
						if(success){
						ResultBean<LockStateEntity> rb = new ResultBean<LockStateEntity>();
						LockStateEntity lse = new LockStateEntity();
						
						// door 2 means popped out and door 1 means retracted; contact 2 means off
						// and contact 1 means on. Any other value maps to UNKOWN.
						if(oper1.door==2){
							lse.setSpringBoltStat(SpringBolt.POPUP);// 弹出
						}else if(oper1.door==1){
							lse.setSpringBoltStat(SpringBolt.RETRACTION);
						}else {
							lse.setSpringBoltStat(SpringBolt.UNKOWN);
						}
						if(oper1.contact == 2){
							lse.setDoorSensorStat(DoorSensor.OFF);//断开，离开
						}else if(oper1.contact == 1){
							lse.setDoorSensorStat(DoorSensor.ON);
						}else{
							lse.setDoorSensorStat(DoorSensor.UNKOWN);
						}
						
						// Both 2 gives OPEN, both 1 gives CLOSE, and one of each gives UNLOCK. For
						// example, door 1 with contact 2 gives UNLOCK, while any 0 or other value
						// gives UNKOWN.
						if(oper1.door == 2&& oper1.contact ==2){//弹出&离开=门打开
							lse.setDoorStat(Door.OPEN);
						}else if(oper1.door ==1&&oper1.contact == 1){//回缩&闭合=门关上
							lse.setDoorStat(Door.CLOSE);
						}else if((oper1.door ==1&&oper1.contact == 2)||(oper1.door == 2&& oper1.contact==1)){
							//回缩&离开||弹出&闭合=未锁
							lse.setDoorStat(Door.UNLOCK);
						}else{
							lse.setDoorStat(Door.UNKOWN);//未知状态
						}
						
						rb.setObj(lse);
						rb.setRet(true);
						rb.setMsg("LockState");
						bleCallBack.getLockStateCallBack(rb);
						}else{
						// A failed read sends only the error text, with no state object.
						ResultBean rb = new ResultBean();
						rb.setRet(false);
						rb.setMsg(oper1.err);
						bleCallBack.getLockStateCallBack(rb);
						}
					}
			
				});
			}
		});
	}

	/**
	 * Sends the given date with cmntkKey, which is read when the posted task runs, so bleConnect
	 * must have negotiated a key by then.
	 */
	public void setBleClock(final Date currentDate) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				syncLock2(new OnExecuteCallback() {
					@Override
					public void onCmdCallback(boolean success, InfoExecute oper) {
						if (success) {
							ResultBean rb = new ResultBean();
							rb.setRet(true);
							rb.setMsg("设置时间成功");
							bleCallBack.setBleClockCallBack(rb);
						} else {
							ResultBean rb = new ResultBean();
							rb.setRet(false);
							rb.setMsg(oper.err);
							bleCallBack.setBleClockCallBack(rb);
						}
					}
				}, cmntkKey, currentDate);
			}
		});
		
	}

	public void initKey() {
		// Always reports failure to the callback.
		ResultBean<String> rb = new ResultBean<String>();
		rb.setRet(false);
		rb.setMsg("初始化失败");
		bleCallBack.initKeyCallBack(rb);
		
	}

	public void initLockCode(final String lockCode) {
		// Anything other than exactly 32 characters fails at once, with no Bluetooth exchange.
		if(lockCode.length()!=32){
			ResultBean<String> rb = new ResultBean<String>();
			rb.setRet(false);
			rb.setMsg("输入的锁芯编码不满足16个字节");
			bleCallBack.initLockCodeCallBack(rb);
		}else{
			
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					readLock(new OnReadLockCallback() {
						@Override
						public void onCmdCallback(boolean success, InfoLock oper1) {
							// A lock read successfully as not set up goes straight to setup. A
							// failed read, or a lock that is already set up, is cleared first and
							// then set up.
							if(success&&!oper1.isSetup){
								// secretLock, set by bleConnect, is sent as the setup token; on
								// success the result carries the imei the lock reports.
								setupLock(new OnSetupLockCallback() {
									@Override
									public void onCmdCallback(boolean success, InfoBind oper1) {
										if(success){
											ResultBean<String> rb = new ResultBean<String>();
											rb.setRet(true);
											rb.setObj(oper1.imei);
											bleCallBack.initLockCodeCallBack(rb);
										}else{
											ResultBean<String> rb = new ResultBean<String>();
											rb.setRet(false);
											rb.setMsg(oper1.err);
											bleCallBack.initLockCodeCallBack(rb);
										}
									}
								}, lockCode, secretLock, null);
							}else{
								// This branch is also taken when the lock read failed, so a clear
								// is attempted even then.
								clearLock(new OnExecuteCallback() {
									
									@Override
									public void onCmdCallback(boolean success, InfoExecute oper) {
										if(success){
											setupLock(new OnSetupLockCallback() {
												@Override
												public void onCmdCallback(boolean success, InfoBind oper1) {
													if(success){
														ResultBean<String> rb = new ResultBean<String>();
														rb.setRet(true);
														rb.setObj(oper1.imei);
														bleCallBack.initLockCodeCallBack(rb);
													}else{
														ResultBean<String> rb = new ResultBean<String>();
														rb.setRet(false);
														rb.setMsg(oper1.err);
														bleCallBack.initLockCodeCallBack(rb);
													}
												}
											}, lockCode, secretLock, null);
										}else{
											ResultBean<String> rb = new ResultBean<String>();
											rb.setRet(false);
											rb.setMsg("该锁具清空失败");
											bleCallBack.initLockCodeCallBack(rb);
										}
										
									}
								});
							}

						}
					});
				}
			});

		}
		
		
		
	}

	/**
	 * Opens only when the lock is set up, the phone's current time lies within the given window,
	 * and the lock's code matches lockCode. Every path sends exactly one openLockCallBack, and
	 * every actual open attempt is also logged.
	 */
	public void openLock(final String lockCode, final Date startTime,final Date endTime) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				readLock(new OnReadLockCallback() {
					@Override
					public void onCmdCallback(boolean success, final InfoLock oper1) {
						  // isSetup is checked even when the read failed; in that case the lock's
						  // error text is reported instead of the not-installed message.
						  if(!oper1.isSetup){
							 
							  ResultBean rb  = new ResultBean();
							  rb.setRet(false);
							  rb.setMsg(success ? "该锁具未安装" : oper1.err);
							  bleCallBack.openLockCallBack(rb);
							  
						  }else {
							  
							  System.err.println("锁具当前时间:::"+ oper1.date);
							  // The window is checked against the phone's clock; the lock's own
							  // date is only printed.
							  boolean belongValidTime = NjalInfoUtils.belongCalendar(new Date(), startTime, endTime);
							 if(belongValidTime){    //系统时间在大于开始时间,小于结束时间
							  
								if (oper1.imei.contains("-")) {
									oper1.imei = oper1.imei.replace("-", "");
								}
								
							    // The comparison ignores case after dashes are removed: lock code
							    // "ab-12" matches lockCode "AB12".
							    if(oper1.imei.equalsIgnoreCase(lockCode)){
							    	openLock(new OnExecuteCallback() {
							    		
							    		@Override
							    		public void onCmdCallback(boolean success, InfoExecute oper) {
							    		if (success) {
							    		           ResultBean rb = new ResultBean();
							    		           rb.setRet(true);
							    		           rb.setMsg(oper.toJson());
							    		           bleCallBack.openLockCallBack(rb);
							    		          
							    		          
							    			        // Every open attempt writes one row with isSuccess 1
							    			        // or 0, using the context and userId stored by
							    			        // bleConnect. On success the row is written after
							    			        // the callback has returned.
							    			        log_dao ld = new log_dao(context);
							    			        LogModel lm = new LogModel();
							    			        lm.setActionDate(NjalInfoUtils.getStringDate());
							    			        lm.setLockId(oper1.imei);
							    			        lm.setUserId(userId);
							    			        lm.setIsSuccess(1);
							    			        ld.addlog(lm);
							    			   
							    			       
							    		         } else {
							    		         	  
							    		         	  log_dao ld = new log_dao(context);
									    			  LogModel lm = new LogModel();
									    			  lm.setActionDate(NjalInfoUtils.getStringDate());
									    			  lm.setLockId(oper1.imei);
									    			  lm.setUserId(userId);
									    			  lm.setIsSuccess(0);
									    			  ld.addlog(lm);
							    		        
							    			      ResultBean rb = new ResultBean();
							    		          rb.setRet(false);
							    		          rb.setMsg(oper.toJson());
							    		          bleCallBack.openLockCallBack(rb);
							    		   
							    		      }
							    		}
							    	}, cmntkKey);
							    	
							    }else{
							       
							       ResultBean rb  = new ResultBean();
							       rb.setRet(false);
							       rb.setMsg("锁具Id不一致");
							       bleCallBack.openLockCallBack(rb);
							       
							    }
							    
							  }else {
								  ResultBean rb  = new ResultBean();
							      rb.setRet(false);
							      rb.setMsg("时间不在范围内");
							      bleCallBack.openLockCallBack(rb);
							  }
							 
								  
							  
						}
						
					  
						
						
					}
				});
			}
		});
	
	}

	

	/**
	 * Reports ret false to the callback directly; no Bluetooth exchange happens.
	 */
	public void setTask(List<String> lockCodes, List<String> areas, Date startTime, Date endTime,
			int offLineTime) {
		ResultBean rb = new ResultBean();
		rb.setRet(false);
		rb.setMsg("设置任务失败");
		bleCallBack.setTaskCallBack(rb);
	}

	public void readLog() {
		log_dao ld = new log_dao(context);
		List<LogEntity> logs = ld.readLog();
		
		// Stored rows are delivered first and deleted only afterwards, so if the callback throws,
		// the rows are kept. An empty store reports ret false.
		if(logs.size()>0){
			ResultBean<List<LogEntity>> rb  = new ResultBean<List<LogEntity>>();
			rb.setRet(true);
			rb.setObj(logs);
			rb.setMsg("获取日志成功");
			bleCallBack.readLogCallBack(rb);
			ld.removeLog();
		}else{
			ResultBean<List<LogEntity>> rb  = new ResultBean<List<LogEntity>>();
			rb.setRet(false);
			rb.setMsg("无日志上传");
			bleCallBack.readLogCallBack(rb);
		}
	}

	public void removeLog() {
				try {
					// Needs the context stored by bleConnect. Any exception from the store becomes
					// a failure result instead of propagating.
					log_dao ld = new log_dao(context);
					ld.removeLog();
					ResultBean rb = new ResultBean();
					rb.setRet(true);
					rb.setMsg("删除日志成功");
					bleCallBack.removeLogCallBack(rb);
				} catch (Exception e) {
					e.printStackTrace();
					ResultBean rb = new ResultBean();
					rb.setRet(false);
					rb.setMsg("删除日志失败");
					bleCallBack.removeLogCallBack(rb);
				}
			
	}

	/**
	 * Parses text in the form year-month-day hour:minute:second, as in 2020-01-02 03:04:05. A
	 * parse error is printed and null is returned.
	 */
	public static Date getDateFromString(String date) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return format.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same time sync as syncLock, but with the date chosen by the caller.
	 */
	@Override
	public void syncLock2(OnExecuteCallback cbk, byte[] communicationKey, Date date) {
		new TaskInterface().syncTimeLockBt(cbk, communicationKey, date);
				
	}
}
