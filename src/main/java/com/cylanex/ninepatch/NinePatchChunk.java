package com.cylanex.ninepatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Turns a raw .9.png bitmap (image with its one-pixel marker border, as drawn, not compiled by
 * aapt) into a NinePatchDrawable: black pixels on the top and left border mark the stretchable
 * columns and rows, those on the bottom and right border the content padding (when absent, the
 * stretch area is the padding). The border is cut off and the marks become the serialized
 * Res_png_9patch chunk that android.graphics.NinePatch reads.
 */
public class NinePatchChunk {
    private static final int NO_COLOR = 0x00000001;

    public static Drawable create9PatchDrawable(Context context, Bitmap bitmap, String srcName) {
        int w = bitmap.getWidth() - 2, h = bitmap.getHeight() - 2;
        int[] xDivs = marks(bitmap, true, 0), yDivs = marks(bitmap, false, 0);
        int[] xPad = marks(bitmap, true, h + 1), yPad = marks(bitmap, false, w + 1);
        if (xPad.length == 0) xPad = xDivs;
        if (yPad.length == 0) yPad = yDivs;
        Rect padding = new Rect(xPad.length > 0 ? xPad[0] : 0, yPad.length > 0 ? yPad[0] : 0,
                xPad.length > 0 ? w - xPad[xPad.length - 1] : 0, yPad.length > 0 ? h - yPad[yPad.length - 1] : 0);
        int colors = (xDivs.length + 1) * (yDivs.length + 1);
        ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * (xDivs.length + yDivs.length + colors)).order(ByteOrder.nativeOrder());
        chunk.put((byte) 1).put((byte) xDivs.length).put((byte) yDivs.length).put((byte) colors);
        chunk.putInt(0).putInt(0); // xDivs/yDivs offsets: recomputed when the chunk is deserialized
        chunk.putInt(padding.left).putInt(padding.right).putInt(padding.top).putInt(padding.bottom);
        chunk.putInt(0); // colors offset
        for (int x : xDivs) chunk.putInt(x);
        for (int y : yDivs) chunk.putInt(y);
        for (int i = 0; i < colors; i++) chunk.putInt(NO_COLOR);
        Bitmap content = Bitmap.createBitmap(bitmap, 1, 1, w, h);
        return new NinePatchDrawable(context.getResources(), content, chunk.array(), padding, srcName);
    }

    /**
     * Start/end pairs (end exclusive, in content coordinates) of the black runs along one border
     * line: the row at y=line when horizontal, else the column at x=line.
     */
    private static int[] marks(Bitmap b, boolean horizontal, int line) {
        int n = (horizontal ? b.getWidth() : b.getHeight()) - 2;
        ArrayList<Integer> divs = new ArrayList<>();
        boolean in = false;
        for (int i = 0; i < n; i++) {
            boolean black = (horizontal ? b.getPixel(i + 1, line) : b.getPixel(line, i + 1)) == Color.BLACK;
            if (black != in) {
                divs.add(i);
                in = black;
            }
        }
        if (in) divs.add(n);
        int[] out = new int[divs.size()];
        for (int i = 0; i < out.length; i++) out[i] = divs.get(i);
        return out;
    }
}
