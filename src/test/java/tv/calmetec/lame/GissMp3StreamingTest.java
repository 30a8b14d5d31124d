/*
 * Starts one icecast2 server for the whole class on a fixed local port, waits until it accepts
 * connections, and stops it after the last test. Each test fills in the GissMp3 settings, clicks
 * start and drains the main looper. A fake microphone supplies a tone at real-time pace, and
 * markerReached stands in for the device announcing a recorded block. Results are read from
 * labels, colors, alert dialogs and the server's admin stats XML. Those stats lag behind the
 * stream, so they are polled rather than read once. Every test in the class shares the one server
 * process and its stats.
 */
package tv.calmetec.lame;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static tv.calmetec.lame.GissMp3Test.click;
import static tv.calmetec.lame.GissMp3Test.type;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioRecord;
import android.media.AudioRecord.OnRecordPositionUpdateListener;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 6 to 11: streaming to the Icecast of src/test/icecast.xml, which this class starts. */
@RunWith(RobolectricTestRunner.class)
public class GissMp3StreamingTest {

    /**
     * The startup loop only returns once something accepts on this port, so the config file's
     * server must listen here; the stats URL uses it too.
     */
    private static final int PORT = 18000;
    /**
     * The password the server accepts for a source; the wrong-password test sends another one to
     * get the refusal.
     */
    private static final String PASSWORD = "gissmp3-test";
    /**
     * Set in startIcecast and ended in stopIcecast.
     */
    private static Process icecast;

    @BeforeClass
    public static void startIcecast() throws Exception {
        // The config path is resolved against the test JVM's working directory, so the tests must
        // run from the project root; inheritIO sends the server's log to the test output.
        icecast = new ProcessBuilder("icecast2", "-c", new File("src/test/icecast.xml").getAbsolutePath())
                .inheritIO().start();
        // Tries up to 100 times at 100 ms apart, about 10 s in all; the try-with-resources closes
        // the probe socket at once.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        // Reached only when every attempt was refused.
        fail("icecast2 did not start");
    }

    @AfterClass
    public static void stopIcecast() throws InterruptedException {
        icecast.destroy();
        // Blocks until the process has exited, so the port is no longer held once the class is
        // done.
        icecast.waitFor();
    }

