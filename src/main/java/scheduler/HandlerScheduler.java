/*
 * Runs tasks by posting Messages to an Android Handler, with delays converted to milliseconds and
 * the asynchronous flag set when enabled. scheduleDirect posts a single task, while createWorker
 * returns a HandlerWorker whose messages are tagged so they can be cancelled as a group. Each task
 * is wrapped by RxJavaPlugins.onSchedule and carried in a ScheduledRunnable, which is also the
 * handle returned for cancelling that one task.
 */
package scheduler;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.core.Scheduler;

final class HandlerScheduler extends Scheduler {
    private final boolean async;
    private final Handler handler;

    HandlerScheduler(Handler handler, boolean async) {
        this.handler = handler;
        this.async = async;
    }

    @Override // Scheduler
    public Scheduler.Worker createWorker() {
        return new HandlerWorker(this.handler, this.async);
    }

    @Override // Scheduler
    @SuppressLint({"NewApi"})
    public Disposable scheduleDirect(Runnable runnable, long delay, TimeUnit timeUnit) {
        // A null task or unit is rejected with a NullPointerException before anything is posted.
        if (runnable == null) {
            throw new NullPointerException("run == null");
        } else if (timeUnit != null) {
            Runnable wrapped = RxJavaPlugins.onSchedule(runnable);
            ScheduledRunnable scheduledRunnable = new ScheduledRunnable(this.handler, wrapped);
            Message message = Message.obtain(this.handler, scheduledRunnable);
            if (this.async) {
                message.setAsynchronous(true);
            }
            // A delay of 2 with TimeUnit.SECONDS is sent as 2000 ms; Android treats a negative
            // delay as zero.
            this.handler.sendMessageDelayed(message, timeUnit.toMillis(delay));
            return scheduledRunnable;
        } else {
            throw new NullPointerException("unit == null");
        }
    }

    private static final class ScheduledRunnable implements Runnable, Disposable {
        private volatile boolean disposed;
        private final Handler handler;
        private final Runnable runnable;

        ScheduledRunnable(Handler handler, Runnable runnable) {
            this.handler = handler;
            this.runnable = runnable;
        }

        @Override // java.lang.Runnable
        public void run() {
            try {
                this.runnable.run();
            } catch (Throwable th) {
                RxJavaPlugins.onError(th);
            }
        }

        @Override // Disposable
        public void dispose() {
            // Removes the message only while it is still pending; a task that has already started
            // keeps running.
            this.handler.removeCallbacks(this);
            this.disposed = true;
        }

        @Override // Disposable
        public boolean isDisposed() {
            return this.disposed;
        }
    }

    private static final class HandlerWorker extends Scheduler.Worker {
        private final boolean async;
        private volatile boolean disposed;
        private final Handler handler;

        HandlerWorker(Handler handler, boolean async) {
            this.handler = handler;
            this.async = async;
        }

        @Override // Scheduler.Worker
        @SuppressLint({"NewApi"})
        public Disposable schedule(Runnable runnable, long delay, TimeUnit timeUnit) {
            if (runnable == null) {
                throw new NullPointerException("run == null");
            } else if (timeUnit != null) {
                // A disposed worker posts nothing and returns an already disposed handle.
                if (this.disposed) {
                    return Disposable.disposed();
                }
                Runnable wrapped = RxJavaPlugins.onSchedule(runnable);
                ScheduledRunnable scheduledRunnable = new ScheduledRunnable(this.handler, wrapped);
                Message message = Message.obtain(this.handler, scheduledRunnable);
                // Tag the message with this worker so dispose() can remove all of its messages.
                message.obj = this;
                if (this.async) {
                    message.setAsynchronous(true);
                }
                this.handler.sendMessageDelayed(message, timeUnit.toMillis(delay));
                // Checked again after posting because dispose may run on another thread between
                // the first check and the send; if so, this message missed the bulk removal and is
                // removed here.
                if (!this.disposed) {
                    return scheduledRunnable;
                }
                this.handler.removeCallbacks(scheduledRunnable);
                return Disposable.disposed();
            } else {
                throw new NullPointerException("unit == null");
            }
        }

        @Override // Disposable
        public void dispose() {
            // The flag is set before removal, so a concurrent schedule that posts after the
            // removal sees it in its second check and removes its own message.
            this.disposed = true;
            this.handler.removeCallbacksAndMessages(this);
        }

        @Override // Disposable
        public boolean isDisposed() {
            return this.disposed;
        }
    }
}
