/*
 * Carries a command and delivers its reply through a Handler. envokeCallback starts a
 * BroadcastCallbackTask thread for this task and stores the callback. pruduct stores the reply,
 * wakes any thread waiting on this monitor and posts message 14 to mhandler. The handler then
 * calls envoke, which gives the reply to the stored callback or throws TimeoutException when
 * result is null. isTimeOut measures age from construction.
 */
package com.valvanor.android.blesdk;

import android.os.Handler;
import android.os.Message;

import cn.valsanor.libbt.u.Logger;

import java.util.concurrent.TimeoutException;

/**
 * 蓝牙指令的异步任务：收到返回后经Handler把结果交给回调。
 */
class NjalSyncTask {
    private final static String TAG= NjalSyncTask.class.getSimpleName();
	private volatile boolean finish=false;
    //命令=》返回，只要命令不变，返回数据就不变，所以只要记录下来命令就行。
    private NjalPackage cmd;
    private long excuteTime;
    private NjalPackage result;
    private long timeout;
    /**
     * excuteTime 记为创建的时刻
     * @param cmd
     */
    public NjalSyncTask(NjalPackage cmd, long timeout){
        this.cmd=cmd;
        this.timeout=timeout;
        this.excuteTime=System.currentTimeMillis();
    }

    public NjalPackage getCmd() {
        return cmd;
    }

    public boolean isTimeOut(){
        return (System.currentTimeMillis()-excuteTime)>=timeout;
    }

    public synchronized void envoke(IBroadcastCallback cbk) throws InterruptedException,TimeoutException{
        if(result!=null){//wake up
        	cbk.callback(result);
        }
        else
        	throw new TimeoutException("操作超时");
    }

    /**
     * Set by envokeCallback and read by the handler; the cbk argument of pruduct is not used for
     * delivery.
     */
    IBroadcastCallback cbk;
    /**
     * 启动回调任务线程并记录回调；启动失败时抛出超时异常，调用者进行异常处理
     *
     * @param cbk
     * @throws TimeoutException
     */
    public void envokeCallback(IBroadcastCallback cbk) throws TimeoutException {
        try {
        	new Thread(new BroadcastCallbackTask(this,cbk)).start();
        	// Set after the thread starts; a reply posted before this assignment would reach
        	// envoke with a null callback.
        	this.cbk = cbk;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TimeoutException("打断而导致超时");
        }
    }

    //保存返回结果，唤醒等待线程，并通过Handler执行回调。
	public synchronized void pruduct(NjalPackage pack,IBroadcastCallback cbk){
        finish=true;
        Logger.v(TAG, "----------maching-------------------");
        result=pack;
		// Reading getCode requires pack to be non-null.
		System.err.println("result:::"+result.getCode());
        notify();
		Message msg=new Message();
		msg.what=14;
		msg.obj=result;
		// Hands the reply to mhandler's thread, where case 14 calls envoke.
		mhandler.sendMessage(msg);
    }
	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * creates the task, and handleMessage runs there; creating a task on a thread without a Looper
	 * throws.
	 */
	private Handler mhandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 14:
				try {
					// Exceptions from envoke are printed and not passed on.
					envoke(cbk);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (TimeoutException e) {
					e.printStackTrace();
				}
				break;
			// mhandler is private and this class never sends 15, so this branch only runs if such
			// a message reaches it.
			case 15:
				try {
					throw new TimeoutException("操作超时");
				} catch (TimeoutException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
}
