package com.telbelia.mpos.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.telbelia.mpos.util.StringUtils;

/**
 * EditText that shrinks its text size in 1 px steps until its widest line, measured without
 * spaces, fits the width. The size never goes below minTextSize.
 */
public class AutoResizeEditText extends AppCompatEditText {

    private boolean pendingResize = false;
    /**
     * 0 means no upper cap; only originalTextSize bounds the target.
     */
    private float maxTextSize = 0;
    private float minTextSize = 10;
    private float lineSpacingMultiplier = 1.0f;
    private float lineSpacingExtra = 0.0f;

    private float originalTextSize;

    private OnResizeListener resizeListener;

    public AutoResizeEditText(Context context) {
        super(context);
        originalTextSize = getTextSize();
    }

    public AutoResizeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        originalTextSize = getTextSize();
    }

    public AutoResizeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        originalTextSize = getTextSize();
    }

    /**
     * Returns the widest line, not a single word. Relies on splitLines giving at least one entry,
     * because lines[0] is read unconditionally.
     */
    private String findLargestWord(CharSequence text, TextPaint paint, float textSize) {
        String[] lines = StringUtils.splitLines(text);
        int largestIndex = 0;
        int width = measureTextWidth(lines[0], paint, textSize);
        for (int i = 1; i < lines.length; i++) {
            int w = measureTextWidth(lines[i], paint, textSize);
            if (w > width) {
                largestIndex = i;
                width = w;
            }
        }

        return lines[largestIndex];
    }

    // measure text width ignoring spaces
    private int measureTextWidth(CharSequence text, TextPaint paint, float textSize) {
        String s = "";
        if (text != null) {
            s = text.toString().replace(" ", "");
        }

        Rect r = new Rect();
        // A copy is resized, so measuring never changes the view's own paint. Null text measures
        // as an empty string.
        TextPaint p = new TextPaint(paint);
        p.setTextSize(textSize);
        p.getTextBounds(s, 0, s.length(), r);
        return (int) Math.ceil(r.width());
    }

    /**
     * Ignored when no positive size is recorded. This also resets maxTextSize to the original
     * size, replacing any value set earlier.
     */
    public void restoreOriginalTextSize() {
        if (originalTextSize > 0) {
            // Calls super so originalTextSize stays unchanged; the override below would overwrite
            // it.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
            maxTextSize = originalTextSize;
        }
    }

    public void resizeText(int width, int height) {
        CharSequence text = getText();
        // Do not resize if the view does not have dimensions or there is no text
        if (text == null || text.length() == 0 || height <= 0 || width <= 0 || originalTextSize == 0) {
            return;
        }

        // Measure the transformed text (e.g. masked input)
        if (getTransformationMethod() != null) {
            text = getTransformationMethod().getTransformation(text, this);
        }

        // Get the text view's paint object
        TextPaint textPaint = getPaint();

        // Store the current text size
        float oldTextSize = textPaint.getTextSize();

        // If there is a max text size set, use the lesser of that and the default text size
        float targetTextSize = maxTextSize > 0 ? Math.min(originalTextSize, maxTextSize) : originalTextSize;

        // The widest line is chosen at the current size, then measured at the target size.
        String largestWord = findLargestWord(text, textPaint, oldTextSize);
        int textWidth = measureTextWidth(largestWord, textPaint, targetTextSize);
        // Example: originalTextSize 40 and width 200, and a line measuring 230 at 40. Sizes 39, 38
        // and so on are tried until the line is 200 or less, or 10 is reached. At the minimum the
        // text may still overflow.
        while (textWidth > width) {
            // Until we either fit within our text view or we had reached our min text size, incrementally try
            // smaller sizes
            if (targetTextSize <= minTextSize) {
                break;
            }

            // Clamped so a fractional size never steps below the minimum. For example, 10.5
            // becomes 10, not 9.5.
            targetTextSize = Math.max(targetTextSize - 1, minTextSize);
            textWidth = measureTextWidth(largestWord, textPaint, targetTextSize);
        }

        // Apply the fitted text size through super, so originalTextSize keeps the size that later
        // text grows back to
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);

        // Reapply the stored line spacing
        setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);

        if (resizeListener != null) {
            resizeListener.onResize(this, oldTextSize, targetTextSize);
        }

        pendingResize = false;
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Recomputes only when the bounds changed or a size or text change set the flag. The
        // limits exclude compound padding.
        if (changed || pendingResize) {
            int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
            resizeText(widthLimit, heightLimit);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            // Only flags the change; the actual fit happens in the next onLayout.
            pendingResize = true;
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        pendingResize = true;
        // New text is fitted starting from the original size, not from the size shrunk for the
        // previous text.
        restoreOriginalTextSize();
    }

    /**
     * Override the set text size to update our internal reference values
     */
    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        originalTextSize = getTextSize();
    }

    /**
     * Override the set text size to update our internal reference values
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        originalTextSize = getTextSize();
    }

    /**
     * Override the set line spacing to update our internal reference values
     */
    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        // Stored so resizeText can reapply the same spacing after changing the size.
        lineSpacingMultiplier = mult;
        lineSpacingExtra = add;
    }

    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
        requestLayout();
        invalidate();
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        requestLayout();
        invalidate();
    }

    public void setOnResizeListener(OnResizeListener onResizeListener) {
        resizeListener = onResizeListener;
    }

    /**
     * Interface definition for a callback to be invoked when the text is resized.
     */
    public interface OnResizeListener {

        void onResize(TextView textView, float oldSize, float newSize);

    }

}
