/*
 * Ad view that shows HTML text in a TextSwitcher next to a 50 dp image. The constructor builds an
 * ImageGetter that resolves inline images to Android framework drawables, configures the
 * switcher's text views and starts the ad file download. It also loads any image already on disk.
 * In banner mode each update() shows the next newline-separated line of the explain text;
 * otherwise the whole text is shown.
 */
package com.cylanex.manager.views.baners.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.cylanex.manager.FileManager;
import com.cylanex.manager.imagefactory;
import com.cylanex.manager.services.DownloadMannager;
import com.cylanex.manager.services.RequestResponse;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.views.aViews.Reshaper;
import com.cylanex.tools.NewRunnable;
import com.cylanex.tools.Statics;

import java.net.URL;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Pattern;

public class PictureMessageView extends AdvView {
	private ImageView img;

	private TextSwitcher mSwitcher;
	public int index=0;
	public int allindex=0;
	public String[] explains;
	/**
	 * Maps emoticon image names in the ad HTML to names of drawables in the Android framework.
	 */
	public static HashMap<String, String> icons = new HashMap<String, String>();
	private Random random;
	private final Html.ImageGetter htmlimage;
	static {
		icons.put("angel_smile", "emo_im_angel");
		icons.put("angry_smile", "emo_im_yelling");
		icons.put("broken_heart", "emo_im_crying");
		icons.put("confused_smile", "emo_im_undecided");
		icons.put("cry_smile", "emo_im_crying");
		icons.put("devil_smile", "emo_im_yelling");
		icons.put("embarrassed_smile", "emo_im_embarrassed");
		icons.put("envelope", "ic_dialog_email");
		icons.put("heart", "emo_im_kissing");
		icons.put("kiss", "emo_im_kissing");
		icons.put("lightbulb", "btn_radio_on_focused_holo_dark");
		icons.put("omg_smile", "emo_im_surprised");
		icons.put("regular_smile", "emo_im_happy");
		icons.put("sad_smile", "emo_im_sad");
		icons.put("shades_smile", "emo_im_cool");
		icons.put("teeth_smile", "emo_im_laughing");
		icons.put("shades_smile", "emo_im_cool");
		icons.put("tongue_smile", "emo_im_tongue_sticking_out");
		icons.put("whatchutalkingabout_smile", "emo_im_lips_are_sealed");
		icons.put("wink_smile", "emo_im_winking");
	}

	public PictureMessageView(Context context, final JAdvertise advertise,final boolean isfrombanner) {
		super(context,advertise);
		htmlimage=new Html.ImageGetter() {
			
			// A source that parses as a URL is reduced to its last path segment up to the first
			// dot, so a path ending in /img/wink_smile.gif becomes "wink_smile" and then
			// "emo_im_winking". An unknown name gives id 0; getDrawable then throws, and the empty
			// LevelListDrawable is returned with no bounds.
			@Override
			public Drawable getDrawable(String source) {
				int id;
				try{
					URL url=new URL(source);
					String[] paths=url.getFile().split("/");
					source=paths[paths.length-1].split(Pattern.quote("."))[0];
				}catch(Throwable t){
					
				}
				String iconName=source;
				if(icons.containsKey(source)){
					iconName=icons.get(source);
				}
				id = context.getResources().getIdentifier(iconName,"drawable", "android");
				LevelListDrawable d = new LevelListDrawable();
				Drawable icon;
				try{
					icon=context.getResources().getDrawable(id);
					d.addLevel(0, 0,icon);
					d.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
				}catch(Exception e){
					
				}
				
				return d;
		
			}
		};
		this.isfrombanner=isfrombanner;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.RIGHT | Gravity.CENTER);
		img = new ImageView(getContext());
		mSwitcher = new TextSwitcher(getContext());
		setanmation();
		
		mSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				TextView t=null;
				// Banner text views reapply the 15 text size on every setText call.
				if(isfrombanner)
					t=new SingleLineTextView(PictureMessageView.this.getContext()){
						@Override
						public void setText(CharSequence text, BufferType type) {
							setTextSize(spToPixels(getContext(), 15));
							super.setText(text, type);
						}
					};
				else
					t=new TextView(PictureMessageView.this.getContext());
				t.setTextSize(spToPixels(PictureMessageView.this.getContext(), 15));
				t.setMaxWidth((int) dipToPixels(PictureMessageView.this.getContext(), 300));
				t.setMinimumWidth((int) dipToPixels(PictureMessageView.this.getContext(), 300));
				if(isfrombanner){
					t.setMaxHeight((int) dipToPixels(PictureMessageView.this.getContext(), 50));
					t.setMinimumHeight((int) dipToPixels(PictureMessageView.this.getContext(), 50));
				}
			
