/*
 * Walks the app's start-up path: it builds the first screen, grants every permission each screen
 * requests, and builds whichever activity of this app the current one starts, until MainActivity
 * is reached. HelpActivity is left by tapping Close when it starts nothing itself. show() prints
 * and saves every screen in visit order, and the run ends by creating SService from the intent the
 * app queued and delivering one start command.
 */
package com.selronor.lexi_bike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as the launcher does, taps Allow on each permission request, follows each screen
 * it opens up to MainActivity and starts SService. Each screen's visible texts are printed and a
 * PNG of it is saved under target/screens. The system property "server" points the server
 * settings at the stand-in server (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Numbers the PNGs in visit order, so repeat visits to one screen get separate files.
     */
    private int screens = 0;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String server = System.getProperty("server");
        if (server != null && !server.isEmpty()) {
            // commit() writes at once, so the first screen built below already reads these URLs.
            app.getSharedPreferences("help", Context.MODE_PRIVATE).edit().putString("serverURL", server).commit();
            app.getSharedPreferences(SUtil.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString("serverURL", server).putString("marketServerURL", server).commit();
        }

        Activity screen = Robolectric.buildActivity(IntroActivity.class).setup().get();
        show(screen);
        ShadowActivity.PermissionsRequest answered = null;
        // Each pass either answers a new permission request or moves on one screen; a pass that
        // can do neither throws instead of looping forever.
        while (!(screen instanceof MainActivity)) {
            ShadowActivity shadow = shadowOf(screen);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            // Compared by identity: the shadow keeps returning the last request, so one already
            // answered is not answered again.
            if (request != null && request != answered) {
                answered = request;
                System.out.println("Allow: " + Arrays.toString(request.requestedPermissions));
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                // Granting in the shadow app first makes later permission checks pass; the loop
                // then continues because the result may lead to another request or a new screen.
                screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                continue;
            }
            // One second of looper time lets delayed work run before the started intents are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = nextScreen(shadow);
            if (next == null && screen instanceof HelpActivity) {
                System.out.println("Tap: Close");
                screen.findViewById(R.id.buttonClose).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                next = nextScreen(shadow);
            }
            if (next == null) throw new AssertionError("The start stopped at " + screen.getClass().getSimpleName());
            // Built from its own intent, so the extras it was started with reach the next screen.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            show(screen);
        }

        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SService.class, service).create().startCommand(0, 1);
        System.out.println("Service started: " + service.getComponent().getShortClassName());
    }

    /** The next screen of this app that was started, past the permission requests. */
    private static Intent nextScreen(ShadowActivity shadow) {
        // Intents without a component are taken off the queue and skipped; null means the queue
        // ran empty.
        for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null) return started;
        }
        return null;
    }

    private void show(Activity screen) throws Exception {
        // Runs pending main-thread work so layout is done and the view has its size before it is
        // read and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        String name = screen.getClass().getSimpleName();
        System.out.println("== " + name);
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // NATIVE graphics mode makes this draw real pixels into a bitmap of the decor view's size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, (++screens) + "_" + name + ".png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("   saved " + png);
    }

    private void printTexts(View view) {
        // isShown is false if this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole; buttons, being TextViews, are printed too.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
