/*
 * A command-line entry that uses Robolectric as the host for the app. main runs the single test
 * method Host.run through JUnit. That method launches the app with its launcher intent and builds
 * each activity it starts in turn until HomeActivity is in front. It then prints that screen's
 * visible texts and writes a PNG of it. The process exit code reports whether the run succeeded.
 */
package pt.wm.wordgrid.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is this app's host. Starts the app as Android does (the manifest's
 * launcher intent), follows the activities it starts until HomeActivity is in front, then prints
 * that screen's texts and writes a PNG of it (target/home.png, or the path given).
 */
public class Start {

    /**
     * The path is static so that main can set it before JUnit creates Host.
     */
    static String pngPath = "target/home.png";

    public static void main(String[] args) {
        if (args.length > 0) pngPath = args[0];
        // Running only Host.run through JUnit lets RobolectricTestRunner set up the Android
        // environment around it.
        Result result = new JUnitCore().run(Request.method(Host.class, "run"));
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Failures are printed to stderr first; the exit code is 0 only on success.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-hdpi")
    public static class Host {

        @Test
        public void run() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity front = start(intent);
            // Gives up after sixty seconds if HomeActivity never comes to the front.
            long end = System.currentTimeMillis() + 60000;
            while (!front.getClass().getSimpleName().equals("HomeActivity")) {
                if (System.currentTimeMillis() > end) throw new IllegalStateException("no HomeActivity, still on " + front);
                shadowOf(Looper.getMainLooper()).idle();
                // Each started activity is built and becomes the front; earlier ones are left as
                // they are.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null) front = start(next);
                else Thread.sleep(50);
            }
            // One more idle runs the pending layout and posts before the screen is drawn.
            shadowOf(Looper.getMainLooper()).idle();
            View decor = front.getWindow().getDecorView();
            System.out.println("Screen: " + front.getClass().getName());
            printTexts(decor);
            // The bitmap is sized to the decor view; Bitmap.createBitmap throws if either size is
            // zero.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(pngPath)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + pngPath);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private Activity start(Intent intent) throws Exception {
            // A raw Class is needed because the activity class is known only at run time, which is
            // what the warning suppression covers.
            Class cls = Class.forName(intent.getComponent().getClassName());
            return (Activity) Robolectric.buildActivity(cls, intent).setup().get();
        }

        private void printTexts(View view) {
            // A view that is not visible is skipped together with all of its children.
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                System.out.println("  " + ((TextView) view).getText());
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
