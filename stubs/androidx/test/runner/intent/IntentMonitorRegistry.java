// Stand-in for androidx.test:monitor, whose aar Maven can not use: only what Robolectric calls.
package androidx.test.runner.intent;

/**
 * There is no getInstance, unlike androidx.test.
 */
public final class IntentMonitorRegistry {
    private static IntentMonitor instance;

    public static void registerInstance(IntentMonitor monitor) {
        instance = monitor;
    }
}
