/*
 * Runs a splash screen in which a wide background image and its blurred copy scroll left together.
 * Past the halfway point the blur fades back in and the logos and titles are shown in a staggered
 * sequence. onStart scrolls the container to its right end and builds a small blurred copy of the
 * "background" image. It shows that copy at once, fades it out, zooms the container from 1.6 to
 * 1.0 and starts one per-frame scroller per layer. Both scrollers report a completion percent to
 * one shared listener, so flags make its halfway and end actions run once. The host activity is
 * told at 100 percent, or at once under instrumentation, and onStop cancels the scrollers.
 */
package talmedex.animatedbg;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.evtelix.mobile.log.Log;
import com.evtelix.mobile.stream.R;
import com.evtelix.mobile.stream.ui.CapturableActivity;

import java.util.ArrayList;
import java.util.List;

public class SplashFragment extends Fragment {
  private static final String TAG = SplashFragment.class.getSimpleName();
  private FrameLayout mScrollView;
  private View mRootView;
  private HorizontalParallax mParallax;
  // Kept by the fragment, so a start after the end does not tell the activity a second time.
  private boolean totalCalled;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Because no parent is passed, the root's own layout_ attributes are not applied; the
    // container attaches the returned view itself.
    View view = inflater.inflate(R.layout.activity_animated_bg, null);

    mScrollView = view.findViewById(R.id.scroll_view);

