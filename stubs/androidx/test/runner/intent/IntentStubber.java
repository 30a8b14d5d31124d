// Stand-in for androidx.test:monitor, whose aar Maven can not use: only what Robolectric calls.
package androidx.test.runner.intent;

import android.app.Instrumentation.ActivityResult;
import android.content.Intent;

public interface IntentStubber {
    ActivityResult getActivityResultForIntent(Intent intent);
}
