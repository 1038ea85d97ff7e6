/*
 * Builds and posts an Android notification for an advertisement. showNotification is the entry
 * point: it skips watched ads and hands easy-install ads to VirtualServer.deportAdvertise when
 * external storage cannot be written. Otherwise it makes sure the picture file is downloaded,
 * retrying up to ten attempts. The two-argument showNotifi then makes sure an easy-install ad's
 * install file is present before calling the three-argument version. That version copies the
 * install file out if asked, builds the notification's text, style, icon, sound, lights and
 * buttons, and posts it under the ad id. Finally it reports the ad shown to VirtualServer.
 */
package com.cylanex.manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.cylanex.manager.db.DbInspector;
import com.cylanex.manager.services.AnswerRecvier;
import com.cylanex.manager.services.DownloadMannager;
import com.cylanex.manager.services.RequestResponse;
import com.cylanex.manager.services.VirtualServer;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.services.annotation.JButton;
import com.cylanex.manager.views.aViews.Reshaper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

public class NotifiManager {

    /**
     * Looks for the drawable by name in the app's package first, then in the framework "android"
     * package. Returns 0 if neither has it.
     */
    private static int getIcon(String name, Context mContext) {
        int icon = mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
        if (icon == 0)
            icon = mContext.getResources().getIdentifier(name, "drawable", "android");
        return icon;
    }

    /**
     * Broadcast to AnswerRecvier that carries the click type and the whole ad as JSON under "ADV".
     * Both the content intent and every button intent start from this.
     */
    public static Intent getRightIntentForNotification(JAdvertise adv, Context context) {
        Intent i = new Intent(context, AnswerRecvier.class);
        i.putExtra(Intent.EXTRA_TEXT, AnswerRecvier.TYPE_THIS_WAS_CLICKED);
        i.putExtra("ADV", new Gson().toJson(adv));
        return i;
    }

    /**
     * The id must be the ad id cast to int, matching the one given to notify. Errors are ignored.
     */
    public static void hideNotification(int id, Context mContext) {
        try {
            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
        } catch (Exception e) {
        }
    }

    public static void showNotifi(final JAdvertise adv, final Context context) {
        if (adv.isEasyInstall()) {
            if (FileManager.canWriteInsdCard()) {
                if (FileManager.getFile(adv, context, FileManager.FILE_TYPE_EASY_INSTALL) != null) {
                    showNotifi(adv, context, true);
                } else {
                    // The counter lives on the ad object. Each failure adds one and retries while
                    // the count stays under 10, so there are at most ten attempts. Once they run
                    // out, nothing is shown on this path.
                    adv.DownloadRetray = 0;
                    DownloadMannager.downloadFile(adv, context, new RequestResponse() {
                        @Override
                        public void onFailure(Object o) {
                            if (++adv.DownloadRetray < 10) {
                                DownloadMannager.downloadFile(adv, context, this, FileManager.FILE_TYPE_EASY_INSTALL);
                            }
                        }

                        @Override
                        public void onSuccess(Object o) {
                            try {
                                // Re-enters this method. It takes the branch above only if the
                                // download left a type EASY_INSTALL row for getFile to find.
                                NotifiManager.showNotifi(adv, context);
                            } catch (Throwable th) {

                            }
                        }
                    }, FileManager.FILE_TYPE_EASY_INSTALL);
                }
            } else {
                // External storage cannot be written, so the ad is dropped through the server
                // instead of being shown.
                VirtualServer.GetServer(context).deleteAdvertise(adv);

            }
        } else
            showNotifi(adv, context, false);
    }

