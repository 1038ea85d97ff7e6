/*
 * Draws a tilted corner ribbon that shows an advert title with a round count badge, and opens a
 * BadgerList dialog when tapped. The view lays out flat. fitbadger then turns the whole view by 45
 * degrees with a fill-after RotateAnimation and shifts it toward the corner chosen by position. It
 * reruns on each size change and whenever the view is made visible. Touch dispatch still sees the
 * unrotated layout, so onTouchEvent maps each point back with rotate_point and hands it to
 * Rlayout, whose short tap reaches onClick through performClick. setbadger picks the title and
 * count and posts the view updates to the main thread.
 */
package com.cylanex.manager.views.badger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylanex.manager.services.VirtualServer;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.views.aViews.AtextView;
import com.cylanex.tools.NewRunnable;
import com.cylanex.tools.Statics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

public class UpdatebarBar extends RelativeLayout implements View.OnClickListener {
	/**
	 * Pixel offsets. init sets both to 50dp, while the four-argument constructor sets both to
	 * advDistance when that is not -1.
	 */
	public int topMargin=50;
    public int leftMargin=50;
    /**
     * One of updateBar's POSITION_ constants. It decides the turn direction and the corner that
     * fitbadger shifts the ribbon toward.
     */
    public int position=updateBar.POSITION_LEFT_TOP;
    /**
     * When true, fitbadger leaves out the extra 25dp top inset it otherwise takes off for top
     * positions.
     */
    public boolean fullscreen=false;
    
	
	
	private Rlayout rootLayout;
	private badgerView badgerView;
	private TextView advText;
	

	
	public UpdatebarBar(Context context) {
		super(context);
		init(updateBar.RIBBON_TEXT);
	}
	
	public UpdatebarBar(Context context, boolean fullscreen) {
		super(context);
		this.fullscreen=fullscreen;
		init(updateBar.RIBBON_TEXT);
	}

	/**
	 * An advDistance of -1 means no distance was given, so init applies the 50dp default margins.
	 * Otherwise the margins take advDistance and the views are built directly.
	 */
	public UpdatebarBar(Context context, int position, int advHeight,
			int advDistance, String text) {
		super(context);
		this.position=position;
		if(advDistance!=-1){
			this.topMargin=advDistance;
			this.leftMargin=advDistance;
			initViews(text);
		}else{
		init(text);
		}
	}

