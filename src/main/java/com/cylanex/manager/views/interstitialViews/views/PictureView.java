/*
 * Shows an image-only advertisement. A centered spinner is shown until a background task finds the
 * ad's image file, downloading it first when FileManager has no path, and decodes it. The bitmap
 * is then posted to the main thread, where a fitted ImageView replaces the spinner. On removal
 * from the parent, the image is detached and its bitmap recycled.
 */
package com.cylanex.manager.views.interstitialViews.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cylanex.manager.FileManager;
import com.cylanex.manager.services.DownloadMannager;
import com.cylanex.manager.services.RequestResponse;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.tools.NewRunnable;

public class PictureView extends InterstitialView {
    public ImageView image;
    private ProgressBar loading;

    public PictureView(Context context, JAdvertise advertise) {
        super(context, advertise);
        init();
    }

    private void init() {

        loading = new ProgressBar(getContext());
        loading.setIndeterminate(true);
        addView(loading);
        // Centers the spinner within this view while the image is hidden.
        setGravity(Gravity.CENTER);
        loading.getLayoutParams().width = loading.getLayoutParams().WRAP_CONTENT;
        loading.getLayoutParams().height = loading.getLayoutParams().WRAP_CONTENT;

        addView(image = new ImageView(getContext()));
        setOnTouchListener(this);
        // FIT_CENTER keeps the image's aspect ratio and centers it within the full-size view.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.getLayoutParams().width = image.getLayoutParams().MATCH_PARENT;
        image.getLayoutParams().height = image.getLayoutParams().MATCH_PARENT;
        // Hidden until a bitmap is decoded, so only the spinner shows.
        image.setVisibility(View.GONE);

        new AsyncTask<Context, Integer, Bitmap>() {

            @Override
            public Bitmap doInBackground(Context... param) {
                Context c = param[0];
                try {
                    String path = FileManager.getFile(advertise, c);
                    // If the file is not cached, the download starts and null is returned at once.
                    // The download's onSuccess decodes the file and calls onPostExecute directly,
                    // possibly off the main thread, so the UI work goes through a main-looper
                    // Handler.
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
                // A null bitmap, from a pending download or a failed decode, leaves the spinner
                // visible.
                if(bitmap == null)
                    return;
                try {
                    Handler h = new Handler(Looper.getMainLooper());
                    // retry until the runnable is queued on the main thread
                    while (!h.post(new NewRunnable() {
                        @Override
                        public void runn() {
                            // UI errors are swallowed, for example when the view has already been
                            // removed.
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

    @Override
    public void doJobsAfterRemoveFromParent() {
        super.doJobsAfterRemoveFromParent();
        removeView(image);
        if (image.getDrawable() != null)
            ((BitmapDrawable) image.getDrawable()).getBitmap().recycle();
    }
}
