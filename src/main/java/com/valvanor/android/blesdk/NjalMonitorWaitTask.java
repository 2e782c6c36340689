/*
 * Lets a thread block for the reply to one command. envoke waits on this task's monitor for up to
 * timeout ms until pruduct stores the reply and notifies. It then passes the reply to the
 * callback, or throws TimeoutException when no reply arrived; isTimeOut measures the task's age
 * from construction.
 */
package com.valvanor.android.blesdk;

import cn.valsanor.libbt.u.Logger;

import java.util.concurrent.TimeoutException;

/**
 * 等待一条蓝牙指令的返回，超时则抛出异常。
 */
class NjalMonitorWaitTask{
    private final static String TAG=NjalMonitorWaitTask.class.getSimpleName();
	/**
	 * Lets envoke skip waiting when pruduct ran first.
	 */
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
    public NjalMonitorWaitTask(NjalPackage cmd,long timeout){
        this.cmd=cmd;
        this.timeout=timeout;
        this.excuteTime=System.currentTimeMillis();
    }

    public NjalPackage getCmd() {
        return cmd;
    }

    public boolean isTimeOut(){
        // Example: created at 1000 ms with a timeout of 3000 gives true from 4000 ms on.
        return (System.currentTimeMillis()-excuteTime)>=timeout;
    }
    /**
     * 出现超时的话，直接抛出异常，调用者进行异常处理
     *
     * @param cbk
     * @throws InterruptedException
     * @throws TimeoutException
     */
    public synchronized void envoke(IBroadcastCallback cbk) throws InterruptedException,TimeoutException{
    	if(!finish){
            // Wakes on notify or when the timeout ends; whether result is set decides the outcome.
            wait(this.timeout);
    	}
        if(result!=null){//wake up
        	cbk.callback(result);
        }
        else
        	throw new TimeoutException("操作超时");
    }

    public void envokeCallback(IBroadcastCallback cbk) throws TimeoutException {
        try {
            envoke(cbk);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupt is reported as a TimeoutException, so callers handle a single exception
            // type.
            throw new TimeoutException("打断而导致超时");
        }
    }

    //调用后，wait就执行完毕了，线程就可以执行任务了。
    public synchronized void pruduct(NjalPackage pack){
        finish=true;
        Logger.v(TAG, "----------maching-------------------");
        result=pack;
        notify();
    }
}