				// A repeat limit of -1 makes the marquee repeat indefinitely.
				t.setMarqueeRepeatLimit(-1);
				t.setTextColor(advertise.getFgColor(Color.BLACK));

				t.setGravity(Gravity.CENTER);
				Typeface typeFace = Statics.getDroidNaskh(PictureMessageView.this.getContext());
				if (typeFace != null)
					t.setTypeface(typeFace);
					return t;
			}
		});
		addView(mSwitcher);
		addView(img);

		// The children get layout params only when addView is called, which is why these casts
		// come after the two addView calls.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) img.getLayoutParams();
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics());
		lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics());
		lp.setMargins(2, 2, 2, 2);

		LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) mSwitcher.getLayoutParams();
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getContext().getResources().getDisplayMetrics());

		img.setPadding(0, pad, pad, pad);
		lp1.weight = 1.0f;
		lp1.setMargins(5, 10, 5, 2);
		setClickable(true);
		setOnTouchListener(this);
		// A successful download reloads the image; a failure leaves the image as it is.
		DownloadMannager.downloadFile(advertise, getContext(), new RequestResponse() {

			@Override
			public void onSuccess(Object responesString) {
				downloadCompleated();
			}

			@Override
			public void onFailure(Object responesString) {
			}
		});
		// Shows an image file that is already present without waiting for the download.
		updateImage();
		explains=advertise.getExplain().split("\n");
		getnexttext();
		// TextSwitcher fills its hidden child and then shows it, so a second call puts the full
		// text into both children.
		if(!isfrombanner)
			getnexttext();

	}

	/**
	 * Animations are re-chosen on each call, so ALL and ALLRANDOM types change per switch. In
	 * banner mode, with three lines, index goes 0, 1, 2, 0.
	 */
	private void getnexttext() {
		try{
		setanmation();
		if(isfrombanner){
			mSwitcher.setText(Html.fromHtml("<div align=\"center\">"+Reshaper.reshapeBrowser(explains[index])+"</div>",htmlimage,null));
			index=(index+1)%(explains.length);
		}
			else
			mSwitcher.setText(Html.fromHtml(Reshaper.reshapeBrowser(advertise.getExplain().replace("\n", "<\\br>")),htmlimage,null));
		}catch(Exception e){
			
		}
	}

	private void setanmation() {
		mSwitcher.setInAnimation(Animations.getAnimation(advertise.getAdv_info().in_animation, Long.valueOf(advertise.getId()), Animations.IN_ANIMATION));
		mSwitcher.setOutAnimation(Animations.getAnimation(advertise.getAdv_info().out_animation, Long.valueOf(advertise.getId()), Animations.OUT_ANIMATION));
	}

	/**
	 * Removes the image view first and then recycles its bitmap. A missing or non-bitmap drawable
	 * is caught.
	 */
	@Override
	public void doJobsAfterRemoveFromParent() {
		
		removeView(img);
		try{
		BitmapDrawable b = (BitmapDrawable) img.getDrawable();
		b.getBitmap().recycle();
		}catch(Exception e){
		
		}
	}

	@Override
	public void update() {
		getnexttext();

	}

	/**
	 * Decodes the file on the calling thread and sets the bitmap through the main-looper handler.
	 */
	public void updateImage() {
		if (advertise != null) {
			try {
				final Bitmap bitmap = imagefactory.decodeSampledBitmapFormsdcard(FileManager.getFile(advertise, getContext()));
				runingui(new NewRunnable() {
					
					@Override
					public void runn() {
						img.setVisibility(View.VISIBLE);
						img.setImageBitmap(bitmap);
					}
				});
			} catch (Exception e) {

			}

		}
	}
	public void downloadCompleated() {
		updateImage();
	}

	/**
	 * Creates the Random lazily, seeded with the current time, on first use.
	 */
	public Random getRandom() {
		if (random == null)
			random = new Random(System.currentTimeMillis());
		return random;
	}

	public void setRandom(Random random) {
		this.random = random;
	}

}
