package com.calvotro.engine.io;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * An IntentService whose queue holds at most {@link #getQueueSize()} intents, the one being
 * handled included: a start that finds the queue full is dropped, since the intents already
 * waiting will do its work. Intents are handled one at a time on a worker thread, and the service
 * stops when the queue is empty.
 */
public abstract class FixedQueueIntentService extends Service {

  private final String mName;
  private final Object mLock = new Object();
  private volatile Looper mServiceLooper;
  private volatile Handler mServiceHandler;
  private int mQueued;
  private int mLastStartId;

  public FixedQueueIntentService(String name) {
    mName = name;
  }

  /**
   * The most intents the queue holds, counting the one being handled.
   */
  protected abstract int getQueueSize();

  protected abstract void onHandleIntent(Intent intent);

  @Override
  public void onCreate() {
    super.onCreate();
    HandlerThread thread = new HandlerThread("FixedQueueIntentService[" + mName + "]");
    thread.start();
    mServiceLooper = thread.getLooper();
    mServiceHandler = new Handler(mServiceLooper) {
      @Override
      public void handleMessage(Message msg) {
        try {
          onHandleIntent((Intent) msg.obj);
        } finally {
          synchronized (mLock) {
            if (--mQueued == 0) {
              stopSelf(mLastStartId);
            }
          }
        }
      }
    };
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    synchronized (mLock) {
      if (mQueued < getQueueSize()) {
        mQueued++;
        mServiceHandler.sendMessage(mServiceHandler.obtainMessage(0, intent));
      }
      mLastStartId = startId;
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    mServiceLooper.quit();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
