// Stand-in for androidx.test:monitor, whose aar Maven can not use: only what Robolectric calls.
package androidx.test.internal.runner.intent;

import android.content.Intent;
import androidx.test.runner.intent.IntentMonitor;

public class IntentMonitorImpl implements IntentMonitor {
    private Intent lastIntent;

    /**
     * This only stores the intent; androidx.test also notifies registered callbacks.
     */
    public void signalIntent(Intent intent) {
        lastIntent = intent;
    }
}
