// Stands in for it.sephiroth.android.library.tooltip.Tooltip (the android-target-tooltip library,
// which no repository here serves). Only what CapturableActivity calls: the text, styled by the
// builder's style, shows in a PopupWindow above its anchor, floats gently, and closes on a touch
// (as the close policy allows, once the activate delay has passed) or after the timeout.
// No arrow or overlay is drawn.
package it.sephiroth.android.library.tooltip;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {

    private Tooltip() {
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    public enum Gravity {
        TOP
    }

    public static final class ClosePolicy {
        boolean insideClose;
        boolean insideConsume;
        boolean outsideClose;
        boolean outsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            outsideConsume = consume;
            return this;
        }
    }

    public static final class AnimationBuilder {
        /** Floats the tooltip 8 dp up and down, 600 ms each way. */
        public static final AnimationBuilder DEFAULT = new AnimationBuilder(8, 600);

        final int radiusDp;
        final long duration;

        private AnimationBuilder(int radiusDp, long duration) {
            this.radiusDp = radiusDp;
            this.duration = duration;
        }
    }

    public static final class Builder {
        final int id;
        View anchor;
        ClosePolicy closePolicy = new ClosePolicy();
        long timeout;
        long activateDelay;
        long showDelay;
        CharSequence text;
        int maxWidth;
        int styleId;
        AnimationBuilder floatingAnimation;

        public Builder(int id) {
            this.id = id;
        }

        /** Only Gravity.TOP exists: the tooltip sits above the anchor. */
        public Builder anchor(View view, Gravity gravity) {
            anchor = view;
            return this;
        }

        /** A timeout of 0 keeps the tooltip until a touch closes it. */
        public Builder closePolicy(ClosePolicy policy, long timeout) {
            closePolicy = policy;
            this.timeout = timeout;
            return this;
        }

        public Builder activateDelay(long ms) {
            activateDelay = ms;
            return this;
        }

        public Builder showDelay(long ms) {
            showDelay = ms;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int px) {
            maxWidth = px;
            return this;
        }

        /**
         * The flag is dropped here, so no arrow is drawn whatever is passed, whereas the library
         * draws an arrow pointing at the anchor when it is true.
         */
        public Builder withArrow(boolean arrow) {
            return this;
        }

        /**
         * The flag is dropped here, so no overlay is shown whatever is passed, whereas the library
         * draws an overlay on the anchor when it is true.
         */
        public Builder withOverlay(boolean overlay) {
            return this;
        }

        /** A TextView style: background, text colour, padding and so on. */
        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            floatingAnimation = animation;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static final class TooltipView {
        private final Builder mBuilder;
        private final TextView mTextView;
        private final PopupWindow mPopup;
        private long mShownAt;
        private ValueAnimator mFloating;

        private final Runnable mShow = new Runnable() {
            @Override
            public void run() {
                showNow();
            }
        };

        private final Runnable mHide = new Runnable() {
            @Override
            public void run() {
                hide();
            }
        };

        TooltipView(Context context, Builder builder) {
            mBuilder = builder;
            mTextView = new TextView(context, null, 0, builder.styleId);
            mTextView.setId(builder.id);
            mTextView.setText(builder.text);
            if (builder.maxWidth > 0) {
                mTextView.setMaxWidth(builder.maxWidth);
            }

            mPopup = new PopupWindow(mTextView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            mPopup.setOutsideTouchable(true);
            mPopup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean outside = event.getActionMasked() == MotionEvent.ACTION_OUTSIDE;
                    if (!outside && event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                        return false;
                    }
                    ClosePolicy policy = mBuilder.closePolicy;
                    boolean active = SystemClock.uptimeMillis() - mShownAt >= mBuilder.activateDelay;
                    if (active && (outside ? policy.outsideClose : policy.insideClose)) {
                        hide();
                    }
                    return outside ? policy.outsideConsume : policy.insideConsume;
                }
            });
        }

        public void show() {
            mBuilder.anchor.postDelayed(mShow, mBuilder.showDelay);
        }

        private void showNow() {
            final View anchor = mBuilder.anchor;
            // The anchor's window may be gone by the time the delay ends.
            if (anchor.getWindowToken() == null) {
                return;
            }

            int screenWidth = anchor.getResources().getDisplayMetrics().widthPixels;
            mTextView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            final int x = location[0] + (anchor.getWidth() - mTextView.getMeasuredWidth()) / 2;
            final int y = location[1] - mTextView.getMeasuredHeight();

            mPopup.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, x, y);
            mShownAt = SystemClock.uptimeMillis();

            AnimationBuilder floating = mBuilder.floatingAnimation;
            if (floating != null) {
                float radius = floating.radiusDp * anchor.getResources().getDisplayMetrics().density;
                mFloating = ValueAnimator.ofFloat(0, radius);
                mFloating.setDuration(floating.duration);
                mFloating.setRepeatCount(ValueAnimator.INFINITE);
                mFloating.setRepeatMode(ValueAnimator.REVERSE);
                mFloating.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (mPopup.isShowing()) {
                            mPopup.update(x, y - Math.round((float) animation.getAnimatedValue()), -1, -1);
                        }
                    }
                });
                mFloating.start();
            }

            if (mBuilder.timeout > 0) {
                anchor.postDelayed(mHide, mBuilder.timeout);
            }
        }

        private void hide() {
            mBuilder.anchor.removeCallbacks(mShow);
            mBuilder.anchor.removeCallbacks(mHide);
            if (mFloating != null) {
                mFloating.cancel();
                mFloating = null;
            }
            if (mPopup.isShowing()) {
                mPopup.dismiss();
            }
        }
    }
}
