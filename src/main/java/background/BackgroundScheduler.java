package background;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

/** The scheduler for background work off the main thread (I/O-bound: network, disk). */
public final class BackgroundScheduler {
    private BackgroundScheduler() {
    }

    public static Scheduler getScheduler() {
        return Schedulers.io();
    }
}