    /** A tone, and a blocking read waits for the audio to be recorded, as on the device. */
    @Before
    public void feedTone() {
        // The source is static in the shadow and is set before each test, so any recorder the
        // activity builds later reads this tone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                if (blocking) {
                    // Sleeps for as long as the samples would take to record at 44100 Hz; for
                    // example, 4410 shorts park for 100 ms.
                    LockSupport.parkNanos(size * 1_000_000_000L / 44100);
                }
                for (int i = 0; i < size; i++) {
                    // A 440 Hz sine at 44100 Hz, with amplitude 8000 out of the 16-bit range of
                    // 32767.
                    audio[offset + i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44100));
                }
                // Every read reports the full requested size.
                return size;
            }
        });
    }

    /**
     * setup() runs create, start and resume, so the fields exist and their typed values are stored
     * before start is clicked.
     */
    private static ActivityController<GissMp3> serverSettings(int port, String password) {
        ActivityController<GissMp3> controller = Robolectric.buildActivity(GissMp3.class).setup();
        type(controller.get(), R.id.server_name, "127.0.0.1");
        type(controller.get(), R.id.server_port, Integer.toString(port));
        type(controller.get(), R.id.stream_password, password);
        return controller;
    }

    private static GissMp3 start(GissMp3 activity) {
        click(activity, R.id.start_button);
        // Runs whatever the click posted to the main thread, so the screen is up to date when the
        // caller checks it.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static GissMp3 startStreaming(int port, String password) {
        return start(serverSettings(port, password).get());
    }

    /** A block of the microphone is ready, as the device tells the recorder's listener. */
    private static void markerReached(GissMp3 activity) {
        // Reads the activity's private recorder and the framework's private listener field by
        // name, so renaming either breaks these tests.
        AudioRecord recorder = ReflectionHelpers.getField(activity, "recorder");
        OnRecordPositionUpdateListener listener = ReflectionHelpers.getField(recorder, "mPositionListener");
        listener.onMarkerReached(recorder);
        shadowOf(getMainLooper()).idle();
    }

    private static String label(GissMp3 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int color(GissMp3 activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private static int background(GissMp3 activity) {
        return ((ColorDrawable) activity.findViewById(R.id.mainlayout).getBackground()).getColor();
    }

    /**
     * Fetches the server's stats XML as the admin account from the config file, using HTTP Basic
     * auth.
     */
    private static String stats() throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/admin/stats").openConnection();
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString("admin:gissmp3-admin".getBytes(UTF_8)));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /** Whether Icecast lists the mount, once it does as expected or after 5 s. */
    private static boolean mountListed(boolean expected) throws Exception {
        // Polls up to 50 times at 100 ms and stops early once presence equals expected. It returns
        // the real state, so a timeout makes the caller's assertion fail: if expected is false and
        // the mount is still listed after 5 s, it returns true.
        for (int i = 0; i < 50 && stats().contains("/android.mp3") != expected; i++) {
            Thread.sleep(100);
        }
        return stats().contains("/android.mp3");
    }

    private static long bytesRead(String stats) {
        // Takes the first total_bytes_read value, or 0 when there is none, as before the server
        // has counted anything.
        Matcher matcher = Pattern.compile("<total_bytes_read>(\\d+)<").matcher(stats);
        return matcher.find() ? Long.parseLong(matcher.group(1)) : 0;
    }

    private static void clickOk(String message) {
        // Checks the newest dialog's message, then presses its positive button and idles so the
        // button's handler runs.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startStreamsTheMicrophoneToIcecastAndStopEndsIt() throws Exception {
        // A green screen, the server's 200 status line and a black title mark a stream that was
        // accepted.
        GissMp3 activity = startStreaming(PORT, PASSWORD);

        assertEquals("Streaming", label(activity, R.id.error_text));
        assertEquals("http://127.0.0.1:" + PORT + "/android.mp3", label(activity, R.id.url_detail));
        assertEquals(Color.GREEN, background(activity));
        assertEquals("HTTP/1.0 200 OK", label(activity, R.id.detail_text));
        assertEquals(Color.BLACK, color(activity, R.id.title_text));
        String stats = "";
        // Icecast counts the bytes read every 5 s
        for (int i = 0; i < 50 && bytesRead(stats) == 0; i++) {
            // Each pass feeds one block, requires the UI call to return within 0.5 s, waits 200 ms
            // and rereads the stats. Up to 50 passes allow about 10 s for the count to appear.
            long before = System.nanoTime();
            markerReached(activity);
            // the UI thread does not wait for the microphone
            assertTrue(System.nanoTime() - before < 500_000_000L);
            Thread.sleep(200);
            stats = stats();
        }
        // The detail label shows a two-digit hours, minutes and seconds value once blocks have
        // been sent.
        assertTrue(label(activity, R.id.error_detail).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(stats.contains("<source mount=\"/android.mp3\">"));
        // The stream metadata the server reports is the description screen's default values.
        assertTrue(stats.contains("<server_name>Android modelo unico</server_name>"));
        assertTrue(stats.contains("<server_description>Something happening</server_description>"));
        assertTrue(stats.contains("<genre>Free media</genre>"));
        assertTrue(stats.contains("<server_url>http://stream.example</server_url>"));
        assertTrue(bytesRead(stats) > 0);

        // Back must both return to the settings screen and end the stream, so the mount leaves the
        // stats.
        click(activity, R.id.back_button);
        assertNotNull(activity.findViewById(R.id.server_name));
        assertFalse(mountListed(false));
    }

    @Test
    public void destroyWhileStreamingEndsTheStream() throws Exception {
        ActivityController<GissMp3> controller = serverSettings(PORT, PASSWORD);
        start(controller.get());
        assertTrue(mountListed(true));

        // Tearing the activity down without pressing back must also close the stream.
        controller.pause().stop().destroy();
        assertFalse(mountListed(false));
    }

    @Test
    public void sampleRateTheRecorderRefusesShowsRecorderError() {
        GissMp3 activity = serverSettings(PORT, PASSWORD).get();
        click(activity, R.id.audio_button);
        // A rate the recorder refuses gives the red Recorder error screen instead of a stream, and
        // back still returns to the settings.
        type(activity, R.id.arate_value, "1000");
        start(activity);

        assertEquals("Recorder error", label(activity, R.id.error_text));
        assertEquals(Color.RED, background(activity));
        click(activity, R.id.back_button);
        assertNotNull(activity.findViewById(R.id.server_name));
    }

    @Test
    public void nothingListeningShowsConnectionError() throws IOException {
        int closedPort;
        // Port 0 lets the system pick a free port. Closing the socket leaves nothing listening
        // there, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        GissMp3 activity = startStreaming(closedPort, PASSWORD);

        assertEquals("Connection error", label(activity, R.id.error_text));
        assertEquals(Color.RED, background(activity));
        assertEquals("Back", label(activity, R.id.back_button));
    }

    @Test
    public void threeChannelsShowEncoderErrorAndOkReturnsToSetup() {
        // No server settings are typed, because three channels makes encoder setup fail and a
        // dialog appears. Its OK returns to the settings screen.
        GissMp3 activity = Robolectric.buildActivity(GissMp3.class).setup().get();
        click(activity, R.id.audio_button);
        type(activity, R.id.achannels_value, "3");
        click(activity, R.id.start_button);

        clickOk(activity.getString(R.string.encoder_init_failed));
        assertNotNull(activity.findViewById(R.id.server_name));
    }

    @Test
    public void wrongPasswordShowsRefusalThenWriteError() throws InterruptedException {
        GissMp3 activity = startStreaming(PORT, "wrong");

        // The server's 401 refusal is shown as the detail line, and the title turns red.
        assertTrue(label(activity, R.id.detail_text).startsWith("HTTP/1.0 401"));
        assertEquals(Color.RED, color(activity, R.id.title_text));
        // Feeds a block every 20 ms, up to 50 times, until a dialog appears after a failed write.
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            markerReached(activity);
            Thread.sleep(20);
        }
        // Kept from before OK is clicked, so the last check is made on the recorder that was
        // feeding the refused stream.
        AudioRecord recorder = ReflectionHelpers.getField(activity, "recorder");
        clickOk(activity.getString(R.string.stream_write_failed));
        assertNotNull(activity.findViewById(R.id.server_name));
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.getRecordingState());
    }
}