	public UpdatebarBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(updateBar.RIBBON_TEXT);
	}
	
	private Point startPoint;
	private Point endPoint;
	private Point rotatedPoint;
	private RelativeLayout.LayoutParams params;
	/**
	 * alpha, beta, teta and omega stay -1 until fitbadger runs with a nonzero size, and from then
	 * on it recomputes them on each run.
	 */
	public int alpha=-1;
	public int beta=-1;
	
	public int seta=0;
	/**
	 * 0 for a -45 degree turn and 1 for +45. onTouchEvent adds π/2 per unit to its inverse angle.
	 */
	public float rotationdegree=0f;
	public int teta=-1;
	public int omega=-1;

	private void init(String s) {
		topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics());
		leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics());
		initViews(s);	
	}
	private void initViews(String s) {
		try {
			
			setGravity(Gravity.CENTER);
			
			
			rootLayout=new Rlayout(getContext());
			// Clicks on rootLayout come only from Rlayout.performClick after a tap mapped back to
			// flat coordinates, and land in onClick below.
			rootLayout.setOnClickListener(this);
			
			rootLayout.setGravity(Gravity.CENTER);
			
			badgerView=new badgerView(getContext());
			
			advText=new AtextView(getContext());
			advText.setText(s);
			advText.setTextColor(Color.WHITE);
			
			
			
			try {
				
				// A null drawable leaves rootLayout with no background. setBackground exists only
				// from API 16, so older devices use setBackgroundDrawable.
				Drawable d=Statics.getRobbin(getContext());
				
				if(d!=null){
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
					    rootLayout.setBackground(d);
					else
					rootLayout.setBackgroundDrawable(d);
				}
				
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			
			rootLayout.addView(advText);
			rootLayout.addView(badgerView);
			
			// The title's measured width, padding included, later drives the shift in fitbadger,
			// so these paddings also move where the ribbon lands.
			advText.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getContext().getResources().getDisplayMetrics()),  advText.getPaddingTop() +  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getContext().getResources().getDisplayMetrics()),  advText.getPaddingRight(),  advText.getPaddingBottom());
		    
		    addView(rootLayout);
		    
		    // Sizes are set through getLayoutParams after addView, because a child only has params
		    // once it has been added to a parent.
		    rootLayout.getLayoutParams().width=LayoutParams.MATCH_PARENT;
		    rootLayout.getLayoutParams().height=LayoutParams.WRAP_CONTENT;
		    
		    badgerView.getLayoutParams().width=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getContext().getResources().getDisplayMetrics());
		    badgerView.getLayoutParams().height=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getContext().getResources().getDisplayMetrics());
		    
		    
			
		} catch (Exception e) {
			
		}
	}
	
	
	/**
	 * Called by updateBar with the starting count to show.
	 */
	public void check(int key){
	    setbadger(key);
	    
	}
	
	/**
	 * Rebuilds the rotation for the current size and position. It does nothing while width or
	 * height is 0, which is why onSizeChanged and setVisibility call it again.
	 */
	public void fitbadger() {
		try{
			rotationdegree=0f;
			float rotatetheta;
			if(position==updateBar.POSITION_RIGHT_TOP||position==updateBar.POSITION_LEFT_BOTTOM){
				rotationdegree=1f;
				rotatetheta=45f;
			}else
				rotatetheta=-45f;
		if(getWidth()==0){return;}
		if(getHeight()==0){return;}
			
		this.clearAnimation();
		
		
			params=new RelativeLayout.LayoutParams(getWidth(), getHeight());
		    params.width=getWidth();
		    params.height=getHeight();
		    
		    
		    
		    // Left corners move left (-1) and top corners move up (-1). Example at density 1:
		    // width 400, height 300, title measured 200 wide, LEFT_TOP, not fullscreen gives
		    // leftMargin -1*(200-100) = -100 and topMargin -1*(150-100-25) = -25.
		    int widthCoff=(position==updateBar.POSITION_LEFT_TOP||position==updateBar.POSITION_LEFT_BOTTOM) ? -1 : 1;
		    int heightCoff=(position==updateBar.POSITION_LEFT_TOP||position==updateBar.POSITION_RIGHT_TOP) ? -1 : 1;
		    
		    params.leftMargin=widthCoff*(getWidth()/2-advText.getMeasuredWidth()/2);
			params.topMargin=heightCoff*(getHeight()/2-advText.getMeasuredWidth()/2-((position==updateBar.POSITION_RIGHT_BOTTOM||position==updateBar.POSITION_LEFT_BOTTOM||fullscreen) ? 0 : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getContext().getResources().getDisplayMetrics())));
			
			// Right and bottom margins mirror left and top. The animation reads only leftMargin
			// and topMargin.
			params.rightMargin=-params.leftMargin;
			params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin=-params.topMargin);
			
			
			// Built from the margins plus or minus half the height. For right corners both values
			// are reflected against the width, and then they are sorted so alpha is never larger
			// than beta.
			alpha=(params.width/2+params.height/2) - Math.abs(params.leftMargin) + Math.abs(params.topMargin) - (widthCoff*params.height/2);
			beta=(params.width/2+params.height/2) - Math.abs(params.leftMargin) + Math.abs(params.topMargin) + (widthCoff*params.height/2);
			if(widthCoff==1){
			alpha=alpha + (params.width)*-1;
			beta=beta + (params.width)*-1;
			alpha=alpha*-1;
			beta=beta*-1;
			}
		    
			
			// teta copies the horizontal sign, seta is 1 for bottom corners and 0 for top ones,
			// and omega is the vertical sign flipped.
			teta=widthCoff;
			seta=heightCoff==1 ? 1 : 0;
			omega=heightCoff*-1;
			
			int oldAlpha=alpha;
			alpha=Math.min(oldAlpha, beta);
			beta=Math.max(oldAlpha, beta);
			
			
			// Rotates about the view's centre and then appends a translation by the margins, so
			// the turned ribbon is pushed toward its corner.
			rotationAnimation = new RotateAnimation(0f, rotatetheta, getWidth()/2, getHeight()/2){
		    	@Override
		    	public void applyTransformation(float interpolatedTime, Transformation t) {
		    	  super.applyTransformation(interpolatedTime, t);
		    	  t.getMatrix().postTranslate(params.leftMargin, params.topMargin);
		    	}
		    };
			// A 1ms run with fillAfter keeps the final transform, which gives a still, tilted
			// drawing rather than a visible spin.
			rotationAnimation.setDuration(1);
			rotationAnimation.setRepeatCount(0);
			rotationAnimation.setFillAfter(true);// remains as you set it
			this.setAnimation(rotationAnimation);
				
		    
		}catch(Throwable e){}
	}


    private RotateAnimation rotationAnimation;
    private BadgerList blist;

	@Override
	public void onClick(View arg0) {
		// Keeps it to one dialog: a new BadgerList is made only when none exists or the last one
		// is no longer showing.
		if(blist==null||!blist.isShowing()){
		blist=new BadgerList(getContext(), UpdatebarBar.this);
		blist.show();
		}
	}
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitbadger();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
			
		// Other actions, such as MOVE, are not consumed.
		if(e.getAction()!=MotionEvent.ACTION_UP&&e.getAction()!=MotionEvent.ACTION_DOWN){return false;}
		
		// map the touch back into the unrotated ribbon's coordinates
		if(params==null){
			 // rotate_point turns by angle + π. For -3π/4 that is +π/4, which undoes the -45
			 // degree turn, and with rotationdegree 1 it is -π/4, which undoes +45. Once params
			 // exists, the animation's translation is taken off first.
			 rotatedPoint = rotate_point(e.getX(), e.getY(), -3 * Math.PI / 4-Math.PI*rotationdegree/2, new Point(getWidth()/2,getHeight()/2));
		}else{
			 rotatedPoint = rotate_point(e.getX()-params.leftMargin, e.getY()-params.topMargin, -3 * Math.PI / 4-Math.PI*rotationdegree/2, new Point(getWidth()/2,getHeight()/2));
		}
			return rootLayout.onRotatedTouchEvent(e,rotatedPoint);
	}
	
	
	/**
	 * Computes centre + R(angle)·(centre − point), which equals a turn of the point by angle + π
	 * radians. Results are truncated to whole pixels.
	 */
	public Point rotate_point(double x, double y, double angle, Point around) {
		  return new Point(
				  (int) (Math.cos(angle) * (around.x - x) - Math.sin(angle) * (around.y - y) + around.x),(int) ( Math.sin(angle) * (around.x - x) + Math.cos(angle) * (around.y - y) + around.y));
	}
	
	
	
	/**
	 * Ignores normal touch dispatch and reacts only through onRotatedTouchEvent, which receives
	 * coordinates that are already unrotated.
	 */
	public class Rlayout extends RelativeLayout {
		/**
		 * Longest press, in ms, that still counts as a tap.
		 */
		private static final int MAX_CLICK_DURATION = 400;
		private long startClickTime;
		
		public Rlayout(Context context) {
			super(context);
		}

		public Rlayout(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public Rlayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		
		
		

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return false;
		}
		
		
		/**
		 * Returning false outside this layout's rect leaves the touch unconsumed. Inside it, DOWN
		 * stamps the time and an UP less than 400ms later fires performClick.
		 */
		public boolean onRotatedTouchEvent(MotionEvent ev,Point rotatedPoint){
			
			int location[] = { 0, 0 };
			this.getLocationInWindow(location);
			Rect rect = new Rect(location[0], location[1], location[0] + this.getWidth(), location[1] + this.getHeight());
			
			
			int location2[] = { 0, 0 };
			UpdatebarBar.this.getLocationInWindow(location2);
			// rotatedPoint is in UpdatebarBar's local coordinates, so adding that view's window
			// offset puts it in the same window space as rect.
			if (!rect.contains(rotatedPoint.x+location2[0],  rotatedPoint.y+location2[1])) return false;
			
			switch (ev.getAction()) {
		    case MotionEvent.ACTION_DOWN: {
		    	
		    	startClickTime= Calendar.getInstance().getTimeInMillis();
		        break;
		    }
		    case MotionEvent.ACTION_UP: {
		    	if (Calendar.getInstance().getTimeInMillis()-startClickTime<MAX_CLICK_DURATION) {
		    		performClick();
		    	}
		        break;
		    }
		}
			
			
			return true;
		}
	}


	@Override
	public void setVisibility(int visibility) {
		// Also hides or shows the parent when it is a RelativeLayout, such as the updateBar that
		// holds this ribbon. It refits on VISIBLE because the size may have changed while hidden.
		super.setVisibility(visibility);
		ViewParent parent=this.getParent();
		if(parent!=null&&parent instanceof RelativeLayout){
			((RelativeLayout)parent).setVisibility(visibility);
		}
		if(visibility==View.VISIBLE){
			fitbadger();
		}
	}
    
    
	/**
	 * Shows the most frequent advert title longer than 2 characters among unseen badger adverts, or
	 * RIBBON_TEXT if there is none or the lookup fails. On a tie, the first key found in HashMap
	 * order wins.
	 */
	public void setbadger(final int key) {
		// Any failure, even one before the default is assigned, ends with RIBBON_TEXT.
		String title="";
		
		
		try {
			ArrayList<JAdvertise> advs = VirtualServer.GetServer(this.getContext()).getAllAdv(JAdvertise.MAIN_TYPE_BADGER, true);
			HashMap<String, Integer> headers=new HashMap<String,Integer>();
			
			title=updateBar.RIBBON_TEXT;
			for(JAdvertise adv:advs){
				if(adv.getAdv_info().title!=null&&adv.getAdv_info().title.length()>2){
					if(headers.containsKey(adv.getAdv_info().title)){
						headers.put(adv.getAdv_info().title, headers.get(adv.getAdv_info().title) + 1);
					}else{
						headers.put(adv.getAdv_info().title, 1);
					}
					
				}
				
			}
			
			// Example: titles Sale, Sale, News give counts 2 and 1, so Sale is shown.
			int maxCount=0;
			Set<String>titles=headers.keySet();
			for(String candidate:titles){
				if(headers.get(candidate)>maxCount){
					maxCount=headers.get(candidate);
					title=candidate;
				}
			}
			
			
		} catch (Throwable e1) {
			title=updateBar.RIBBON_TEXT;
		}
		
		
		
		// Copied to a final local so the posted runnable can capture it.
		final String shownTitle=title;
		
		
		try {
			// The view changes run on the main looper, while the advert query above runs on the
			// caller's thread. post is retried until it returns true. A count of 0 or less hides
			// the ribbon and, through setVisibility, its parent.
			Handler h=new Handler(Looper.getMainLooper()); 
			while(!h.post(new NewRunnable() {
				@Override
				public void runn() {
					UpdatebarBar.this.setVisibility(key<=0 ? View.INVISIBLE : View.VISIBLE);
					badgerView.setText(""+key);
					advText.setText(shownTitle);
				}
			})){
				
			}
		} catch (Throwable e1) {
			
		}
	}
}
