/*
 * Runnable that, when run, adds one Observer to NotificationCenter.f.b, or logs a warning instead
 * if contains reports it is already there. It registers on whichever thread executes run.
 */
package app.notification;

import android.util.Log;

import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.notification.Observer;

/**
 * Task to register observer
 */
public final class RegisterObserverTask implements Runnable {

    public final Observer observer;

    public RegisterObserverTask(final Observer observer) {
        this.observer = observer;
    }

    @Override
    public final void run() {
        if (NotificationCenter.f.b.contains(this.observer)) {
            Log.w("NotificationCenter", "Cannot register the same object twice");
        } else {
            NotificationCenter.f.b.add(this.observer);
        }
    }
}
