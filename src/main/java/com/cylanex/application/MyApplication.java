/*
 * Installs a process-wide crash handler when the application starts. handleUncaughtException
 * stores the crash time, and if the previous crash was more than five seconds earlier it builds a
 * crash record from the stack trace. That record is written to a file and to the database, the
 * server object is told about the crash, an alarm is scheduled, and the thread waits three
 * seconds. Control then passes to the default handler that was installed before onCreate replaced
 * it.
 */
package com.cylanex.application;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.cylanex.manager.db.DbInspector;
import com.cylanex.manager.services.AnswerRecvier;
import com.cylanex.manager.services.VirtualServer;
import com.cylanex.manager.services.annotation.JCrashs;
import com.cylanex.sharedPreferences.Settings;
import com.cylanex.tools.mediaplayer;

public class MyApplication extends Application {
    public final String lock = "";

    /**
     * Returns the text after the last dot, so "com.cylanex.Utils" gives "Utils"; a name with no
     * dot comes back whole because lastIndexOf returns -1.
     */
    public static String getClassName(String path) {
        return path.substring(path.lastIndexOf('.') + 1, path.length());
    }

    private Thread.UncaughtExceptionHandler catcher;
    private Thread.UncaughtExceptionHandler lastcatcher;

    @Override
    public void onCreate() {
        super.onCreate();
        catcher = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread,
                                          Throwable e) {
                handleUncaughtException(thread, e);
            }
        };
        // The earlier default handler is saved before it is replaced, so crashes can still be
        // passed on to it.
        lastcatcher = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(catcher);
    }

    public void handleUncaughtException(final Thread thread, final Throwable e) {
        try{
            long last_time_i_have_carsh = Settings.getSetting(Settings.Setting.LAST_CARSH_TIME.name2(),0L,getApplicationContext());
            Settings.setSetting(Settings.Setting.LAST_CARSH_TIME.name2(), System.currentTimeMillis(), getApplicationContext());
            // A crash within 5000 ms of the previous one, or a stored time later than now, skips
            // the recording work and goes straight to the old handler.
            if( (System.currentTimeMillis() - last_time_i_have_carsh) <= 5000 || (System.currentTimeMillis() - last_time_i_have_carsh) < 0 ){
                lastcatcher.uncaughtException(thread, e);
                return;
            }


            String message = e.getMessage();

            // When the throwable has a cause, the cause's frames are used, while the message still
            // comes from the outer throwable.
            StackTraceElement[] stack_trace = e.getCause() != null ? e.getCause().getStackTrace() :e.getStackTrace();

            String trace = "";

            for (int i = 1; i <= stack_trace.length; i++) {
                trace += "Class:" + stack_trace[i - 1].getClassName() + " Method:" + stack_trace[i - 1].getMethodName() + " Line NO:" + stack_trace[i - 1].getLineNumber() + "\r\n";
            }

            // The id joins the top frame's simple class name, method and line, for example
            // "Utils:getcode:100"; the message's character sum is added next, so different
            // messages from one site usually get different ids.
            final String id_ = getClassName(stack_trace[0].getClassName()) + ":" + stack_trace[0].getMethodName() + ":" + stack_trace[0].getLineNumber();
            String class_name = getClassName(stack_trace[0].getClassName());
            e.printStackTrace();

            JCrashs process_crash = new JCrashs();
            process_crash.id = id_+getExplainUniqid(message);
            process_crash.clazz = class_name;
            process_crash.explain = message;
            process_crash.stack_trace = trace;


            mediaplayer.putToFilenew(message + "\n=====\n" + trace + "\n---------\n", "crashs");
            DbInspector.save(getApplicationContext(), process_crash, false);
            VirtualServer.GetServer(getApplicationContext()).weHaveACrash();
            AnswerRecvier.SetAlarmForCrash(getApplicationContext(),9022);

            // The thread blocks for three seconds after the save and schedule calls, before
            // handing off to the old handler.
            Thread.sleep(3000);
        }catch (Throwable j){

        }
       lastcatcher.uncaughtException(thread, e);
    }

    /**
     * Sums the character codes of the message, so "ab" gives 97+98=195; a null message throws at
     * length() and yields 0.
     */
    private int getExplainUniqid(String explain){
        int result = 0;
        try{
            for(int l = 0 ;  l < explain.length() ; l++ )
                result += explain.charAt(l);
            return result;
        }catch(Throwable e){
            return result;
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
    }
}
