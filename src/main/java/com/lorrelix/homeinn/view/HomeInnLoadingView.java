/*
 * A loading indicator that draws an animated progress drawable in a centred square with a smaller
 * icon on top. If the progress drawable is Animatable, startAnimation only marks a start as
 * pending, and the drawable is started on the next draw. Otherwise the view runs its own infinite
 * 0-to-1 alpha animation, turns each sampled alpha into a drawable level, and keeps requesting
 * frames while that animation is on. Attaching to a window, or becoming visible, starts the
 * animation. Detaching stops it.
 */
package com.lorrelix.homeinn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.lorrelix.homeinn.R;

public class HomeInnLoadingView extends View {

    private Drawable progressDrawable;

    /**
     * Set by startAnimation for Animatable drawables and cleared once the drawable has been
     * started during a draw.
     */
    private boolean startPending = false;
    /**
     * True only while drawDrawables changes the drawable's level, so invalidateDrawable can ignore
     * the invalidation that change causes.
     */
    private boolean inLevelUpdate;
    private AlphaAnimation alphaAnimation;
    private Interpolator interpolator;
    private Transformation transformation;
    /**
     * When true, each draw samples alphaAnimation and schedules another frame.
     */
    private boolean alphaAnimating;
    private Drawable iconDrawable;

    public HomeInnLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawables(context,attrs,defStyleAttr);
    }

    public HomeInnLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    private void initDrawables(Context context, AttributeSet attrs, int defStyleAttr) {
        progressDrawable = ContextCompat.getDrawable(context, R.drawable.progress_anim);
        if (progressDrawable != null){
            // Setting the callback sends this drawable's invalidation requests to
            // invalidateDrawable. The drawable also starts with this view's current state.
            progressDrawable.setCallback(this);
            if (progressDrawable.isStateful()) {
                progressDrawable.setState(getDrawableState());
            }
        }
        postInvalidate();

        iconDrawable = ContextCompat.getDrawable(context, R.drawable.default_loading_icon);

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }




    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawDrawables(canvas);
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        // Invalidations caused by the level change inside drawDrawables are dropped, because that
        // path already posts the next frame.
        if (!inLevelUpdate) {
            if (verifyDrawable(drawable)) {
                final Rect dirty = drawable.getBounds();
                // The drawable's bounds are shifted by the scroll offset and top-left padding, so
                // only that region is redrawn.
                final int scrollX = getScrollX() + getPaddingLeft();
                final int scrollY = getScrollY() + getPaddingTop();

                invalidate(dirty.left + scrollX, dirty.top + scrollY,
                        dirty.right + scrollX, dirty.bottom + scrollY);
            } else {
                super.invalidateDrawable(drawable);
            }
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting the progress drawable lets its invalidation and scheduling callbacks reach
        // this view.
        if (who == progressDrawable) {
            return true;
        }
        return super.verifyDrawable(who);
    }

    private void drawDrawables(Canvas canvas) {
        if (progressDrawable != null) {

            long drawingTime = getDrawingTime();

            if (alphaAnimating) {
                // Alpha is sampled at the current drawing time and mapped onto the 0 to 10000
                // level range. For example, alpha 0.5 gives level 5000.
                alphaAnimation.getTransformation(drawingTime,transformation);
                float alpha = transformation.getAlpha();
                try {
                    inLevelUpdate = true;
                    progressDrawable.setLevel((int) (alpha * 10000.0f));
                } finally {
                    inLevelUpdate = false;
                }
                // Posting the next frame from inside draw keeps the level animation running for as
                // long as alphaAnimating stays true.
                postInvalidateOnAnimation();
            }

            int width = getWidth();
            int height = getHeight();
            final float viewRation = 0.65f;
            // The progress square is 65% of the smaller side, centred. For example, a 200x100 view
            // gives a side of 65, with left (200-65)/2 = 67 and top (100-65)/2 = 17.
            float maxWidth = (width > height ? height : width) * viewRation;
            int left = (int) ((width - maxWidth)/2);
            int top = (int) ((height - maxWidth)/2);
            progressDrawable.setBounds(left,top,(int)(left + maxWidth),(int)(top + maxWidth));
            progressDrawable.draw(canvas);
            // The Animatable is started only after its bounds are set and it has drawn once, and
            // only once per pending request.
            if (startPending) {
                if (progressDrawable instanceof Animatable){
                    ((Animatable)progressDrawable).start();
                    startPending = false;
                }
            }
        }

        if (iconDrawable != null) {
            int width = getWidth();
            int height = getHeight();
            final float viewRation = 0.65f;
            final float iconRation = 0.72f;
            // The icon side is 0.65 x 0.72 = 0.468 of the smaller side. For example, 100 px gives
            // 46.8, so left is 26 and right is (int)(26 + 46.8) = 72.
            float iconMaxWidth = (width > height ? height : width) * viewRation * iconRation;
            int left = (int) ((width - iconMaxWidth)/2);
            int top = (int) ((height - iconMaxWidth)/2);
            iconDrawable.setBounds(left,top,(int)(left + iconMaxWidth),(int)(top + iconMaxWidth));
            iconDrawable.draw(canvas);
        }
    }



    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    /**
     * Becoming visible restarts the animation. Becoming hidden does not stop it, and only
     * detaching does.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            startAnimation();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            startAnimation();
        }
    }

    void startAnimation() {
        // Nothing starts unless both the view and its window are visible. The visibility callbacks
        // call this method again when either one becomes visible.
        if (getVisibility() != VISIBLE) {
            return;
        }
        if (getWindowVisibility() != VISIBLE) {
            return;
        }
        // An Animatable drawable animates itself, so the view's alpha loop is turned off for it.
        if (progressDrawable instanceof Animatable) {
            startPending = true;
            alphaAnimating = false;
        } else {
            alphaAnimating = true;

            if (interpolator == null) {
                interpolator = new LinearInterpolator();
            }

            // The interpolator, transformation and animation are created once and reset on later
            // starts instead of being replaced.
            if (transformation == null) {
                transformation = new Transformation();
            } else {
                transformation.clear();
            }

            if (alphaAnimation == null) {
                alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            } else {
                alphaAnimation.reset();
            }
             final int DEFAULT_DURATION = 3000;
             // A repeat count of -1 equals Animation.INFINITE, so the 3000 ms fade from 0 to 1
             // repeats with no end.
             final int DEFAULT_REPEAT_COUNT = -1;

             alphaAnimation.setRepeatCount(DEFAULT_REPEAT_COUNT);
             alphaAnimation.setDuration(DEFAULT_DURATION);
             alphaAnimation.setInterpolator(interpolator);
             // START_ON_FIRST_FRAME sets the start time from the first getTransformation call in
             // drawDrawables, not from this call.
             alphaAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
        }
        postInvalidate();
    }

    /**
     * This is used to stop the animation.
     * @see #startAnimation()
     */
    void stopAnimation() {
        // Clearing the pending flag stops a later draw from starting the drawable after it has
        // been stopped.
        startPending = false;
        if (progressDrawable instanceof Animatable) {
            ((Animatable) progressDrawable).stop();
            alphaAnimating = false;
        }
        postInvalidate();
    }
}
