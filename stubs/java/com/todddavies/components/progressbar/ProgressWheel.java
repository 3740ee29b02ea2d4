// Stand-in for ProgressWheel (not served here): a view that draws a progress arc (0..360 degrees) and a centred text.
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ProgressWheel extends View {

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mProgress;
    private String mText = "";

    /**
     * Widths, colours and text size are fixed here, and attrs only reaches View, whereas the
     * library reads its own styled attributes, such as bar and rim colour, from attrs.
     */
    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(4 * density);
        mRimPaint.setColor(0x33000000);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(4 * density);
        mBarPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    /** Advances the arc by one degree, starting again after a full turn. */
    public void incrementProgress() {
        setProgress(mProgress >= 360 ? 0 : mProgress + 1);
    }

    /** Degrees of the arc: 360 fills the wheel. */
    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        invalidate();
    }

    public String getText() {
        return mText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mBarPaint.getStrokeWidth() / 2;
        mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
        canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
        float baseline = mBounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, mBounds.centerX(), baseline, mTextPaint);
    }
}
