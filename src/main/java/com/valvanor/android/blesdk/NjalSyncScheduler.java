/*
 * Keeps a lazily created shared instance. excute records the task, resets result and starts a
 * thread that loops while isSendThreadRunning is set, waiting on lockSend in slices of up to 220
 * ms while result is null. result() stores the reply, clears the flag and notifies, which ends the
 * loop. The thread only checks result for null and never reads task.
 */
package com.valvanor.android.blesdk;

/**
 * 在后台线程中等待同步任务的返回结果。
 */
class NjalSyncScheduler {
	private final static String TAG= NjalSyncScheduler.class.getSimpleName();

	private NjalSyncTask task;
	private static NjalSyncScheduler instance;
	private Object lockSend=new Object();
	private NjalPackage result;
	public boolean isSendThreadRunning;
	private Runnable sendThread=new Runnable() {
		@Override
		public void run() {
			while(isSendThreadRunning){
				synchronized (lockSend){
					if(result==null)
					try {
						// The bounded wait makes the loop recheck the flag even without a notify.
						lockSend.wait(220);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	public NjalSyncScheduler() {}

	/**
	 * 保证block的安全性
	 * @return
	 */
	public static NjalSyncScheduler getInstance(){
		// Double-checked creation; the constructor is public, so other instances can also be made
		// directly.
		if(instance==null){
			synchronized(NjalSyncScheduler.class){
				try{
				if(instance==null)
					instance=new NjalSyncScheduler();
				}catch(Throwable e){
                    e.printStackTrace();
                }
			}
		}
		return instance;
	}

	public void excute(NjalSyncTask task){
        this.task=task;
		isSendThreadRunning=true;
		// Clearing result before the thread starts makes it wait until result() is called.
		result=null;
		new Thread(sendThread).start();
		System.out.println("-----------------1------------------------2");
	}
	
	public void result(NjalPackage pkg){
		result=pkg;
		// The flag is cleared before notify, so the woken loop exits.
		isSendThreadRunning=false;
		synchronized(lockSend){
			lockSend.notify();
		}
	}
}
