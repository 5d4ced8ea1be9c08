package jp.co.zenvanex;

import com.google.firebase.FirebaseApp;

/**
 * Robolectric uses this in place of CyApplication (same package, "Test" prefix) and
 * creates one application per test in a JVM whose statics live on, where a device creates one
 * per process. The Firebase apps of the previous test are dropped before CyApplication's own
 * onCreate initialises Firebase again.
 */
public class TestCyApplication extends CyApplication {
    @Override
    public void onCreate() {
        FirebaseApp.clearInstancesForTest();
        super.onCreate();
    }
}
