/*
 * Launches the activity named by the "home" system property as a launcher intent, then answers
 * each activity-for-result request it makes by granting what was asked and returning RESULT_OK.
 * After a settle, it creates and starts each service the application asked to start. After another
 * settle, it prints every text under the window's decor view and saves that view, drawn into a
 * bitmap, as a PNG under target. Requests are answered before the started-service queue is read,
 * so services started in response to a grant are included.
 */
package com.gartevo.player3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): launches one home screen in its host against the YouTube stand-in,
 * grants storage and the overlay permission as the user would, runs the services it starts, prints the visible texts and saves a screenshot.
 * Run: mvn test -Dtest=StartHome -Dhome=MainActivityFloating (or MainActivityFloatingWebview)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHome {

    @Test
    public void start() throws Exception {
        // The value is both the class-name suffix and the file name:
        // -Dhome=MainActivityFloatingWebview gives com.gartevo.player3.MainActivityFloatingWebview
        // and target/MainActivityFloatingWebview.png.
        String home = System.getProperty("home", "MainActivityFloating");
        Host.youtube();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "com.gartevo.player3." + home);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs the activity through create, start, resume and visible, so requests made
        // while starting are already queued when the loop reads them.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();

        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request;
        // Answering one request may let the activity issue the next, so the loop polls until the
        // queue is empty rather than handling a fixed count.
        while ((request = shadow.getNextStartedActivityForResult()) != null) { // the user allows storage, then the overlay
            System.out.println("asked for: " + request.intent.getAction());
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(request.intent.getAction())) {
                ShadowSettings.setCanDrawOverlays(true);
            } else {
                // Any request that is not the overlay settings screen is treated as a runtime
                // permission request, whose names come in the EXTRA_REQUEST_PERMISSIONS_NAMES
                // array.
                shadowOf(activity.getApplication()).grantPermissions(
                        request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
            }
            shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        }
        Host.settle(8000);
        Intent started; // the services the app started, run as the host would
        while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            // startCommand(0, 1) passes no flags and start id 1, as for a first start.
            Robolectric.buildService(service, started).create().startCommand(0, 1);
            System.out.println("== running: " + service.getSimpleName());
        }
        Host.settle(2000);

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + home + " shows:");
        for (String text : Host.texts(root)) {
            System.out.println("  " + text);
        }
        // The decor view must already be laid out, because createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/" + home + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }
}
