/*
 * Wraps a partial wake lock that keeps the CPU running, with an optional timed release run on the
 * main thread. init must be called before lock. lock(millisec) acquires the lock and posts
 * mReleaser, and either unLock or that delayed runnable releases it.
 */
package com.dorrobex.amapreportlocation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

public class WakerLock {

    static final String TAG = "Interval_Any";
    private Handler mHandler;
    private PowerManager.WakeLock mWakeLock;

    public WakerLock() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void init(Context ctx) {
        PowerManager powerManager = (PowerManager) ctx
                .getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                TAG);
        // Not reference counted, so a single release undoes any number of acquires.
        mWakeLock.setReferenceCounted(false);
    }

    public boolean isLocking() {
        if (mWakeLock == null) {
            return false;
        }
        return mWakeLock.isHeld();
    }

    public void lock() {
        try {
            // Cancels a pending timed release, so a plain lock after lock(millisec) holds until
            // unLock; without init, acquire throws and only the stack trace is printed.
            mHandler.removeCallbacks(mReleaser);
            mWakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void lock(long millisec) {
        lock();
        // Repeated calls reset the timer: lock(5000) followed by lock(2000) one second later
        // releases three seconds after the first call.
        mHandler.postDelayed(mReleaser, millisec);
    }

    public void unLock() {
        mHandler.removeCallbacks(mReleaser);
        // Releasing a lock that is not held is skipped.
        if (!isLocking()) {
            return;
        }

        try {
            mWakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void finalize() {
        // Releases the lock if this object is garbage-collected while still holding it.
        unLock();
    }

    private Runnable mReleaser = new Release();

    class Release implements Runnable {

        @Override
        public void run() {
            unLock();
        }
    }

}
