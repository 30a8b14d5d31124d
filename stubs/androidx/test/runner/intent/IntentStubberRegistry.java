// Stand-in for androidx.test:monitor, whose aar Maven can not use: only what Robolectric calls.
package androidx.test.runner.intent;

/** No stubber is ever loaded here: the app starts no other activity. */
public final class IntentStubberRegistry {
    private static IntentStubber instance;

    public static boolean isLoaded() {
        return instance != null;
    }

    public static IntentStubber getInstance() {
        return instance;
    }
}
