/*
 * Runs an onboarding splash whose tagged background slowly scrolls sideways while progress
 * percentages drive a blur, a logo reveal and callbacks to the host activity. Subclasses supply
 * the texts, images and logo threshold through abstract getters and receive start, end and
 * progress hooks. onCreateView must run first, because onStart reads the views it stores. In
 * onStart a HorizontalParallax is built on the scroll container, given a listener, and then used
 * to blur, fade and scroll the background. Its TimeAnimator reports each new percentage to that
 * listener, which calls back into the fragment and activity, and onStop cancels it.
 */
package talmedex.animatedbg;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.evtelix.mobile.stream.R;

/**
 * A simple {@link Fragment} subclass.
 */
public abstract class HorizontalParallaxFragment extends Fragment {


    private final static String TAG = HorizontalParallaxFragment.class.getSimpleName();
    /**
     * Container of the views tagged "background", "blurBackground" and "backgroundContainer"; its
     * own scroll offset is the divisor of every progress percentage.
     */
    private FrameLayout mScrollView;
    private HorizontalParallax mHotizontalParallax;
    private View mRootView;
    // Kept by the fragment, so a start after the end does not tell the activity a second time.
    private boolean totalCalled;

    /**
     * The host activity gets these calls only if it implements this interface, checked with
     * instanceof at the moment of each call.
     */
    public static interface SplashFragmentListener {
        void onAnimationFinish();

        void onAnimationIsAboutToFinish();
    }

    public HorizontalParallaxFragment() {
        // Required empty public constructor
    }


    /**
     * Stores the root and scroll container for onStart; the layout is inflated with a null parent,
     * so the container's layout params are not applied to its root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_horizontal_parallax, null);
        mScrollView = view.findViewById(R.id.scroll_view);
        mRootView=view;
        return view;
    }

    public View getRootView(){
        return mRootView;
    }


    /**
     * The root view must be a ViewGroup, or the cast throws.
     */
    protected void addView(View child){
        ((ViewGroup)mRootView).addView(child);
    }

    /**
     * Hooks called from the parallax listener: start and end when the scroll animator starts and
     * reaches the end of its range.
     */
    public abstract void onOnboardingAnimationStart();

    public abstract void onOnboardingAnimationEnd();

    /**
     * Receives each percentage that differs from the previous one, after the 100% and
     * logo-threshold checks have run.
     */
    public abstract void onProgressUpdate(int pct);


