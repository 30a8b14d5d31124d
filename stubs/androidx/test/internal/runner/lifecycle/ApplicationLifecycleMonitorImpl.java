// Stand-in for androidx.test:monitor, whose aar Maven can not use: only what Robolectric calls.
package androidx.test.internal.runner.lifecycle;

import android.app.Application;
import androidx.test.runner.lifecycle.ApplicationLifecycleMonitor;
import androidx.test.runner.lifecycle.ApplicationStage;

public class ApplicationLifecycleMonitorImpl implements ApplicationLifecycleMonitor {
    private ApplicationStage stage;

    /**
     * This notifies no one; androidx.test calls registered callbacks.
     */
    public void signalLifecycleChange(Application application, ApplicationStage stage) {
        this.stage = stage;
    }
}
