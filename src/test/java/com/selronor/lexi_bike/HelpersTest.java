/*
 * Robolectric tests for background helpers: SUtil's weather score and window sizes, GpsToAddress
 * lookups and SoundMeter's recorder handling. The network tests point the helpers at a loopback
 * HttpServer whose reply body is read from a field at request time, so one server can answer
 * differently across calls. tearDown stops the server and calls GpsToAddress.ClearAddress after
 * every test. A custom MediaRecorder shadow simulates a busy microphone.
 */
package com.selronor.lexi_bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/** The background helpers: SUtil's weather and window positions, GpsToAddress, SoundMeter. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(SUtil.PREFS_NAME, Context.MODE_PRIVATE);
    private HttpServer server;
    /**
     * Read on each request rather than captured once, so a test may change it between calls to the
     * same server.
     */
    private String reply;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        // Runs after every test, whether or not that test used GpsToAddress.
        GpsToAddress.ClearAddress();
    }

    /** A local server that answers every request with the current reply; gives its address. */
    private String serve() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default. The
        // returned base URL includes that port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = reply.getBytes("UTF-8");
            // The length header is the exact UTF-8 byte count of the body that follows.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void weatherTakesWholeNumbers() throws Exception {
        reply = "{\"rain\":{\"1h\":1},\"wind\":{\"speed\":3},\"clouds\":{\"all\":20}}";
        // The reply gives whole-number rain (1), wind (3) and clouds (20), and GetWeatherInfo must
        // return 100 for it.
        assertEquals(100, SUtil.GetWeatherInfo(serve() + "/w", "token", null, 0, 0, prefs));
    }

    @Test
    public void cameraWindowKeepsWidthAndHeight() {
        SUtil.MultiWindowPosInit(app, prefs, true);
        // With the camera flag true, the camera window takes the full screen width and half the
        // screen height, with integer division.
        assertEquals(SUtil.GetScreenWidth(app), prefs.getInt("wCameraWindow", -1));
        assertEquals(SUtil.GetScreenHeight(app) / 2, prefs.getInt("hCameraWindow", -1));
    }

    @Test
    public void addressWithoutNameIsAskedAgain() throws Exception {
        // geoURL ends in "lat=", so the helper builds its request on that prefix. A "{}" reply
        // with no display_name yields null, and a later lookup that gets a name returns it, so the
        // empty answer does not stop the next request.
        prefs.edit().putString("geoURL", serve() + "/r?lat=").commit();
        reply = "{}";
        assertNull(new GpsToAddress(37.5, 127.0, Locale.ENGLISH, app).getAddress());
        reply = "{\"display_name\":\"Main St\"}";
        assertEquals("Main St", new GpsToAddress(37.5, 127.0, Locale.ENGLISH, app).getAddress());
    }

    /** A microphone that is busy while {@link #busy} is set. */
    @Implements(MediaRecorder.class)
    public static class BusyMic extends ShadowMediaRecorder {
        /**
         * Static because Robolectric creates shadow instances itself, so the test can only reach
         * the flag through the class.
         */
        static boolean busy;

        @Implementation
        protected void prepare() {
            // Throws before super.prepare, so a busy call leaves the recorder unprepared.
            if (busy) throw new IllegalStateException("busy");
            super.prepare();
        }
    }

    @Test
    @Config(shadows = BusyMic.class)
    public void soundMeterRetriesAndReleasesRecorder() {
        // The first start while busy must leave isStart false. The second start must succeed, and
        // stop must release the recorder held in the private mediaRecorder field.
        SoundMeter meter = new SoundMeter();
        BusyMic.busy = true;
        meter.start();
        assertFalse(meter.isStart());
        BusyMic.busy = false;
        meter.start();
        assertTrue(meter.isStart());
        MediaRecorder recorder = ReflectionHelpers.getField(meter, "mediaRecorder");
        meter.stop();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }
}