    final TextView logoView = view.findViewById(R.id.logo_text_2);
    final String toSet = getString(R.string.camera_pro_title);
    final Spannable spannableText = new SpannableString(toSet);
    // The title must have at least seven characters, or setSpan throws; everything from index 7 to
    // the end is red, and with EXCLUSIVE_INCLUSIVE, text added at the end would be red too.
    spannableText.setSpan(new ForegroundColorSpan(Color.RED), 7, toSet.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    logoView.setText(spannableText);

    mRootView = view;
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Start scrolled to the right end of the content
    mScrollView.post(new Runnable() {
      @Override
      public void run() {
        mScrollView.scrollTo(mScrollView.getChildAt(0).getWidth(), 0);
      }
    });
    AnimationUtils.blink(mRootView.findViewById(R.id.rec_led_view));

    if (CapturableActivity.isInstrumentTest) {
      // The cast is unchecked here, so the activity must implement SplashFragmentListener under
      // instrumentation or a ClassCastException follows.
      SplashFragmentListener listener = (SplashFragmentListener) getActivity();
      listener.onAnimationIsAboutToFinish();
    } else {
      final ImageView logoAnimView = mRootView.findViewById(R.id.logo_view_1);
      logoAnimView.setBackgroundResource(R.drawable.animated_logo);
      final AnimationDrawable animatedLogoBg =
          (AnimationDrawable) logoAnimView.getBackground();

      final HorizontalParallax parallax = new HorizontalParallax(mScrollView);
      mParallax = parallax;
      // Both layer scrollers call this one listener, so each percent can arrive twice per frame;
      // the flags keep each action to a single run.
      parallax.setListener(new HorizontalParallax.HorizontalParallaxListener() {
        // Per listener, so a new onStart gets a fresh halfway trigger while totalCalled carries
        // over.
        private boolean partialCalled;

        @Override
        public void completition(int pct) {
          if (!totalCalled && pct >= 100) {
            totalCalled = true; // just to ensure a single-listener execution
            // Unlike the test branch, a host that does not implement the interface is skipped
            // instead of failing.
            SplashFragmentListener listener = getActivity() instanceof SplashFragmentListener ?
                (SplashFragmentListener) getActivity() : null;
            if (listener != null) {
              listener.onAnimationIsAboutToFinish();
            }
          }

          // Halfway through the scroll the blur is faded in over 4000 ms after a 100 ms delay, the
          // logo frame animation starts and the logos and texts are staggered from 70 to 1510 ms.
          if (!partialCalled && pct >= 50) {
            partialCalled = true;
            parallax.animateBlur("background", "blurBackground", new HorizontalParallax.Time(4000, 100),
                new AnimatorListenerAdapter() {
                  @Override
                  public void onAnimationEnd(Animator animation) {
                  }
                });
            animatedLogoBg.start();
            AnimationUtils.hide(mRootView.findViewById(R.id.rec_frame), AnimationUtils.Time.forStartDelay(100));
            AnimationUtils.show(mRootView.findViewById(R.id.logo_view_1), AnimationUtils.Time.forDurationAndStartDelay(2000, 70));
            AnimationUtils.show(mRootView.findViewById(R.id.logo_view_2), AnimationUtils.Time.forDurationAndStartDelay(2000, 100));
            AnimationUtils.hide(mRootView.findViewById(R.id.logo_view_1), AnimationUtils.Time.forDurationAndStartDelay(2000, 500));
            AnimationUtils.show(mRootView.findViewById(R.id.logo_text_1), AnimationUtils.Time.forDurationAndStartDelay(2000, 1005));

            AnimationUtils.show(mRootView.findViewById(R.id.logo_text_2), AnimationUtils.Time.forDurationAndStartDelay(2000, 1510),
                new AnimatorListenerAdapter() {
                  @Override
                  public void onAnimationEnd(Animator animation) {
                  }
                });
          }
        }
      });

      // Duration 1 ms and no delay, so the blurred layer reaches full opacity almost at once.
      HorizontalParallax.Time time = new HorizontalParallax.Time(1, 0);
      // Must precede animateBlur, which shows the bitmap this stores; the blur works on a copy
      // scaled to 10 percent, so a 2000 by 1000 image is blurred at 200 by 100.
      parallax.addBlur("background", "blurBackground", 10f, 0.10f);
      parallax.animateBlur("background", "blurBackground", time, null);

      // Fades the blurred layer out from 700 to 1400 ms, ending just before the scrollers start
      // after their 1500 ms delay.
      ObjectAnimator blurHider = ObjectAnimator.ofFloat(
          mScrollView.findViewWithTag("blurBackground"), "alpha", 0f);
      blurHider.setDuration(700);
      blurHider.setStartDelay(700);
      blurHider.start();

      // Set before the zoom so the screen starts magnified and settles to normal size over 2000
      // ms.
      mScrollView.setScaleX(1.6f);
      mScrollView.setScaleY(1.6f);
      AnimationUtils.zoom(mScrollView, 1.0f, AnimationUtils.Time.forDuration(2000));
      // Both layers use the same direction and velocity, so the blur stays aligned with the image
      // beneath it.
      animate("background", parallax, HorizontalParallax.Velocity.MEDIUM);
      animate("blurBackground", parallax, HorizontalParallax.Velocity.MEDIUM);
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    // The scroll and its posted steps end here; onStart builds them again.
    if (mParallax != null) {
      for (TimeAnimator animator : mParallax.animators) {
        animator.cancel();
      }
      mParallax.handler.removeCallbacksAndMessages(null);
    }
  }

  private void animate(String tag, HorizontalParallax parallax, HorizontalParallax.Velocity velocity) {
    // addAnimation reads only the 1500 ms start delay; the scroller runs until no pixels remain or
    // it is cancelled.
    HorizontalParallax.Time time = new HorizontalParallax.Time(25000, 1500);
    parallax.addAnimation(tag, HorizontalParallax.Direction.LEFT, velocity, time);
  }

  public static class HorizontalParallax {
    /**
     * The no-argument Handler binds to the looper of the thread that builds the parallax, which is
     * the main thread when onStart creates it; tick work and the blur bitmap are applied through
     * it.
     */
    Handler handler = new Handler();
    /**
     * Kept so onStop can cancel every scroller this parallax started.
     */
    private final List<TimeAnimator> animators = new ArrayList<>();
    private HorizontalParallaxListener mListener;
    private FrameLayout mParentScroll;
    /**
     * Written by addBlur and read later when animateBlur's start callback applies it, so addBlur
     * must run first.
     */
    private Bitmap blurBmp;

    public HorizontalParallax(FrameLayout parentScroll) {
      this.mParentScroll = parentScroll;
    }

    public void setListener(HorizontalParallaxListener listener) {
      this.mListener = listener;
    }

    /**
     * Throws an unchecked exception when no child carries the tag.
     */
    public void addAnimation(String tag, Direction direction, Velocity velocity, Time time) {
      View childToMove = mParentScroll.findViewWithTag(tag);
      if (childToMove == null) {
        throw new RuntimeException("View with tag not found");
      }

      addAnimation(childToMove, direction, velocity, time);
    }

    public void addAnimation(final View child, final Direction direction,
                             final Velocity velocity, final Time time) {
      final TimeAnimator animator = new TimeAnimator();
      animators.add(animator);
      animator.setTimeListener(new TimeAnimator.TimeListener() {
        // updateTime and slowDown live on the listener, so they persist across ticks of this one
        // scroller; a step is taken only when totalTime has moved past the last step's time by
        // more than slowDown.
        long updateTime;
        float slowDown;

        @Override
        public void onTimeUpdate(final TimeAnimator animation,
                                 final long totalTime, final long deltaTime) {

          handler.post(new Runnable() {
            int lastPctExecValue = -1;

            @Override
            public void run() {
              if (totalTime - updateTime > slowDown) {
                // For LEFT and MEDIUM the step is -2 scaled by density and rounded; at density 2.0
                // that is -4 pixels per frame, as RIGHT gives 4.
                int scrollDist = dipToPixels(mParentScroll.getContext(), (direction.getIndex() * velocity.getIncrement()));
                // At very low density the scaled step rounds to zero, for example -2 at density
                // 0.2 is -0.4, so one pixel in the chosen direction is used to keep moving.
                if (scrollDist == 0) {
                  scrollDist = direction.getIndex() * 1;
                }
                child.scrollBy(scrollDist, 0);
                updateTime = totalTime;
              }
              // Example: a 3000-pixel child scrolled by -400 in a 1080-pixel parent leaves 3000 -
              // 400 - 1080 = 1520 pixels.
              int remainingPixels = child.getWidth() - Math.abs(child.getScrollX()) - mParentScroll.getWidth();
              // The division is on ints; with 1520 remaining and a parent scrollX of 3000, 152000
              // / 3001 is 50, so the percent is 50. The +1 avoids dividing by zero when the parent
              // is not scrolled. The value is not clamped and can fall below 0 or pass 100.
              float pctExec = (100 - (remainingPixels * 100 / (mParentScroll.getScrollX() + 1)));

              if (mListener != null && lastPctExecValue != pctExec) {
                lastPctExecValue = Math.round(pctExec);
                mListener.completition(lastPctExecValue);
              }
              Log.d(TAG, "Value: " + remainingPixels + " pctExec(" + pctExec + ")");

              // Zero or negative means the right edge has arrived, which is also where the percent
              // reaches 100 or more.
              if (remainingPixels <= 0) {
                Log.d(TAG, "Animation DONE!");
                animator.cancel();
              }
            }
          });
        }
      });
      animator.setStartDelay(time.startTime);
      animator.setInterpolator(new LinearOutSlowInInterpolator());
      animator.start();
    }

    public void addBlur(String originTag, String destTag, float blurRadius, float scaleRatio) {
      View childToBlur = mParentScroll.findViewWithTag(originTag);
      if (childToBlur == null) {
        throw new RuntimeException("View with tag not found");
      }

      // The ImageView's drawable must be a BitmapDrawable or the cast in blur fails.
      blurBmp = blur(mParentScroll.getContext(), (ImageView) childToBlur, blurRadius, scaleRatio);
    }

    public void animateBlur(String originTag, String destTag, final Time time,
                            final Animator.AnimatorListener listener) {
      // Both tags must resolve to ImageViews; the fade runs from the target's current alpha up to
      // 1.
      final ImageView fromTagView = (ImageView) mParentScroll.findViewWithTag(originTag);
      if (fromTagView == null) {
        throw new RuntimeException("View with tag not found");
      }

      final ImageView toTagView = (ImageView) mParentScroll.findViewWithTag(destTag);
      if (toTagView == null) {
        throw new RuntimeException("View with tag not found");
      }

      ObjectAnimator anim = ObjectAnimator.ofFloat(toTagView, "alpha", 1f);
      anim.setDuration(time.duration);
      anim.setStartDelay(time.startTime);
      anim.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
          // Apply the precomputed blurred bitmap on the UI thread
          Runnable makeBlur = new Runnable() {
            @Override
            public void run() {

              handler.post(new Runnable() {
                @Override
                public void run() {
                  toTagView.setImageBitmap(blurBmp);
                  toTagView.getLayoutParams().width = fromTagView.getWidth();
                  toTagView.getLayoutParams().height = fromTagView.getHeight();
                }
              });
            }
          };
          // The thread only posts to the handler, so the bitmap and size are applied on the
          // handler's thread after the fade has begun.
          new Thread(makeBlur).start();

          // A null listener is allowed; onStart passes null for the instant first reveal.
          if (listener != null) {
            listener.onAnimationStart(animation);
          }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          if(listener != null) {
            listener.onAnimationEnd(animation);
          }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
          if(listener != null) {
            listener.onAnimationCancel(animation);
          }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
          if(listener != null) {
            listener.onAnimationRepeat(animation);
          }
        }
      });
      anim.start();
    }

    /**
     * The scale shrinks the bitmap before blurring, and a width or height that rounds to zero
     * makes the scale call fail.
     */
    public Bitmap blur(Context context, ImageView v, float radius, float scale) {
      Bitmap bitmapOriginal = ((BitmapDrawable) v.getDrawable()).getBitmap();
      int width = Math.round(bitmapOriginal.getWidth() * scale);
      int height = Math.round(bitmapOriginal.getHeight() * scale);
      Bitmap inputBitmap = Bitmap.createScaledBitmap(bitmapOriginal, width, height, false);

      Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

      final RenderScript rs = RenderScript.create(context);
      final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs,
          Element.U8_4(rs));
      final Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
      final Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);

      // ScriptIntrinsicBlur rejects a radius outside its range by throwing.
      theIntrinsic.setRadius(radius);// between 0 and 25
      theIntrinsic.setInput(tmpIn);
      theIntrinsic.forEach(tmpOut);
      tmpOut.copyTo(outputBitmap);

      // The allocations and the script are released before the RenderScript context that owns
      // them.
      tmpIn.destroy();
      tmpOut.destroy();
      theIntrinsic.destroy();
      rs.destroy();

      return outputBitmap;
    }

    public static class Time {
      public long startTime;
      public long duration;

      public Time(long duration) {
        this(duration, 0);
      }

      /**
       * Arguments are duration then delay, the reverse of the field order; Time(4000, 100) means
       * 4000 ms after a 100 ms wait.
       */
      public Time(long duration, long startTime) {
        this.startTime = startTime;
        this.duration = duration;
      }
    }

    /**
     * Math.round rounds halves upward, so -2 dp at density 0.75 gives -1.5 and becomes -1.
     */
    public static int dipToPixels(Context c, int dp) {
      // get the screen's density scale
      final float scale = c.getResources().getDisplayMetrics().density;
      // round the called dp to pixels correctly
      return Math.round(dp * scale);
    }

    /**
     * The index is a sign multiplied into the step, so LEFT lowers scrollX and RIGHT raises it.
     */
    public enum Direction {
      RIGHT(1), LEFT(-1);

      private int index;

      Direction(int rightOrLeft) {
        this.index = rightOrLeft;
      }

      public int getIndex() {
        return this.index;
      }
    }

    /**
     * The increment is the step size in dp per scroll tick, before density scaling.
     */
    public enum Velocity {
      LOW(1), MEDIUM(2), HIGH(3);

      private int increment;

      Velocity(int increment) {
        this.increment = increment;
      }

      public int getIncrement() {
        return this.increment;
      }
    }

    public interface HorizontalParallaxListener {
      public void completition(int completition);
    }
  }

  /**
   * The host activity implements this; onAnimationIsAboutToFinish comes when the scroll reaches
   * 100 percent or, under instrumentation, at once from onStart.
   */
  public interface SplashFragmentListener {
    void onAnimationIsAboutToFinish();

    void onAnimationFinish();
  }
}
