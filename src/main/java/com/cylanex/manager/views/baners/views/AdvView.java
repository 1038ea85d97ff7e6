/*
 * Abstract base for a single ad view. The static factory picks a subclass from the ad's type. The
 * constructor sets up the background and the label paint. dispatchDraw overlays a base-site label
 * with a close mark in the bottom-left corner, and onTouch turns short taps into either a
 * base-site click or an ad click. startRunning schedules a runnable on a main-looper handler that
 * calls update() every getadvtexttime() milliseconds while the view has a parent. Drawing and
 * hit-testing share labelInset, p, basesite and drawbaseSite.
 */
package com.cylanex.manager.views.baners.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.cylanex.manager.services.VirtualServer;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.tools.NewRunnable;
import com.cylanex.tools.Statics;

import java.util.Calendar;

public abstract class AdvView extends LinearLayout implements View.OnTouchListener {
	/**
	 * Converts density-independent pixels to pixels with the display metrics, so 4 dp on a
	 * density-2.0 screen gives 8 px.
	 */
	public static float dipToPixels(Context context, float dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipValue, metrics);

	}

	/**
	 * Type 2 or 5 gives a WebAdvView, type 1 a PictureMessageView, and any other type an
	 * emptyAdvview.
	 */
	public static AdvView getRightAdvView(JAdvertise advertise, Context context,
			boolean isfrombanner) {

		if (advertise.getAdv_info().getAdvtype() == 2||advertise.getAdv_info().getAdvtype() == 5) {
			return new WebAdvView(context, advertise,isfrombanner);
		}
		if (advertise.getAdv_info().getAdvtype() == 1) {
			return new PictureMessageView(context, advertise,isfrombanner);
		}
		return new emptyAdvview(context, advertise,isfrombanner);
		
		
	}

	public static float spToPixels(Context context, float spValue) {
		return spValue;
	}

	public String ADV_CLICK_LOCK = "";

	/**
	 * The server is told only when more than 1000 ms have passed since lastclick, or when the
	 * difference is negative. lastclick is updated on every call, so taps at 10000, 10500 and
	 * 11200 ms report only the first. The listener below is called on every call, even when the
	 * report was skipped.
	 */
	public void advClicked() {
		synchronized (ADV_CLICK_LOCK) {
			try {
				if (System.currentTimeMillis() - lastclick > 1000 || System.currentTimeMillis() - lastclick < 0)
				VirtualServer.GetServer(getContext()).AdvClicked(advertise,true,null);
				lastclick = System.currentTimeMillis();
			} catch (Throwable e) {

			}
			ADV_CLICK_LOCK.notifyAll();
		}

		try {
			if (adClickListener != null)
				adClickListener.advertiseClicked(advertise);
		} catch (Exception e) {

		}
	}

	/**
	 * Measured once, on the first draw that shows the label, and then reused for placing the close
	 * mark.
	 */
	public Rect closeMarkBounds;

	public Handler handler;
	public Rect labelBounds;
	public RectF labelBox;
	private boolean drawbaseSite = false;
	/**
	 * Each run calls update() and then reposts itself after getadvtexttime(). The chain stops once
	 * the view has no parent, because nothing is reposted.
	 */
	public class runnable extends NewRunnable{
		public boolean runn=true;
		@Override
		public void runn() {
			synchronized (AdvView.this) {

				try {
					try {
						update();
					} catch (Exception e) {

					}
					if (getParent() != null) {
						while (!handler.postDelayed(this, getadvtexttime())) {

						}
					}
				} catch (Throwable e) {

				}
				AdvView.this.notifyAll();
			}
		}
		
	}
	public runnable curentrunnable;
	private static final int MAX_CLICK_DURATION = 500;
	private static final int MAX_FINGER_MOVEMENT = 100;
	public JAdvertise advertise;
	public boolean isfrombanner=true;
	public int labelInset=1;
	public Paint p = new Paint();
	public String basesite = "";
	private long startClickTime;
	/**
	 * labelInset is a 4 dip inset used both to draw the base-site label and to hit-test it in onTouch, so
	 * both places must change together.
	 */
	public AdvView(Context context,JAdvertise advertise) {
		super(context);
		this.advertise=advertise;
		// Uses the context's main looper, so posted runnables run on the UI thread.
		if (handler == null) {
			handler = new Handler(context.getMainLooper());
		}
		// Label text is 10 dp, for example 20 px at density 2.0.
		int textSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
						.getDisplayMetrics());
		p.setTextSize(textSize);
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		p.setColor(Color.WHITE);
		labelInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				4, getResources().getDisplayMetrics());
		// A background color of 0 means none was given, so a drawable chosen by ad type is used
		// instead; otherwise the color is used, with white as the default.
		if (advertise.getBgColor(0) == 0) {
			try {
				Drawable backgroundDr;
				backgroundDr = Statics.getbg(getContext(), advertise.getType());
				if (backgroundDr != null) {
					// setBackground exists only from API 16; older versions need
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						setBackground(backgroundDr);				
					}
					else{
						setBackgroundDrawable(backgroundDr);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				
			}
		} else
			setBackgroundColor(advertise.getBgColor(Color.WHITE));
		setGravity(Gravity.CENTER);
		// The label is drawn and hit-tested only when the base site is non-null and non-empty.
		drawbaseSite = advertise.getAdv_info().basesite != null
				&& !advertise.getAdv_info().basesite.equals("");

	}

	@Override
	public boolean equals(Object o) {
		// Two views are equal when they show equal advertisements.
		if(o instanceof AdvView){
			return advertise.equals(((AdvView) o).advertise);
		}
		return false;
	}

	@Override
	public void dispatchDraw(Canvas canvas) {

		// Children are drawn first so the label is painted over them.
		super.dispatchDraw(canvas);
		if (drawbaseSite)
			try {
				basesite = advertise.getAdv_info().basesite;
				p.setColor(0x66000000);
				int height = getHeight() - getPaddingBottom();
				int y = height - labelInset;
				int left = getPaddingLeft() + labelInset;
				int x = left;
				if (closeMarkBounds == null) {
					closeMarkBounds = new Rect();
					p.getTextBounds("×", 0, 1, closeMarkBounds);
				}
				// labelBounds is measured only once, with "××" appended to leave room for the close mark. If
				// basesite changes later, the box keeps its first size.
				if (labelBounds == null) {
					labelBounds = new Rect();
					p.getTextBounds(basesite + "××", 0,
							basesite.length() + 2, labelBounds);
				}
				// With a height of 100, no bottom padding and labelInset 8, y is 92. A label
				// height of 20 then puts the box top at 92 - 3 - 20 = 69, and the box runs down to
				// the bottom padding.
				labelBox = new RectF(getPaddingLeft(), y - 3
						- labelBounds.height(), x + 3
						+ labelBounds.width(), getHeight()
						- getPaddingBottom());
				canvas.drawRoundRect(labelBox, labelInset, labelInset,
						p);
				p.setColor(0x66000000);

				// dark outline around the base site text
				canvas.drawText(basesite, x + 1, y - 1, p);
				// The eight dark draws surround the white draw at (x + 2, y - 2) by one pixel on
				// each side.
				canvas.drawText(basesite, x + 1, y - 2, p);
				canvas.drawText(basesite, x + 1, y - 3, p);
				canvas.drawText(basesite, x + 2, y - 1, p);
				canvas.drawText(basesite, x + 2, y - 3, p);

				canvas.drawText(basesite, x + 3, y - 2, p);
				canvas.drawText(basesite, x + 3, y - 3, p);
				canvas.drawText(basesite, x + 3, y - 1, p);
				p.setColor(Color.WHITE);
				canvas.drawText(basesite, x + 2, y - 2, p);

				// The close mark sits 1.5 mark-widths in from the box's right edge, with its
				// baseline 1.5 mark-heights below the box top.
				if (closeMarkBounds != null && labelBox != null)
					canvas.drawText(
							"×",
							labelBox.right - closeMarkBounds.width()
									* 1.5f, labelBox.top
									+ closeMarkBounds.height() * 1.5f, p);
			} catch (Throwable t) {
			}
	}

	public abstract void doJobsAfterRemoveFromParent();

	/**
	 * Falls back to 3000 ms when the ad's text time can't be read.
	 */
	public long getadvtexttime() {
		try {
			return advertise.getTextTime();
		} catch (Exception e) {

		}
		return 3000;
	}

	public void hide() {
		setparentVisiblity(GONE);

	}

	/**
	 * Runs the subclass cleanup and ignores any exception it throws.
	 */
	public void removedFromParent() {
		try {
			doJobsAfterRemoveFromParent();
		} catch (Exception e) {

		}
	}

	public void runingui(Runnable runnable) {
		if (handler != null) {

			while (!handler.post(runnable)) {
			}
		}
	}

	/**
	 * When the parent is a baseAdView, it is also told which child changed, along with the new
	 * visibility.
	 */
	private void setparentVisiblity(int visibilty) {
		try {
			setVisibility(visibilty);

			ViewParent parent = getParent();
			if (parent instanceof baseAdView)
				((baseAdView) parent).setVisibility(visibilty, this);
		} catch (Exception e) {

		}

	}

	public void show() {
		setparentVisiblity(VISIBLE);
		ViewParent parent = getParent();
		if (parent instanceof baseAdView)
			((baseAdView) parent).showed(this);
	}
	/**
	 * Does nothing when the view has no parent. The first update runs after one getadvtexttime()
	 * delay, not at once.
	 */
	public void startRunning() {
		if(getParent()==null){
			return;
		}
		synchronized (this) {
		
			try {
				curentrunnable = new runnable();
				while (!handler.postDelayed(curentrunnable,
						getadvtexttime())) {

				}
			} catch (Throwable e) {

			}
			
			notifyAll();
		}
	}

	public void update() {

	}

	public long lastclick = 0;
	/**
	 * Starting at -1000, an ACTION_UP with no earlier ACTION_DOWN is rejected as a tap: an up at x
	 * = 50 is 1050 px away.
	 */
	public float lastx = -1000;
	public float lasty=-1000;
	public AdClickListener adClickListener;
	/**
	 * A tap is an up event that moved less than 100 px on each axis, took less than 500 ms and
	 * lies inside the view. The event is consumed unless can_view_click is 1; any exception makes
	 * it unconsumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try{											
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				startClickTime = Calendar.getInstance().getTimeInMillis();
				lastx= event.getX();
		        lasty= event.getY();
				break;
			}
			case MotionEvent.ACTION_UP: {
				long clickDuration = Calendar.getInstance().getTimeInMillis()
						- startClickTime;
				if (Math.abs(event.getX()-lastx)<MAX_FINGER_MOVEMENT&&Math.abs(event.getY()-lasty)<MAX_FINGER_MOVEMENT && clickDuration < MAX_CLICK_DURATION) {
					if (event.getX() > -1
							&& event.getX() < getWidth()
							&& event.getY() > -1
							&& event.getY() < getHeight()) {

						int height = getHeight() - getPaddingBottom();
						int y = height - labelInset;
						int left = getPaddingLeft() + labelInset;
						int x = left;
						// The hit area uses the bounds of the plain basesite text, which
						// dispatchDraw fills in. The drawn box was measured with "××" appended, so
						// it is wider than the hit area.
						Rect basesiteBounds = new Rect();
						p.getTextBounds(basesite, 0, basesite.length(),
								basesiteBounds);
						// A tap in the bottom-left label area, drawn when the ad has a base site,
						// opens the base site and goes through a baseAdView parent when one exists.
						// Any other tap counts as an ad click.
						if (drawbaseSite && event.getX() > 0
								&& event.getX() < x + basesiteBounds.width()
								&& event.getY() > y - basesiteBounds.height()
								&& event.getY() < getHeight()) {

							ViewParent parent = getParent();
							if (parent != null && parent instanceof baseAdView) {
								// A baseAdView parent handles the base-site click, and its result
								// becomes the touch result.
								return ((baseAdView) parent).BaseSiteClicked();
							} else
								VirtualServer.GetServer(
										getContext()).OpenBaseSite(advertise);
						} else
							clicked();

					}

				}
				break;
			}

			}

			try {
                // The return of true or false here applies to both down and up events.
                return advertise.getAdv_info().can_view_click!=1;
			} catch (Throwable t) {
				return false;
			}
		}catch(Throwable t){
			return false;
		}
	
	}

	private void clicked() {
		advClicked();
	}

	public static interface AdClickListener {

		public void advertiseClicked(JAdvertise advertise);

	}
	public void setAdClickListener(AdClickListener adClickListener) {
		this.adClickListener = adClickListener;
	}

}
