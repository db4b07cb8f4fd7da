/*
 * Robolectric tests for the screens that fetch from the server at serverURL and marketServerURL.
 * Before each test a JDK HttpServer on a free loopback port serves files from stubs/server,
 * records every requested path in asked, and has its address written to both preference files.
 * After each test the server stops and Glide is torn down. Background loads are waited for with
 * await(), which also runs the main looper. The market tests read the page's callAndroid arguments
 * over HTTP and pass them to the "android2" bridge by reflection, because the WebView runs no
 * script.
 */
package com.selronor.lexi_bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The screens that use the maker's web server, against its stand-in (stubs/server) on a free local port. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /** Where the market pages' download paths point (a run serves stubs/server on port 8000). */
    private static final String ACTIONS = "http://127.0.0.1:8000/l/action/";

    private HttpServer server;
    /**
     * The server's handler thread appends paths while the test thread reads them, so a
     * copy-on-write list keeps both sides consistent.
     */
    private final List<String> asked = new CopyOnWriteArrayList<String>();
    private SharedPreferences help;
    private SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each request is recorded first, so asked also lists paths that end in 404.
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            // The request path is resolved under stubs/server, relative to the working directory
            // of the test run.
            File file = new File("stubs/server", exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing the exchange ends the response, so the client's read can finish.
            exchange.close();
        });
        server.start();
        // Built from the port actually bound, and written into both preference files so every
        // screen under test asks this server.
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        Context app = RuntimeEnvironment.getApplication();
        help = app.getSharedPreferences("help", Context.MODE_PRIVATE);
        help.edit().putString("serverURL", url).commit();
        prefs = app.getSharedPreferences(SUtil.PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString("serverURL", url).putString("marketServerURL", url).commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The Glide singleton is released, so the next test loads images afresh and its asked list
        // records every fetch.
        Glide.tearDown();
    }

    /** Waits up to 5 s for a background thread, running the main looper's posts meanwhile. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms give the 5 s limit. Idling in each round delivers results that the
        // background thread posts to the main thread.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the condition is still false after the last round, the test fails here.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void helpKeepsVersionOneThenTurnsPopupOff() throws Exception {
        // On the first run, help version 1 is stored and popup stays on.
        Robolectric.buildActivity(HelpActivity.class).setup();
        await(() -> help.getInt("version", 0) == 1);
        assertTrue(help.getBoolean("popup", true));

        // The second run turns popup off and stores version 0. The asked list shows each run
        // fetched a different help page, help1 then help2.
        Robolectric.buildActivity(HelpActivity.class).setup();
        await(() -> !help.getBoolean("popup", true));
        assertEquals(0, help.getInt("version", -1));
        assertEquals(Arrays.asList("/l/help1.php", "/l/help2.php"), asked);
    }

    @Test
    public void finishTapShowsServerFrame() throws Exception {
        FinishActivity finish = Robolectric.buildActivity(FinishActivity.class).setup().get();
        ImageView intro = finish.findViewById(R.id.intro);
        // The intro GIF arrives from the server, video4_en.gif by the asked list below.
        await(() -> intro.getDrawable() instanceof GifDrawable);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) replaces the GIF at once. The next one, video2_en.gif,
        // is then loaded from the server.
        intro.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(intro.getDrawable() instanceof GifDrawable);
        await(() -> intro.getDrawable() instanceof GifDrawable);
        assertEquals(Arrays.asList("/l/ani/video4_en.gif", "/l/ani/video2_en.gif"), asked);
    }

    @Test
    public void finishTimerEndsWithTheScreen() {
        ActivityController<FinishActivity> finish = Robolectric.buildActivity(FinishActivity.class).setup();
        // forceExit finishes the activity. The pause, stop and destroy calls then complete its
        // lifecycle.
        finish.get().sendBroadcast(new Intent("com.selronor.lexi_bike.action.forceExit"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(finish.get().isFinishing());
        finish.pause().stop().destroy();
        // Twelve seconds of idling would run any delayed task left over. Duration.ZERO means
        // nothing is scheduled, so no timer outlives the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** The arguments of the shown market page's button call. */
    private Object[] pageCall(WebView web) throws Exception {
        String page;
        // Fetches the page again over HTTP, because Robolectric's WebView only records the URL it
        // was given.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The greedy group takes everything between the first "callAndroid('" and the last "')" on
        // that line.
        Matcher call = Pattern.compile("android2\\.callAndroid\\('(.*)'\\)").matcher(page);
        assertTrue(call.find());
        // Splitting on "', '" yields each argument without its quotes. callAndroid needs nine of
        // them.
        return call.group(1).split("', '");
    }

    /** Does what the shown market page's button does (Robolectric's WebView runs no JavaScript), then presses the dialog's first button. */
    private void pressPageButton(MarketActivity market) throws Exception {
        WebView web = market.findViewById(R.id.webViewMarket);
        callBridge(web, pageCall(web));
        // yesBtn on the dialog the call opened confirms the offer.
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn).performClick();
    }

    private void callBridge(WebView web, Object[] args) throws Exception {
        // Nine String parameters, so getMethod finds only the callAndroid that takes nine strings.
        Class<?>[] types = new Class<?>[9];
        Arrays.fill(types, String.class);
        Object bridge = shadowOf(web).getJavascriptInterface("android2");
        Method callAndroid = bridge.getClass().getMethod("callAndroid", types);
        // setAccessible lets the call through even if the bridge's class is not public.
        callAndroid.setAccessible(true);
        callAndroid.invoke(bridge, args);
        // Idling shows any dialog the bridge posted before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void marketOkStoresOfferedAction() throws Exception {
        MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
        // Taken before the button press so it is no later than the time the action is stored.
        long before = System.currentTimeMillis();
        pressPageButton(market);

        // The offer from the first market page is saved into slot 0 under these keys.
        assertTrue(prefs.getBoolean("readyMarketAction0", false));
        assertEquals("Quiet ride", prefs.getString("nameMarketAction0", null));
        assertEquals(ACTIONS + "quiet1.txt", prefs.getString("download1MarketAction0", null));
        assertEquals(ACTIONS + "quiet2.txt", prefs.getString("download2MarketAction0", null));
        assertEquals(ACTIONS + "quiet3.txt", prefs.getString("download3MarketAction0", null));
        assertEquals("free", prefs.getString("skuIDMarketAction0", null));
        // The free period ends three days after the action is taken. Subtracting three days must
        // land between before and now.
        long end = prefs.getLong("finishFreeMarketAction0Time", 0) - TimeUnit.DAYS.toMillis(3);
        assertTrue(end >= before && end <= System.currentTimeMillis());
        // Once the action is stored, its switch becomes usable.
        assertTrue(market.findViewById(R.id.switchMarketItem1).isEnabled());
    }

    @Test
    public void marketCallFromAnotherPageIsIgnored() throws Exception {
        MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
        WebView web = market.findViewById(R.id.webViewMarket);
        Object[] args = pageCall(web);
        web.loadUrl("http://127.0.0.1:1/l/market1.php"); // not the market server (Robolectric's WebView fetches nothing)
        // The same arguments that open a dialog in marketOkStoresOfferedAction open none here,
        // because the shown page's address is not the market server.
        callBridge(web, args);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void marketNumberFieldsSaveOneDigit() {
        MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
        ((EditText) market.findViewById(R.id.editTextUserNumber)).setText("5");
        ((EditText) market.findViewById(R.id.editTextUserNumber2)).setText("7");
        // Each one-digit field is stored as an int as soon as its text is set.
        assertEquals(5, prefs.getInt("userNumber", -1));
        assertEquals(7, prefs.getInt("userNumber2", -1));
    }

    @Test
    public void paidActionPastFreePeriodAsksToBuy() throws Exception {
        // A free period of 0 days makes the action due for purchase from the moment it is taken.
        prefs.edit().putInt("freeDaysMarketAction1", 0).commit();
        // The service is created for this test only. The finally block destroys it even if an
        // assertion fails.
        ServiceController<SService> service = Robolectric.buildService(SService.class).create();
        try {
            MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
            // Rank 2 shows the page offering the paid item nightride01, which is saved into slot
            // 1.
            market.findViewById(R.id.radioButtonRank2).performClick();
            pressPageButton(market);
            assertEquals("nightride01", prefs.getString("skuIDMarketAction1", null));
            Thread.sleep(5); // the free period of 0 days is over

            Switch action = market.findViewById(R.id.switchMarketItem2);
            action.performClick(); // not used since it was taken: kept
            assertTrue(action.isChecked() && prefs.getBoolean("applyMarketAction1", false));
            action.performClick();
            action.performClick(); // used after the free period: refused
            // 500 ms covers the delayed start of the purchase screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

            Intent buy = shadowOf(market).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), buy.getComponent().getClassName());
            assertEquals("purchase", buy.getStringExtra("type"));
            assertEquals("nightride01", buy.getStringExtra("itemName"));
            // After the refusal, the switch is off and applyMarketAction1 is false.
            assertFalse(action.isChecked());
            assertFalse(prefs.getBoolean("applyMarketAction1", false));
        } finally {
            service.destroy();
        }
    }
}
