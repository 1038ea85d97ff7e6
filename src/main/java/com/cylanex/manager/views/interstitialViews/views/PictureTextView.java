/*
 * Shows an image ad with its text underneath. A vertical layout holds a loading spinner, a hidden
 * ImageView and a TextView with the ad's explain text. A background task finds the image file,
 * downloading it first when FileManager has no path, then decodes it and posts the bitmap to the
 * main thread, where the image replaces the spinner. When the view leaves its parent, the image is
 * detached and its bitmap recycled.
 */
package com.cylanex.manager.views.interstitialViews.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylanex.manager.FileManager;
import com.cylanex.manager.services.DownloadMannager;
import com.cylanex.manager.services.RequestResponse;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.views.aViews.Reshaper;
import com.cylanex.manager.views.baners.views.AdvView;
import com.cylanex.tools.NewRunnable;
import com.cylanex.tools.Statics;

public class PictureTextView extends InterstitialView {
    public ImageView image;
    public TextView txt;
    private ProgressBar loading;

    public PictureTextView(Context context, JAdvertise advertise) {
        super(context, advertise);
        init();
    }

    private void init() {
        final LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        loading = new ProgressBar(getContext());
        loading.setIndeterminate(true);
        layout.addView(loading);
        layout.setGravity(Gravity.CENTER);
        loading.getLayoutParams().width = loading.getLayoutParams().WRAP_CONTENT;
        loading.getLayoutParams().height = loading.getLayoutParams().WRAP_CONTENT;

        ((LinearLayout.LayoutParams) loading.getLayoutParams()).weight = 1f;

        image = new ImageView(getContext());
        txt = new TextView(getContext());
        setOnTouchListener(this);
        layout.addView(image);
        // GONE rather than INVISIBLE, so the image takes no space until its bitmap arrives.
        image.setVisibility(View.GONE);
        layout.addView(txt);
        ((LinearLayout.LayoutParams) image.getLayoutParams()).weight = 1f;
        image.getLayoutParams().width = image.getLayoutParams().MATCH_PARENT;

        txt.getLayoutParams().height = txt.getLayoutParams().WRAP_CONTENT;
        txt.getLayoutParams().width = txt.getLayoutParams().MATCH_PARENT;
        this.addView(layout);
        layout.getLayoutParams().width = image.getLayoutParams().MATCH_PARENT;
        layout.getLayoutParams().height = image.getLayoutParams().MATCH_PARENT;

        txt.setTextSize(AdvView.spToPixels(getContext(), 15f));
        // A limit of -1 repeats the marquee indefinitely.
        txt.setMarqueeRepeatLimit(-1);
        txt.setTextColor(advertise.getFgColor(Color.BLACK));
        txt.setGravity(Gravity.CENTER);
        // If no typeface is returned, the default font stays.
        Typeface typeface = Statics.getDroidNaskh(getContext());
        if (typeface != null)
            txt.setTypeface(typeface);
        // Newlines become <br> because Html.fromHtml ignores plain line breaks. The text is
        // reshaped before parsing.
        txt.setText(Html.fromHtml(Reshaper.reshapeBrowser(advertise.getExplain().replaceAll("\n", "<br>"))));

        // Decodes the ad image off the main thread. The Context is passed as the task parameter.
        new AsyncTask<Context, Integer, Bitmap>() {

            @Override
            public Bitmap doInBackground(Context... param) {
                Context c = param[0];
                try {
                    String path = FileManager.getFile(advertise, c);
                    // If the file is not cached yet, the download starts and null is returned, so
                    // the normal onPostExecute returns early. The download's onSuccess decodes the
                    // file and calls onPostExecute itself on whatever thread the callback uses,
                    // which is why the UI update is posted through a main-looper Handler.
                    if (path == null) {
                        DownloadMannager.downloadFile(advertise, c, new RequestResponse() {
                            @Override
                            public void onFailure(Object error) {

                            }

                            @Override
                            public void onSuccess(Object res) {
                                Bitmap bmp = BitmapFactory.decodeFile(FileManager.getFile(advertise, c));
                                onPostExecute(bmp);
                            }
                        });
                        return null;
                    }
                    return BitmapFactory.decodeFile(path);
                } catch (Throwable t) {
                    return null;
                }
            }

            @Override
            public void onPostExecute(final Bitmap bitmap) {
                // A null bitmap, from a failed decode or a pending download, leaves the spinner in
                // place.
                if (bitmap == null)
                    return;
                try {
                    Handler h = new Handler(Looper.getMainLooper());
                    // retry until the runnable is queued on the main thread
                    while (!h.post(new NewRunnable() {
                        @Override
                        public void runn() {
                            // UI errors are swallowed, for example if the view is already gone.
                            try {
                                image.setImageBitmap(bitmap);
                                image.setVisibility(View.VISIBLE);
                                loading.setVisibility(View.GONE);
                                image.invalidate();
                                image.requestLayout();
                            } catch (Throwable t) {
                            }
                        }
                    })) ;
                } catch (Throwable t) {
                }
            }
        }.execute(getContext());
    }

    /**
     * The image is detached before its bitmap, if it has one yet, is recycled, so it is not drawn
     * with freed pixels.
     */
    @Override
    public void doJobsAfterRemoveFromParent() {
        super.doJobsAfterRemoveFromParent();
        removeView(image);
        if (image.getDrawable() != null)
            ((BitmapDrawable) image.getDrawable()).getBitmap().recycle();
    }
}
