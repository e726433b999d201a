package com.evtelix.mobile.stream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtelix.mobile.stream.ui.SplashActivity;
import com.evtelix.mobile.stream.ui.StreamCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs the app as its users do, here: the server stand-in runs, Robolectric hosts the app on a
 * phone given by PhoneDevice, the launcher opens the capture screen, and each screen's visible
 * texts are printed and its picture is written to target/screens/. Run by the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        try (StandInServer server = new StandInServer("--device", "cam1:secret", "--description", "Front gate")) {
            Application app = RuntimeEnvironment.getApplication();
            PhoneDevice.setUp(app);

            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // The condition never holds, so this only lets 1.5 s of main-thread time pass; its
            // false result is ignored.
            PhoneDevice.runUntil(() -> false, 1500);
            show("splash", splash);
            // A one-slot array lets the lambda below store the intent it finds.
            Intent[] next = new Intent[1];
            PhoneDevice.runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 60000);

            StreamCaptureActivity capture = Robolectric.buildActivity(StreamCaptureActivity.class, next[0]).setup().get();
            // Robolectric never creates a SurfaceView's surface by itself, so the surface
            // callbacks are fired here; the preview awaited next depends on them.
            PhoneDevice.createSurface(capture.getSurfaceView());
            PhoneDevice.runUntil(() -> capture.getEncodeSession() != null && capture.getEncodeSession().isPreviewing(), 30000);
            // No server is set yet, so the settings sheet opens.
            PhoneDevice.runUntil(() -> false, 3000);
            System.out.println("preview running: " + capture.getEncodeSession().isPreviewing()
                    + ", profile " + capture.getEncodeSession().getCurrentProfile().videoSettings.width
                    + "x" + capture.getEncodeSession().getCurrentProfile().videoSettings.height);
            show("capture", capture);
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("screen: " + activity.getClass().getSimpleName() + "\ntexts:" + texts);

        // createBitmap throws on a zero width or height, so the decor view must already have been
        // laid out by setup().
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden or fully transparent view is skipped along with its whole subtree, so the
        // printout lists only texts a user could see.
        if (!view.isShown() || view.getAlpha() == 0f) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
