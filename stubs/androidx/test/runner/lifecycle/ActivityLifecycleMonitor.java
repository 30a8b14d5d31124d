// Stand-in for androidx.test:monitor, whose aar Maven can not use: only what Robolectric calls.
package androidx.test.runner.lifecycle;

/**
 * This is empty; androidx.test declares stage queries and callback methods.
 */
public interface ActivityLifecycleMonitor {
}
