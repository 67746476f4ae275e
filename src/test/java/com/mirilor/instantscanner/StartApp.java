/*
 * main runs the nested Launch test through JUnitCore, so RobolectricTestRunner sets up the Android
 * environment. It prints any failure traces and exits with 0 on success and 1 on failure. Launch
 * finds the launcher activity class through the package manager's launch intent, builds it, and
 * runs the main looper for two seconds. It then prints the visible view tree and draws the decor
 * view into a PNG.
 */
package com.mirilor.instantscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command: boots Robolectric, launches the manifest's LAUNCHER activity as a
 * phone would, prints its view tree and writes a screenshot to the file named by -Dscreenshot.
 */
public class StartApp {

    public static void main(String[] args) {
        // Running through JUnitCore lets the @RunWith runner build the environment that a plain
        // main could not.
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code lets a script tell a failed launch from a successful one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {

        @Test
        public void launch() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            // If the manifest declares no LAUNCHER activity, the intent is null and the run fails
            // here.
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
            // idleFor moves the main looper's clock forward two seconds, running work posted with
            // delays up to that point.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            View root = activity.getWindow().getDecorView();
            System.out.println("Started " + launcher.getName());
            print(root, "");
            // The bitmap takes the decor view's laid-out size. A zero width or height would make
            // createBitmap throw.
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            // Without -Dscreenshot, the file is screenshot.png in the working directory.
            String file = System.getProperty("screenshot", "screenshot.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        }

        private static void print(View view, String indent) {
            // A view that is not VISIBLE is skipped together with its whole subtree.
            if (view.getVisibility() != View.VISIBLE) return;
            // A view with no id (NO_ID is −1) prints no name.
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            // Each line is the indent, the class's simple name, then "#" with the id's entry name
            // if there is one, then the quoted text for TextViews.
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                    + (view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : ""));
            if (view instanceof ViewGroup) {
                // Children are printed two spaces deeper than their parent.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
