/*
 * Supplies the Scheduler that runs work on the Android main looper. It is created lazily and
 * goes through MainSchedulerHooks both when it is built and on every lookup.
 */
package scheduler;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import io.reactivex.rxjava3.android.plugins.RxAndroidPlugins;
import io.reactivex.rxjava3.core.Scheduler;

public final class MainThreadScheduler {
    private static final Scheduler mainScheduler = RxAndroidPlugins.initMainThreadScheduler(() -> loadMainScheduler());

    @SuppressLint({"NewApi"})
    private static Scheduler createScheduler(Looper looper, boolean async) {
        // Before API 22 asynchronous messages may be unsupported; probe once and fall back.
        if (async && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            Message message = Message.obtain();
            try {
                message.setAsynchronous(true);
            } catch (NoSuchMethodError unused) {
                // A missing setAsynchronous method means the scheduler falls back to plain,
                // non-asynchronous messages.
                async = false;
            }
            // The probe message is never sent, so it goes straight back to the pool.
            message.recycle();
        }
        return new HandlerScheduler(new Handler(looper), async);
    }

    public static Scheduler mainThread() {
        return RxAndroidPlugins.onMainThreadScheduler(mainScheduler);
    }

    /** The main-thread scheduler, under the name some callers use. */
    public static Scheduler getScheduler() {
        return mainThread();
    }

    /** The scheduler for blocking I/O work. */
    public static Scheduler ioScheduler() {
        return io.reactivex.rxjava3.schedulers.Schedulers.io();
    }

    private static Scheduler loadMainScheduler() {
        return MainThreadHolder.scheduler;
    }

    /**
     * Holder class, so the Handler is created only when loadMainScheduler first reads this field.
     */
    private static final class MainThreadHolder {
        static final Scheduler scheduler = MainThreadScheduler.createScheduler(Looper.getMainLooper(), true);
    }
}
