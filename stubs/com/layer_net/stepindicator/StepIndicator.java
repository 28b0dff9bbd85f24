// Stand-in for the layer-net StepIndicator library: a row of step dots that follows a ViewPager.
package com.layer_net.stepindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Draws one dot per pager page on a line; the steps up to the current one take the accent colour
 * and the current one is drawn larger.
 */
public class StepIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int accentColor;
    private int stepsCount;
    private int currentStepPosition;

    public StepIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorAccent, value, true);
        accentColor = value.data;
    }

    /**
     * Takes the number of steps from the pager's adapter and marks the page the pager selects.
     */
    public void setupWithViewPager(ViewPager pager) {
        stepsCount = pager.getAdapter().getCount();
        setCurrentStepPosition(pager.getCurrentItem());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentStepPosition(position);
            }
        });
    }

    public int getStepsCount() {
        return stepsCount;
    }

    public int getCurrentStepPosition() {
        return currentStepPosition;
    }

    public void setCurrentStepPosition(int position) {
        currentStepPosition = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (32 * getResources().getDisplayMetrics().density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (stepsCount == 0) return;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float stepWidth = (float) width / stepsCount;
        float left = getPaddingLeft() + stepWidth / 2;
        float centerY = getPaddingTop() + height / 2f;
        float radius = Math.min(stepWidth, height) / 5f;
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(radius / 2);
        canvas.drawLine(left, centerY, left + stepWidth * (stepsCount - 1), centerY, paint);
        for (int i = 0; i < stepsCount; i++) {
            paint.setColor(i <= currentStepPosition ? accentColor : Color.LTGRAY);
            canvas.drawCircle(left + stepWidth * i, centerY,
                    i == currentStepPosition ? radius * 1.5f : radius, paint);
        }
    }
}
