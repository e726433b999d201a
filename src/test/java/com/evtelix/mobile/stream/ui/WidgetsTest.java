/*
 * Checks the helpers and widgets that the capture screen builds on. These are the timer text and
 * progress math in Utilities, the sizes AspectFrameLayout measures for both scale types, and the
 * record ProgressButton with its SimpleProgress arc. Drawn arcs are read back from Robolectric's
 * canvas history. Animations are advanced by moving the main looper's clock forward.
 */
package com.evtelix.mobile.stream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.evtelix.mobile.stream.R;
import com.evtelix.mobile.stream.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;

/** Utilities, AspectFrameLayout, and ProgressButton with its SimpleProgress as the capture screen uses them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void utilitiesGiveTimerTextAndProgress() {
        // 125000 ms is 2 min 5 s, shown "02:05"; 3723000 ms is 1 h 2 min 3 s, shown "1:02:03" with
        // the hour unpadded.
        assertEquals("02:05", Utilities.milliSecondsToTimer(125000));
        assertEquals("1:02:03", Utilities.milliSecondsToTimer(3723000));
        // 30000 of 120000 ms is 25 percent.
        assertEquals(25, Utilities.getProgressPercentage(30000, 120000));
        // Half of 125500 ms would be 62750, but the result is 62000, whole seconds only.
        assertEquals(62000, Utilities.progressToTimer(50, 125500));
        // a total under one second, and an unknown (zero) total
        assertEquals(50, Utilities.getProgressPercentage(400, 800));
        // A zero total gives 0 instead of failing.
        assertEquals(0, Utilities.getProgressPercentage(5000, 0));
    }

    /**
     * EXACTLY specs force the given size, so the measured size shows what the layout chose.
     */
    private static int[] measure(AspectFrameLayout layout, AspectFrameLayout.ScaleType type, int width, int height) {
        layout.setScaleType(type);
        layout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return new int[]{layout.getMeasuredWidth(), layout.getMeasuredHeight()};
    }

    @Test
    public void aspectLayoutKeepsTheVideoRatioInBothScaleTypes() {
        AspectFrameLayout layout = new AspectFrameLayout(RuntimeEnvironment.getApplication());
        layout.setVideoResolution(1280, 720);
        // a 16:9 video fits inside the view, or covers it and is cropped
        assertEquals("888x500", toText(measure(layout, AspectFrameLayout.ScaleType.FIT_CENTER, 1000, 500)));
        assertEquals("1000x562", toText(measure(layout, AspectFrameLayout.ScaleType.FIT_CENTER, 1000, 800)));
        // Crop covers the view: in 1000x500 the width leads (1000x562); in 1000x800 the height
        // leads, 800*16/9 = 1422.2 gives 1422.
        assertEquals("1000x562", toText(measure(layout, AspectFrameLayout.ScaleType.CENTER_CROP, 1000, 500)));
        assertEquals("1422x800", toText(measure(layout, AspectFrameLayout.ScaleType.CENTER_CROP, 1000, 800)));
        // a ratio set alone, with no video resolution
        AspectFrameLayout ratioOnly = new AspectFrameLayout(RuntimeEnvironment.getApplication());
        ratioOnly.setAspectRatio(2.0);
        // With ratio 2.0 in a 1000x800 view the width leads, giving 1000x500.
        assertEquals("1000x500", toText(measure(ratioOnly, AspectFrameLayout.ScaleType.FIT_CENTER, 1000, 800)));
    }

    private static String toText(int[] size) {
        return size[0] + "x" + size[1];
    }

    private static ShadowCanvas.ArcPaintHistoryEvent drawnArc(View view) {
        // Draws the view into a 72x72 bitmap and returns the last arc recorded on that canvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        return shadow.getDrawnArc(shadow.getArcPaintHistoryCount() - 1);
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward and runs what is due, which is how animations
        // advance here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void recordButtonSpinsShowsProgressAndFades() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setContentView(R.layout.activity_capture);
        ProgressButton button = activity.findViewById(R.id.init_stream_button);
        View icon = button.getChildAt(0);
        SimpleProgress progress = button.getProgress();

        // With false the icon is hidden at once, with no animation.
        button.hideRecordSign(false);
        assertEquals(View.GONE, icon.getVisibility());

        button.startIndeterminate();
        assertTrue(progress.isRunningIndeterminate());
        idle(0);
        ShadowCanvas.ArcPaintHistoryEvent spinning = drawnArc(progress);
        // The spinning arc is a fixed 50-degree segment.
        assertEquals(50f, spinning.sweepAngle, 0f);
        idle(500);
        // After 500 ms the segment's start angle has moved, so it turns.
        assertNotEquals(spinning.startAngle, drawnArc(progress).startAngle, 0f);
        button.stopIndeterminate();
        assertFalse(progress.isRunningIndeterminate());

        button.setProgress(25);
        ShadowCanvas.ArcPaintHistoryEvent arc = drawnArc(progress);
        // 25 percent gives a 90-degree sweep (a quarter of 360) starting at 270 degrees, the top
        // of the circle, in white.
        assertEquals(270f, arc.startAngle, 0f);
        assertEquals(90f, arc.sweepAngle, 0f);
        assertEquals(Color.WHITE, arc.paint.getColor());

        button.showRecordSign(true);
        // The animated show needs the clock moved on before the icon is fully visible at alpha 1.
        idle(1000);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(1f, icon.getAlpha(), 0f);
        ProgressButton.hideAnimated(button);
        idle(1000);
        assertEquals(View.GONE, button.getVisibility());
        // a touch brings the hidden button back
        button.didPerformTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle(1000);
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void screenButtonWithoutAnIconStillToggles() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setContentView(R.layout.activity_capture);
        View flash = activity.findViewById(R.id.flash_switch_button);
        ((ImageView) flash.findViewById(R.id.icon)).setImageDrawable(null);
        ScreenButtonWrapper wrapper = new ScreenButtonWrapper(flash);
        wrapper.performClick();
        assertTrue(wrapper.isChecked());
    }
}
