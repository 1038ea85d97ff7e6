/*
 * Single-line text view that ends overflowing text with an ellipsis. On any measure pass where the
 * line is ellipsized, it lowers the text size by one pixel and measures again.
 */
package com.cylanex.manager.views.baners.views;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class SingleLineTextView extends TextView {
    public SingleLineTextView(Context context) {
        super(context);
        // Each constructor applies the same single-line, end-ellipsis setup, so views made in code
        // and views inflated from XML behave alike.
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public SingleLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public SingleLineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        boolean manypages = false;

        Layout layout = this.getLayout();
        // getLayout is null until the text has been laid out; in that case the size is left
        // unchanged for this pass.
        if (layout == null) {
            return;
        }
        int lines = layout.getLineCount();
        if (lines > 0) {
            // The ellipsis count of the last line is above zero only when characters were cut off
            // to fit the width.
            float ellipsisCount = layout.getEllipsisCount(lines - 1);
            if (ellipsisCount > 0)
                manypages = true;
            // Shrink the text by one pixel when the last line is ellipsized
            if (manypages) {
                float oldtext = getTextSize();
                // Example: 20 px text that gets cut becomes 19 px, and the view is measured again
                // with the same specs so its reported size matches the smaller text. Each pass
                // shrinks by at most one pixel.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, oldtext - 1);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            return;
        }

    }
}
