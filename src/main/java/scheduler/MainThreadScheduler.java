/*
 * Supplies the TaskScheduler that runs work on the Android main looper. It is created lazily and
 * goes through MainSchedulerHooks both when it is built and on every lookup.
 */
package scheduler;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import mainhooks.MainSchedulerHooks;
import tasks.TaskScheduler;

public final class MainThreadScheduler {
    private static final TaskScheduler mainScheduler = MainSchedulerHooks.initMainScheduler(() -> loadMainScheduler());

    @SuppressLint({"NewApi"})
    private static TaskScheduler createScheduler(Looper looper, boolean z) {
        int i = Build.VERSION.SDK_INT;
        // Before API 22 asynchronous messages may be unsupported; probe once and fall back.
        if (z && i < 22) {
            Message obtain = Message.obtain();
            try {
                obtain.setAsynchronous(true);
            } catch (NoSuchMethodError unused) {
                // A missing setAsynchronous method means the scheduler falls back to plain,
                // non-asynchronous messages.
                z = false;
            }
            // The probe message is never sent, so it goes straight back to the pool.
            obtain.recycle();
        }
        return new HandlerScheduler(new Handler(looper), z);
    }

    public static TaskScheduler mainThread() {
        return MainSchedulerHooks.onMainScheduler(mainScheduler);
    }

    private static TaskScheduler loadMainScheduler() {
        return MainThreadHolder.scheduler;
    }

    /**
     * Holder class, so the Handler is created only when loadMainScheduler first reads this field.
     */
    private static final class MainThreadHolder {
        static final TaskScheduler scheduler = MainThreadScheduler.createScheduler(Looper.getMainLooper(), true);
    }
}
