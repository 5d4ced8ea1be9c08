package app.notification;

import com.ralnevan.android.notification.NotificationCenter;

/**
 * Task to clear all observers registered and cancel the pending callbacks
 */
public final class ClearObserversTask implements Runnable {

    @Override
    public final void run() {
        NotificationCenter.f.b.clear();
        NotificationCenter.f.a_3.removeCallbacks(NotificationCenter.f.c);
        NotificationCenter.f.a_3.removeCallbacks(NotificationCenter.f.d);
        NotificationCenter.f.a_3.removeCallbacks(NotificationCenter.f.e);
    }
}
