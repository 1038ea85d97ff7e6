/*
 * Small utilities: one plays the default notification sound once, at a volume scaled to the
 * notification stream, and the others append text lines to a file on external storage.
 */
package com.cylanex.tools;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;

public class mediaplayer {
    public static void playSound(Context mContext) {

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        MediaPlayer mediaPlayer = MediaPlayer.create(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // no default notification sound, or it cannot be loaded
        if (mediaPlayer == null)
            return;

        try {

            //                0-7
            float volume = (float) (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / 7.0);
            // The stream volume divided by 7 gives the player level, e.g. 5 gives about 0.71; if
            // this fails, the player keeps its default volume.
            mediaPlayer.setVolume(volume, volume);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Releasing on completion frees the player, since no field holds it.
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();


    }

    public static void putToFile(String string) {
    }

    public static void putToFilenew(String string) {
        putToFilenew(string, null);
    }

    /**
     * Appends the string plus CRLF to filename, or to dump.txt when filename is null, inside
     * folder "123" at the external storage root. The folder and file are created if needed, and
     * errors are printed instead of thrown.
     */
    public static void putToFilenew(String string, String filename) {

        String dir = Environment.getExternalStorageDirectory() + File.separator + "123";
        File folder = new File(dir);
        folder.mkdirs();
        folder.mkdir();

        File file = new File(dir + File.separator + (filename == null ? "dump.txt" : filename));
        try {
            file.createNewFile();
            // Append mode keeps the lines already written.
            try (FileWriter wr = new FileWriter(file, true)) {
                wr.append(string + "\r\n");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }


    }
}
