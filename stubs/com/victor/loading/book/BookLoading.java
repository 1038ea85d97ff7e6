/*
 * Stand-in for com.victor.loading.book.BookLoading (a loading-animation library that no registry
 * here serves), written from its use in activity_main (view bookloading, found by MainActivity):
 * a visible loading view, an open book whose page keeps turning while the view is shown.
 */
package com.victor.loading.book;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BookLoading extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BookLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), mid = w / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff5d4037);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setColor(0xfffafafa);
        canvas.drawRect(w * 0.05f, h * 0.1f, w * 0.95f, h * 0.9f, paint);
        // the turning page: its free edge sweeps from the right half to the left once a second
        float phase = (System.currentTimeMillis() % 1000) / 1000f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, w / 40f));
        paint.setColor(0xff5d4037);
        canvas.drawLine(mid, h * 0.1f, mid, h * 0.9f, paint);
        float edge = w * 0.95f - phase * w * 0.9f;
        canvas.drawLine(mid, h * 0.1f, edge, h * 0.2f, paint);
        canvas.drawLine(mid, h * 0.9f, edge, h * 0.8f, paint);
        if (getVisibility() == VISIBLE) postInvalidateOnAnimation();
    }
}
