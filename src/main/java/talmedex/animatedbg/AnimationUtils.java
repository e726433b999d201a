package talmedex.animatedbg;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * View animations shared by the splash fragments and the capture screen: fades of the alpha, a
 * repeating blink and a zoom. Only the alpha or scale changes; the visibility is left as it is.
 */
public class AnimationUtils {

    private static final long FADE_DURATION = 300;
    private static final long BLINK_DURATION = 500;
    private static final long ZOOM_DURATION = 300;

    /**
     * Duration and start delay of an animation; a Time built without a duration leaves each
     * animation its own default one.
     */
    public static class Time {
        private static final long DEFAULT = -1;

        final long duration;
        final long startDelay;

        private Time(long duration, long startDelay) {
            this.duration = duration;
            this.startDelay = startDelay;
        }

        public static Time forDuration(long duration) {
            return new Time(duration, 0);
        }

        public static Time forStartDelay(long startDelay) {
            return new Time(DEFAULT, startDelay);
        }

        public static Time forDurationAndStartDelay(long duration, long startDelay) {
            return new Time(duration, startDelay);
        }

        long durationOr(long defaultDuration) {
            return duration == DEFAULT ? defaultDuration : duration;
        }
    }

    /**
     * Blinks the view (alpha 1 to 0 and back) until the returned animator is cancelled.
     */
    public static ObjectAnimator blink(View view) {
        return blink(view, Time.forStartDelay(0));
    }

    public static ObjectAnimator blink(View view, Time time) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        anim.setDuration(time.durationOr(BLINK_DURATION));
        anim.setStartDelay(time.startDelay);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.start();
        return anim;
    }

    /**
     * Fades the view in from its current alpha to 1.
     */
    public static void show(View view) {
        show(view, Time.forStartDelay(0));
    }

    public static void show(View view, Time time) {
        show(view, time, null);
    }

    public static void show(View view, Time time, Animator.AnimatorListener listener) {
        fade(view, 1f, time, listener);
    }

    /**
     * Fades the view out from its current alpha to 0.
     */
    public static void hide(View view) {
        hide(view, Time.forStartDelay(0));
    }

    public static void hide(View view, Time time) {
        fade(view, 0f, time, null);
    }

    /**
     * Scales the view on both axes to the given scale.
     */
    public static void zoom(View view, float scale, Time time) {
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", scale),
                PropertyValuesHolder.ofFloat("scaleY", scale));
        anim.setDuration(time.durationOr(ZOOM_DURATION));
        anim.setStartDelay(time.startDelay);
        anim.start();
    }

    private static void fade(View view, float alpha, Time time, Animator.AnimatorListener listener) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", alpha);
        anim.setDuration(time.durationOr(FADE_DURATION));
        anim.setStartDelay(time.startDelay);
        if (listener != null) {
            anim.addListener(listener);
        }
        anim.start();
    }
}