    /**
     * Timeline from here: the screen shows the blurred copy at once, clears it from 700 to 1400
     * ms, zooms from 1.6 to 1.0 over 2000 ms, and starts scrolling at 1500 ms. A view missing its
     * tag throws a RuntimeException.
     */
    @Override
    public void onStart() {
        super.onStart();

        //Fill some data inside
        final TextView logoText1 = (TextView) mRootView.findViewById(R.id.logo_text_1);
        logoText1.setText(getTitle());
        TextView logoText2 = (TextView) mRootView.findViewById(R.id.logo_text_2);
        logoText2.setText(getSubTitle());

        if (getRecLabel() != null) {
            TextView recText = mRootView.findViewById(R.id.rec_text_view);
            recText.setText(getRecLabel());
        }


        //Set animation inside
        final ImageView logoView1 = (ImageView) mRootView.findViewById(R.id.logo_view_1);
        logoView1.setBackgroundResource(getLogoFromImageResource());
        final AnimationDrawable animatedLogoBg = (AnimationDrawable) logoView1.getBackground();

        //Set logo icon
        final ImageView logoView2 = (ImageView) mRootView.findViewById(R.id.logo_view_2);
        logoView2.setImageResource(getLogoToImageResource());


        ImageView backgroundView = (ImageView) mScrollView.findViewWithTag("background");
        if (backgroundView == null) {
            throw new RuntimeException("View with tag not found");
        }
        backgroundView.setImageDrawable(getResources().getDrawable(getBackgroundResource()));

        ImageView blurBackgroundView = (ImageView) mScrollView.findViewWithTag("blurBackground");
        if (blurBackgroundView == null) {
            throw new RuntimeException("View with tag not found");
        }

        //Scroll to the right end as the initial position
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after layout, when the first child has a width. Until then the
                // container's offset is 0 and every percentage stays 0.
                mScrollView.scrollTo(mScrollView.getChildAt(0).getWidth(), 0);
            }
        });


        AnimationUtils.blink(mRootView.findViewById(R.id.rec_led_view));

        //Setup animations
        mHotizontalParallax = new HorizontalParallax(mScrollView);
        mHotizontalParallax.setListener(new HorizontalParallax.HorizontalParallaxListener() {
            // Belongs to the listener, which is new at each onStart, so the logo sequence can
            // replay after a stop and start while totalCalled cannot.
            private boolean partialCalled;


            @Override
            public void completition(int pct) {

                //check if progress is 100%
                if (!totalCalled && pct >= 100) {
                    totalCalled = true;
                    // getActivity() is null once detached; instanceof is then false and nothing is
                    // called.
                    if (getActivity() instanceof SplashFragmentListener) {
                        ((SplashFragmentListener) getActivity()).onAnimationIsAboutToFinish();
                    }
                }

                //check if progress reached the logo threshold
                if (!partialCalled && pct>=getShowLogoAtPct()) {
                    // From here on the blur returns and the logo reveal starts, once per listener.
                    partialCalled = true;

                    //Show deep blur background
                    HorizontalParallax.Time blurTime=new HorizontalParallax.Time(4000,100);
                    // Fades the blurred copy back in over 4000 ms after 100 ms, reusing the bitmap
                    // made by addBlur in onStart.
                    mHotizontalParallax.animateBlur("background", "blurBackground", blurTime, null);

                    //hide rec
                    AnimationUtils.hide(mRootView.findViewById(R.id.rec_frame), AnimationUtils.Time.forStartDelay(100));

                    //Start logo animation and fade in logo & text
                    animatedLogoBg.start();

                    // Staggered reveal: the animated logo fades in at 0 ms, the second logo at 500
                    // ms, the first fades out from 1000 ms, then the two texts at 1500 and 2000
                    // ms.
                    AnimationUtils.show(logoView1, AnimationUtils.Time.forDurationAndStartDelay(2000, 0));
                    AnimationUtils.show(logoView2, AnimationUtils.Time.forDurationAndStartDelay(2000, 500));
                    AnimationUtils.hide(logoView1, AnimationUtils.Time.forDurationAndStartDelay(2000, 1000));


                    AnimationUtils.show(logoText1, AnimationUtils.Time.forDurationAndStartDelay(2000, 1500));
                    AnimationUtils.show(logoText2, AnimationUtils.Time.forDurationAndStartDelay(2000, 2000));
                }

                // Called for every reported value, including those past the threshold and past
                // 100.
                onProgressUpdate(pct);
            }

            @Override
            public void onAnimationStart() {
                onOnboardingAnimationStart();

            }

            @Override
            public void onAnimationEnd() {
                onOnboardingAnimationEnd();
            }
        });


        //Create stacked blur background
        mHotizontalParallax.addBlur("background", 10f, 0.1f);

        // A duration of 1 ms with no delay puts the blurred copy fully on top almost at once.
        // addBlur must come first, or the bitmap shown would be null.
        HorizontalParallax.Time time = new HorizontalParallax.Time(1);
        mHotizontalParallax.animateBlur("background", "blurBackground", time, null);



        //Hide deep blur background
        ObjectAnimator alfaAnimator = ObjectAnimator.ofFloat(mScrollView.findViewWithTag("blurBackground"), "alpha", 0.f).setDuration(700);
        // Starts only after 700 ms, so the blurred copy stays opaque briefly before clearing.
        alfaAnimator.setStartDelay(700);
        alfaAnimator.start();

        //Scale down to normal size
        mScrollView.setScaleX(1.6f);
        // Scale is set before the zoom starts so the zoom animates from 1.6 down to 1.0.
        mScrollView.setScaleY(1.6f);
        AnimationUtils.zoom(mScrollView, 1.0f, AnimationUtils.Time.forDuration(2000));


        // Starts the scroll that produces all progress values and the start and end hooks.
        animate("backgroundContainer", mHotizontalParallax, HorizontalParallax.Velocity.MEDIUM);

    }


    /**
     * Subclasses may override this to scroll a different tag or with other timing; the default
     * scrolls left over 25000 ms after a 1500 ms delay.
     */
    protected void animate(String tag, HorizontalParallax hotizontalParallax, HorizontalParallax.Velocity velocity) {
        HorizontalParallax.Time time = new HorizontalParallax.Time(25000, 1500);
        hotizontalParallax.addAnimation(tag, HorizontalParallax.Direction.LEFT, velocity, time);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only the latest animator is held, so this cancels the most recent scroll only.
        if (mHotizontalParallax != null && mHotizontalParallax.animator != null) {
            mHotizontalParallax.animator.cancel();
        }
    }


    public abstract String getTitle();

    public abstract String getRecLabel();

    public abstract String getSubTitle();

    public abstract int getLogoFromImageResource();

    public abstract int getLogoToImageResource();

    public abstract int getBackgroundResource();

    /**
     * Percentage, compared with each reported value, at which the blur and logo sequence starts.
     */
    public abstract int getShowLogoAtPct();

    /**
     * Drives the scroll, percentage reporting and blur layers for one container. The blurred
     * bitmap made by addBlur is shared with animateBlur, and each addAnimation replaces the
     * animator field.
     */
    public static class HorizontalParallax {
        private Handler handler;
        private FrameLayout mParentScroll;
        private TimeAnimator animator;
        private Bitmap blurBmp;
        private HorizontalParallaxListener mListener;
        /**
         * Starts at -1 so the first value, even 0, is reported.
         */
        private int lastPctExecValue = -1;


        /**
         * The index is the sign of the target scroll offset, so LEFT drives scrollX negative.
         */
        public enum Direction {
            RIGHT(1),
            LEFT(-1);

            private int index;

            Direction(int index) {
                this.index = index;
            }

            public int getIndex() {
                return index;
            }
        }

        public enum Velocity {
            LOW(1),
            MEDIUM(2),
            HIGH(3);

            Velocity(int increment) {
                this.increment = increment;
            }

            private int increment;

            public int getIncrement() {
                return increment;
            }
        }


        /**
         * Both values are in milliseconds; startTime is used as a start delay, not a point in
         * time.
         */
        public static class Time {
            public Time(long duration) {
                this(duration, 0);
            }

            public Time(long duration, long startTime) {
                this.startTime = startTime;
                this.duration = duration;
            }

            public long startTime;
            public long duration;
        }

        /**
         * new Handler() binds to the calling thread's Looper, so this must be built on a thread
         * that has one, such as the main thread.
         */
        public HorizontalParallax(FrameLayout scrollview) {
            handler = new Handler();
            mParentScroll = scrollview;
        }

        public void setListener(HorizontalParallaxListener listener) {
            mListener = listener;

        }

        public void addAnimation(String tag, Direction dir, Velocity velocity, Time time) {
            View child = mParentScroll.findViewWithTag(tag);
            if (child == null) {
                throw new RuntimeException("View with tag not found");
            }

            addAnimation(child, dir, velocity, time);
        }


        /**
         * Each frame is turned into a percentage through the child's scroll. The new TimeAnimator
         * replaces the field without cancelling an earlier one.
         */
        public void addAnimation(final View child, final Direction direction, final Velocity velocity, final Time time) {
            animator = new TimeAnimator();
            animator.setTimeListener(new TimeAnimator.TimeListener() {
                @Override
                public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                    // View work is posted to the handler's thread rather than done in the time
                    // callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The child is scrolled to the share of its scroll range that the
                            // elapsed time is of the duration, so the scroll takes the duration
                            // whatever the frame rate and the width.
                            int range = child.getWidth() - mParentScroll.getWidth();
                            // Subtracting the current scroll makes scrollBy land on the target.
                            // With child width 3000, parent 1000 and duration 25000, at 12500 ms
                            // LEFT gives a target of -1000, so dx = -1000 - scrollX; past the
                            // duration the fraction stays at 1.
                            int dx = direction.getIndex() * Math.round(range * Math.min(1f, (float) totalTime / time.duration)) - child.getScrollX();
                            child.scrollBy(dx, 0);

                            // Remaining distance, equal to range minus the absolute scroll; it
                            // reaches 0 at the end of the range.
                            int left = (child.getWidth() - Math.abs(child.getScrollX())) - mParentScroll.getWidth();
                            int pct = 0;
                            if(mParentScroll.getScrollX()>0) {
                                // Integer division first: left 500 and container offset 2000 give
                                // 500*100/2000 = 25, so pct is 75. A left larger than the offset
                                // gives a negative value.
                                pct = Math.round(100 - (left * 100 / mParentScroll.getScrollX()));
                            }
                            if (mListener != null && lastPctExecValue!=pct) {
                                lastPctExecValue=pct;
                                mListener.completition(lastPctExecValue);
                            }
                            // At or past the end of the range the end hook fires and the animator
                            // is cancelled.
                            if (left <= 0) {
                                if (mListener != null) {
                                    mListener.onAnimationEnd();
                                }
                                animator.cancel();

                            }
                        }
                    });
                }
            });


            // Delays when time updates begin.
            animator.setStartDelay(time.startTime);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (mListener != null) {
                        mListener.onAnimationStart();
                    }
                }
            });
            animator.start();
        }


        /**
         * Must run before animateBlur, which shows blurBmp; a missing tag throws.
         */
        public void addBlur(final String tag, float radius, float scaleFactor) {

            ImageView view = (ImageView) mParentScroll.findViewWithTag(tag);
            if (view == null) {
                throw new RuntimeException("View with tag not found");
            }
            blurBmp = blur(mParentScroll.getContext(), view, radius, scaleFactor);
        }


        /**
         * Fades the toTag view to full opacity; when that fade starts, the view is given the
         * blurred bitmap and the fromTag view's size. Missing tags throw.
         */
        public void animateBlur(final String fromTag, final String toTag, final Time time, final Animator.AnimatorListener listener) {
            final ImageView fromTagView = (ImageView) mParentScroll.findViewWithTag(fromTag);
            if (fromTagView == null) {
                throw new RuntimeException("View with tag not found");
            }

            final ImageView toTagView = (ImageView) mParentScroll.findViewWithTag(toTag);
            if (toTagView == null) {
                throw new RuntimeException("View with tag not found");
            }
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(toTagView, "alpha", 1.f);
            alphaAnimator.setDuration(time.duration);
            alphaAnimator.setStartDelay(time.startTime);
            alphaAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                    // The new thread only posts back to the handler, so the bitmap and size
                    // changes happen on the handler's thread.
                    Runnable task = new Runnable() {
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    toTagView.setImageBitmap(blurBmp);
                                    // Layout params are changed in place to match the source
                                    // view's current size.
                                    toTagView.getLayoutParams().width = fromTagView.getWidth();
                                    toTagView.getLayoutParams().height = fromTagView.getHeight();
                                }
                            });
                        }
                    };
                    new Thread(task).start();

                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (listener != null) {
                        listener.onAnimationCancel(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    if (listener != null) {
                        listener.onAnimationRepeat(animation);
                    }

                }
            });
            alphaAnimator.start();
        }


        /**
         * Blurs a shrunken copy: the drawable must be a BitmapDrawable or the cast throws. The
         * radius goes to ScriptIntrinsicBlur, which accepts values above 0 and up to 25.
         */
        public Bitmap blur(Context context, ImageView imageView, float radius, float scaleFactor) {


            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            // With 1080x1920 and scaleFactor 0.1 the copy is 108x192, so a radius of 10 blurs far
            // more of the picture than on the full bitmap.
            int width = Math.round(drawable.getBitmap().getWidth() * scaleFactor);
            int height = Math.round(drawable.getBitmap().getHeight() * scaleFactor);

            Bitmap inputBitmap = Bitmap.createScaledBitmap(
                    drawable.getBitmap(), width, height, false);
            Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

            RenderScript rs = RenderScript.create(context);
            ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
            Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);


            //Intrinsic Gausian blur filter
            intrinsicBlur.setRadius(radius);
            intrinsicBlur.setInput(tmpIn);
            intrinsicBlur.forEach(tmpOut);
            tmpOut.copyTo(outputBitmap);

            // Freed only after copyTo has written the result into outputBitmap.
            tmpIn.destroy();
            tmpOut.destroy();
            intrinsicBlur.destroy();
            rs.destroy();

            return outputBitmap;
        }

        /**
         * completition gets each changed percentage; onAnimationStart and onAnimationEnd come from
         * the scroll animator.
         */
        public interface HorizontalParallaxListener {
            public void completition(int pct);

            public void onAnimationStart();

            public void onAnimationEnd();
        }


        /**
         * Multiplies by the display density and rounds: 16 dp at density 2.75 gives 44 px.
         */
        public static int dipToPixels(Context context, int dp) {
            float scale = context.getResources().getDisplayMetrics().density;
            return Math.round(dp * scale);
        }
    }

}
