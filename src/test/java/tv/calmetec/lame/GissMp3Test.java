/*
 * Checks the GissMp3 settings screens under Robolectric: the defaults shown at start, the
 * vibration and permission request on launch, and the three settings screens. Typed values are
 * read back from the activity's shared preferences straight after each setText, so the activity
 * stores every edit as it happens. Text that does not parse as a number is not stored. The text,
 * type and click helpers are package-level and are also used by the streaming tests.
 */
package tv.calmetec.lame;

import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.VIBRATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowVibrator;

/** Jobs 1 to 5: start, permissions and the three settings screens. */
@RunWith(RobolectricTestRunner.class)
public class GissMp3Test {

    static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the field's text without any key events; the activity's stored value is expected to
     * change at once.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static SharedPreferences saved() {
        // Mode 0 is MODE_PRIVATE; this is the same preferences file the activity writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("gissmp3", 0);
    }

    @Test
    public void startShowsDefaultsVibratesAndAsksForPermissions() {
        GissMp3 activity = Robolectric.buildActivity(GissMp3.class).setup().get();

        assertEquals("192.168.1.36", text(activity, R.id.server_name));
        assertEquals("8000", text(activity, R.id.server_port));
        assertEquals("android.mp3", text(activity, R.id.mount_point));
        assertEquals("your_password", text(activity, R.id.stream_password));
        // Reads the activity's vibrator field directly; launching vibrates for 1000 ms.
        assertEquals(1000, ((ShadowVibrator) shadowOf(activity.vibrator)).getMilliseconds());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code and the order of the three permissions are checked exactly as the
        // activity sends them.
        assertEquals(126, request.requestCode);
        assertArrayEquals(new String[] {RECORD_AUDIO, VIBRATE, INTERNET}, request.requestedPermissions);
    }

    @Test
    public void startAsksNothingWhenPermissionsAreGranted() {
        // Granted before the activity is built, so its check at start finds them and it requests
        // nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, VIBRATE, INTERNET);
        GissMp3 activity = Robolectric.buildActivity(GissMp3.class).setup().get();

        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void audioScreenFillsAndStoresItsValues() {
        GissMp3 activity = Robolectric.buildActivity(GissMp3.class).setup().get();
        click(activity, R.id.audio_button);

        assertEquals("128", text(activity, R.id.abitrate_value));
        assertEquals("2", text(activity, R.id.achannels_value));
        assertEquals("5", text(activity, R.id.mp3quality_value));
        assertEquals("44100", text(activity, R.id.arate_value));
        type(activity, R.id.abitrate_value, "96");
        type(activity, R.id.achannels_value, "1");
        type(activity, R.id.mp3quality_value, "2");
        type(activity, R.id.arate_value, "22050");
        // Each value is stored as an int under a giss_ key as soon as it is typed, with no save
        // step.
        assertEquals(96, saved().getInt("giss_abitrate", 0));
        assertEquals(1, saved().getInt("giss_achannels", 0));
        assertEquals(2, saved().getInt("giss_mp3quality", 0));
        assertEquals(22050, saved().getInt("giss_arate", 0));
    }

    @Test
    public void descriptionScreenFillsAndStoresItsValues() {
        GissMp3 activity = Robolectric.buildActivity(GissMp3.class).setup().get();
        click(activity, R.id.desc_button);

        assertEquals("Android modelo unico", text(activity, R.id.stream_name));
        assertEquals("Something happening", text(activity, R.id.stream_description));
        assertEquals("Free media", text(activity, R.id.stream_genre));
        assertEquals("http://stream.example", text(activity, R.id.stream_url));
        type(activity, R.id.stream_name, "Radio");
        type(activity, R.id.stream_description, "Live");
        type(activity, R.id.stream_genre, "Jazz");
        type(activity, R.id.stream_url, "http://radio.example");
        assertEquals("Radio", saved().getString("giss_name", null));
        assertEquals("Live", saved().getString("giss_description", null));
        assertEquals("Jazz", saved().getString("giss_genre", null));
        assertEquals("http://radio.example", saved().getString("giss_url", null));
    }

    @Test
    public void textThatIsNoNumberKeepsTheLastValue() {
        GissMp3 activity = Robolectric.buildActivity(GissMp3.class).setup().get();
        type(activity, R.id.server_port, "9000");
        // "90a" cannot be parsed, so 9000 stays stored; likewise an empty bitrate keeps 64.
        // Leaving and reopening the server screen then shows the last stored port, 9000.
        type(activity, R.id.server_port, "90a");
        click(activity, R.id.audio_button);
        type(activity, R.id.abitrate_value, "64");
        type(activity, R.id.abitrate_value, "");
        click(activity, R.id.server_button);

        assertEquals("9000", text(activity, R.id.server_port));
        assertEquals(9000, saved().getInt("giss_port", 0));
        assertEquals(64, saved().getInt("giss_abitrate", 0));
    }

    @Test
    public void settingsComeBackAfterPause() {
        ActivityController<GissMp3> first = Robolectric.buildActivity(GissMp3.class).setup();
        type(first.get(), R.id.server_name, "radio.example");
        type(first.get(), R.id.mount_point, "live.mp3");
        type(first.get(), R.id.stream_password, "secret");
        // Full teardown, then a new instance, which must refill the fields from the stored
        // settings.
        first.pause().stop().destroy();

        GissMp3 second = Robolectric.buildActivity(GissMp3.class).setup().get();
        assertEquals("radio.example", text(second, R.id.server_name));
        assertEquals("live.mp3", text(second, R.id.mount_point));
        assertEquals("secret", text(second, R.id.stream_password));
    }
}
