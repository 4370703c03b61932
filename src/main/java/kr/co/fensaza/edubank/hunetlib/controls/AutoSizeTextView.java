package kr.co.fensaza.edubank.hunetlib.controls;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Shrinks the text size so the current text fits inside the view's padded box; the size is
 * searched for on every measure, text change and width change.
 */
public class AutoSizeTextView extends TextView {

    private Paint mTestPaint;

    @SuppressWarnings("unused")
    public AutoSizeTextView(Context context) {
        this(context, null);

        initialise();
    }
    public AutoSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialise();
    }

    private void initialise() {
        mTestPaint = new Paint();
        mTestPaint.set(this.getPaint());
    }

    /* Re size the font so the specified refitText fits in the text box
     * assuming the text box is the specified width.
     */
    private void refitText(String text, int contentWidth, int contentHeight)
    {
        // With no width yet, as before the first layout, the current text size is left unchanged.
        if (contentWidth <= 0) {
            return;
        }
        int innerWidth = contentWidth -getPaddingLeft() -getPaddingRight();
        int innerHeight = contentHeight -getPaddingTop() -getPaddingBottom();

        // Set the lower and upper bounds
        float lowerTextSize = 2;
        // The size is searched between 2 px and the smaller of 100 px and the inner height. If
        // that range is 0.5 px or less, the loop is skipped and 2 px is applied.
        float higherTextSize = Math.min(innerHeight, 100);

        // As we test sizes, this Rect will store the extent of the refitText
        Rect textRect = new Rect();

        {
            // Copied again on every call so the test paint has the view's current typeface and
            // flags, not those from construction.
            mTestPaint.set(this.getPaint());
        }

        // Loop through until the bounds converge, this uses a binary search for speed.
        while ((higherTextSize - lowerTextSize) > 0.5f)
        {
            float desiredTextSize = (higherTextSize + lowerTextSize) / 2;
            mTestPaint.setTextSize(desiredTextSize);

            mTestPaint.getTextBounds(text, 0, text.length(), textRect);


            float textWidth = mTestPaint.measureText(text);
            // This height estimate from the text bounds is what gets compared against the inner
            // height.
            float textHeight = (desiredTextSize + textRect.top) * 2 - textRect.bottom + 1F;

            if (
                    textWidth >= innerWidth
                    || textHeight >= innerHeight
                    )
            // if the text overruns the width or the height,
            // set to upper bounds so we drop down in size.
            {
                higherTextSize = desiredTextSize;
            }
            else
            {
                lowerTextSize = desiredTextSize;
            }
        }

        // The lower bound is the largest size tested that fit, or 2 px if none did. It is applied
        // in pixels, not scaled units.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerTextSize);
    }

    /* Fit the text to the measured size of the view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        CharSequence text = this.getText();

        refitText(text.toString(), width, height);

        // Reports the spec sizes as the measured size whatever the spec mode is, after the refit.
        this.setMeasuredDimension(width, height);
    }

    /* Re size the font so the specified refitText fits in the text box
     * assuming the text box is the specified width.
     */
    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {

        refitText(text.toString(), this.getWidth(), this.getHeight());

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only a width change triggers a refit; height-only changes keep the current size.
        if (w != oldw) {
            refitText(this.getText().toString(), w, h);
        }
    }
}
