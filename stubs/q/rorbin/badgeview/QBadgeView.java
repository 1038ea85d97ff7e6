/*
 * Stand-in for q.rorbin.badgeview.QBadgeView (a badge library that no registry here serves), written
 * from its caller MainActivity: new QBadgeView(context).bindTarget(view) puts a badge, a red dot, on
 * the top end corner of the target view.
 */
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class QBadgeView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public QBadgeView(Context context) {
        super(context);
        paint.setColor(0xffe53935);
    }

    /** Shows this badge over the target: inside it when it is a container, else beside it in its parent. */
    public QBadgeView bindTarget(View target) {
        ViewGroup host = target instanceof ViewGroup ? (ViewGroup) target : (ViewGroup) target.getParent();
        int size = (int) (10 * getResources().getDisplayMetrics().density);
        host.addView(this, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
