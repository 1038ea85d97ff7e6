package com.cylanex.manager.services;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class AdvStatics {

    /**
     * Cached on first call, so later calls return the same path even if permissions change.
     */
    private static String filePath;
    private static String filePathEmptyEnd;



    /**
     * Checks the calling process or this app; true only when granted.
     */
    public static boolean checReadExternalPermission(Context context){

        String permission = "android.permission.READ_EXTERNAL_STORAGE";
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }


    public static boolean checkWriteExternalPermission(Context context){

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }


    public static String getFilePath(Context context) {
        // Built once from getFilePathEmptyEnd plus a trailing separator. The directory is created
        // if absent.
        if (filePath == null){
            filePath = getFilePathEmptyEnd(context) + File.separator;
            File file = new File(filePath);
            if (!file.exists())
                file.mkdirs();
        }

        return filePath;

    }

    public static String getFilePathEmptyEnd(Context context) {
        // The hidden .adv folder on external storage is used only when write permission is held.
        // Otherwise .catch under the internal files dir is used. The choice is kept for the life
        // of the process.
        if (filePathEmptyEnd == null) {
            File file = Environment.getExternalStorageDirectory();
            if (checkWriteExternalPermission(context))
                filePathEmptyEnd = file.getAbsolutePath() + File.separator + ".adv";
            else
                filePathEmptyEnd =  context.getFilesDir()+ File.separator+".catch";
            File f = new File(filePathEmptyEnd);
            if (!f.exists())
                f.mkdirs();
        }
        return filePathEmptyEnd;
    }

    public static String getTempPath(Context context) {
        return getFilePath(context) + "tmp" + File.separator;

    }

    /**
     * Ensures the per-package adv directory exists. An empty id returns that directory path,
     * ending in a separator.
     */
    public static String getadvPath(String id, Context context) {

        String advpath =getFilePath(context) + "adv" + File.separator + context.getPackageName() + File.separator;
        File file = new File(advpath);
        if (!file.exists())
            file.mkdirs();
        return advpath + id;

    }


    public static void copyFile(File sourceFile, File destFile) throws IOException {

        // Parent directories and an empty file are created before the channel copy.
        if(!destFile.exists()) {
            (new File(destFile.getParent())).mkdirs();
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // Copies from position 0 for the whole source size measured at open time.
            destination.transferFrom(source, 0, source.size());
        }catch(Exception e){
            throw e;
        }finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }


    public static void deleteFolder(Context context) {

        try {
            // An empty id resolves to the package's adv directory itself; its files go first,
            // since only an empty directory can be deleted.
            File dir = new File(getadvPath("",context));
            File[] files = dir.listFiles();
            if (files != null)
                for (File file : files)
                    file.delete();
            dir.delete();
        }catch (Exception e){


        }
    }


    public static void deletefile(String path) {

        try {
            File file = new File(path);

            file.delete();
        }catch (Exception e){


        }
    }
}
