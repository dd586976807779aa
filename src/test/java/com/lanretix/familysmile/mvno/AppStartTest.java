/*
 * Launches MainActivity through the package manager's launch intent, follows the one activity it
 * starts next, and hands each screen to show(), which prints the visible state and saves a PNG.
 * The only assertions are on the application class and on the next activity being the
 * privacy-policy screen; the printout and images are left for a person to look at.
 */
package com.lanretix.familysmile.mvno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.FilterStubServer;

/**
 * The start: the app as its host starts it. FamilySmile is created from the manifest, MainActivity
 * is launched through the launcher intent and set up; the screen is printed and drawn to
 * target/start-*.png. With no stored key the setup gate's first step is the privacy-policy screen.
 * README: mvn -B test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherStartsTheAppAndTheSetupGate() throws Exception {
        // The shared server is set up before the activity starts, so requests made during startup
        // find it.
        FilterStubServer.shared();
        assertTrue(RuntimeEnvironment.getApplication() instanceof FamilySmile);
        // Taking the launch intent from the package manager checks that the manifest exposes
        // MainActivity as the launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start, resume and visible, so its first
        // navigation has already happened.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        show("main", main);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AppPrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
        Activity policy = Robolectric.buildActivity(AppPrivacyPolicyActivity.class, next).setup().get();
        show("privacy-policy", policy);
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + name + ": " + activity.getClass().getSimpleName()
                + ", title \"" + activity.getTitle() + "\"");
        View url = activity.findViewById(R.id.text_url);
        if (url instanceof TextView) {
            System.out.println("   URL bar: \"" + ((TextView) url).getText() + "\"");
        }
        if (activity instanceof MainActivity) {
            System.out.println("   tabs: " + ((MainActivity) activity).tabs.getCount());
        }
        // The latest dialog may belong to an earlier screen, so it is printed only while it is
        // still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog: \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage());
        }
        // A view that was never laid out has zero size, and a bitmap needs positive sizes, so 480
        // by 800 is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and each run overwrites the file for that
        // screen name.
        File out = new File("target/start-" + name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("   drawn to " + out.getPath());
    }
}
