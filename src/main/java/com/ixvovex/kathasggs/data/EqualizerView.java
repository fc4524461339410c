/*
 * Draws three bars along the bottom of the view. animateBars drives one phase from 0 to 1 and back
 * without end, with neighbouring bars taking opposite levels. stopBars cancels the animation and
 * redraws all three bars at the same height.
 */
package com.ixvovex.kathasggs.data;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Three bars marking the playing row; they rise and fall while animateBars is in effect.
 */
public class EqualizerView extends View {

    private static final int BARS = 3;

    private Paint mPaint = new Paint();
    private ValueAnimator mAnimator;
    private float mPhase = 0.5f;

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.rgb(230, 81, 0));
    }

    public void animateBars() {
        if (mAnimator != null && mAnimator.isRunning()) return;
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(600);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhase = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public void stopBars() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // At phase 0.5 every bar's level is 0.5, so all three rest at 0.2 + 0.8 × 0.5 = 60% of the
        // height.
        mPhase = 0.5f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Five slots of equal width hold three bars and two gaps: a 50-pixel view gives 10-pixel
        // bars at x = 0, 20 and 40.
        float barWidth = getWidth() / (BARS * 2f - 1);
        for (int i = 0; i < BARS; i++) {
            // Neighbouring bars move in opposite directions.
            float level = (i % 2 == 0) ? mPhase : 1f - mPhase;
            // Level 0 gives a bar 20% of the height and level 1 the full height; with height 100
            // and level 0.5 the top sits at y = 40.
            float top = getHeight() * (1f - (0.2f + 0.8f * level));
            float left = i * 2 * barWidth;
            canvas.drawRect(left, top, left + barWidth, getHeight(), mPaint);
        }
    }
}