    /**
     * When isCopyedToSdcard is true, the install file is copied to external storage first. If that
     * copy fails, the ad's JAdvertise row is deleted and no notification is posted.
     */
    public static void showNotifi(final JAdvertise adv, final Context context, boolean isCopyedToSdcard) {
        String bgimage = FileManager.getFile(adv, context);
        if (isCopyedToSdcard) {
            String copyed = FileManager.copyToSdcard(FileManager.getFile(adv, context, FileManager.FILE_TYPE_EASY_INSTALL));
            if (copyed == null) {
                try {
                    DbInspector.Delete(JAdvertise.class, " id=? ", new String[]{"" + adv.getId()}, context);
                } catch (Throwable th) {

                }
                return;
            }
        }
        // Marks the ad shown before the notification is built, so this stands even if a later step
        // throws.
        adv.setshowed(context);
        Bitmap image = null;

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, adv.getChanelId()).
                        setContentTitle(adv.getTitle()).
                        setContentText(Reshaper.reshape(adv.getExplain()));
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        try {
            image = BitmapFactory.decodeFile(bgimage);
        } catch (Exception e) {
        }
        if (image != null) {
            builder.setLargeIcon(image);
        }
        // Big-picture ads show the downloaded image. Inbox ads split the text on newlines: every
        // line but the last is a row, and the last becomes the summary. For example, "a\nb\nc"
        // gives rows a and b with summary c, while single-line text gives no rows.
        if (adv.getAdv_info().getAdvtype() == JAdvertise.NOTIFI_TYPE_BIGIMAGE) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.setSummaryText(Reshaper.reshape(adv.getExplain()));
            bigPictureStyle.setBigContentTitle(Reshaper.reshape(adv.getTitle()+""));
            if (image != null)
                bigPictureStyle.bigPicture(image);
            builder.setStyle(bigPictureStyle);
        } else if (adv.getAdv_info().getAdvtype() == JAdvertise.NOTIFI_TYPE_INBOX) {
            String[] lines = adv.getExplain().split("\n");
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(adv.getTitle());
            for (int i = 0; i < lines.length - 1; i++) {
                inboxStyle.addLine(Reshaper.reshape(lines[i]));
            }
            inboxStyle.setSummaryText(Reshaper.reshape(lines[lines.length - 1]));
            builder.setStyle(inboxStyle);
        }

        int icon = 0;
        try {
            // An empty icon name is replaced by "m_ara_logo", and the replacement is written back
            // into the ad info.
            if (adv.getAdv_info().icon_name == null || adv.getAdv_info().icon_name.equals(""))
                adv.getAdv_info().icon_name = "m_ara_logo";
            icon = (getIcon(adv.getAdv_info().icon_name, context));
            // Fallbacks in order: the named drawable in the app or framework, then the app
            // meta-data value read as an int resource id, then the same value read as a string
            // name or path.
            if (icon == 0) {
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = app.metaData;
                if (bundle != null) {
                    icon = bundle.getInt(VirtualServer.APP_ICON_META_DATA, 0);
                    if (icon == 0) {
                        String name = app.metaData.getString(VirtualServer.APP_ICON_META_DATA);
                        if (name != null) {
                            // Takes the segment before the extension: "res/drawable/logo.png"
                            // splits into res, drawable, logo, png, giving "logo"; a bare
                            // "logo" is taken as it is.
                            String[] names = name.split("[/.]");
                            icon = context.getResources().getIdentifier(
                                    names[Math.max(names.length - 2, 0)], "drawable", context.getPackageName());
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // If still 0, tries a drawable of that name in a fixed other package. If that is also
        // missing, uses the app's own icon, so the small icon is never left unset.
        if (icon == 0) {
            icon = context.getResources().getIdentifier("m_ara_logo", "drawable", "com.ara.advertise");
            if (icon == 0) {
                icon = context.getApplicationInfo().icon;
            }
        }

        builder.setSmallIcon(icon);
        builder.setTicker(Reshaper.reshape(adv.getExplain()));

        if (adv.haveSound()) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent resultIntent = getRightIntentForNotification(adv, context);
        // The request code is the ad id. FLAG_UPDATE_CURRENT replaces the extras of an earlier
        // PendingIntent with the same code, so posting the same ad again refreshes its JSON.
        PendingIntent resultPendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        (int) adv.getId(),
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        builder.setContentIntent(resultPendingIntent);

        builder.setContentText(Reshaper.reshape(adv.getExplain()));
        try {
            // Buttons are added in the order Collections.sort gives. If anything throws, the rest
            // are skipped and the notification is still posted.
            ArrayList<JButton> buttons = adv.getAdv_info().getButtons();

            if (buttons != null && buttons.size() > 0) {
                Collections.sort(buttons);
                for (JButton button : buttons) {
                    Intent i = getRightIntentForNotification(adv, context);
                    i.putExtra("FROM_BUTTONS", true);
                    i.putExtra("BUTTON_INFO", new Gson().toJson(button));
                    // The request code counts down from Integer.MAX_VALUE to keep clear of the
                    // content intent's code, three codes (the button types) per advertisement.
                    // For example, id 5 and type 2 give 2147483630. Two buttons of the same type
                    // share one PendingIntent, and the later one's extras win.
                    PendingIntent p = PendingIntent.getBroadcast(context, (Integer.MAX_VALUE - (int) adv.getId() * 3 - button.type), i, PendingIntent.FLAG_UPDATE_CURRENT);
                    // getIcon returns 0 when the button's icon name matches no drawable in either
                    // package.
                    builder.addAction(getIcon(button.icon, context), button.title, p);
                }
            }
        } catch (Throwable th) {

        }

        builder.setContentTitle(adv.getTitle());
        // Priority is read on Android versions before 8. From 8 on, the channel's importance set
        // below decides.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        if (adv.haveLight()) {
            // The second and third arguments are the light's on and off times in milliseconds,
            // cast down from long.
            builder.setLights(adv.getBgColor(0xFFF6B221), (int) adv.getMineTime(1000L), (int) adv.getTextTime(5000L));
        }
        if (adv.getAdv_info().is_ongoing == 1) {
            builder.setOngoing(true);
        }
        // A channel is created on each post. Android keeps an existing channel's importance once
        // it is created, so later values do not change it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(adv.getChanelId(), adv.getTitle(), NotificationManager.IMPORTANCE_HIGH);

            if (adv.haveLight()) {
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(adv.getBgColor(0xFFF6B221));
            }
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Posting with the same id replaces an earlier notification for this ad.
        notificationManager.notify((int) adv.getId(), builder.build());
        VirtualServer.GetServer(context).AdvShowed(adv);
        VirtualServer.GetServer(context).Wakeup(adv);

    }

    /**
     * An ad that is already watched returns without doing anything.
     */
    public static void showNotification(final JAdvertise adv, final Context context) {
        if (adv.isWatched()) return;
        // Easy-install ads need writable external storage. Without it, the ad is passed to
        // deportAdvertise and not shown.
        if (adv.isEasyInstall() && !FileManager.canWriteInsdCard()) {
            VirtualServer.GetServer(context).deportAdvertise(adv);
            return;
        }
        // With no context-type argument, getFile looks for the PICURL picture file.
        if (FileManager.getFile(adv, context) != null)
            showNotifi(adv, context);
        else {
            adv.DownloadRetray = 0;
            DownloadMannager.downloadFile(adv, context, new RequestResponse() {
                @Override
                public void onFailure(Object o) {
                    // After the tenth failure the notification is shown anyway. With no image file
                    // found, the decode yields no large icon or big picture.
                    if (++adv.DownloadRetray < 10) {
                        DownloadMannager.downloadFile(adv, context, this);
                    } else
                        NotifiManager.showNotifi(adv, context);
                }

                @Override
                public void onSuccess(Object o) {
                    NotifiManager.showNotifi(adv, context);
                }
            });
        }
    }


}
