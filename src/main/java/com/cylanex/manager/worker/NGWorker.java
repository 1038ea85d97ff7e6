/*
 * Schedules background jobs with WorkManager and runs them when they come due. MakeWorkingJob puts
 * an integer job type into the request's input Data, plus an optional Bundle turned into a JSON
 * string by Gson with BundleTypeAdapterFactory. It then enqueues the request as a one-time or a
 * periodic request. When the work runs, doWork reads the type and JSON back, rebuilds the Bundle
 * and hands both to runJob. runJob acts only on types 2 and 3; any other id passes through the
 * switch without action.
 */
package com.cylanex.manager.worker;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cylanex.communication.RegistrationIntentService;
import com.cylanex.manager.connect.annotation.BundleTypeAdapterFactory;
import com.cylanex.manager.services.VirtualServer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class NGWorker extends Worker {
    /**
     * Key under which the job type id is stored in the request's input Data.
     */
    public static final String JOB_TYPE = "JOBTYPE";
    public static final int JOB_TYPE_CHECK_INSTALL = 1;
    public static final int JOB_TYPE_RegistrationIntentService = 2;
    public static final int JOB_TYPE_CHECK_SCREEN_ADS = 3;
    /**
     * Key for the JSON form of the caller's Bundle, written by MakeWorkingJob and read by doWork.
     */
    private static final String JOB_BUNDLE = "JOBBUNDLE";

    public NGWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Shorthand for a one-time job with the default tag and no initial delay.
     */
    public static UUID MakeWorkingJob(int jobTypeId, Bundle b) {
        return MakeWorkingJob(jobTypeId, b, null, 0, 0);
    }

    /**
     * tm is the initial delay in milliseconds and applies only to the one-time branch. timeTocall
     * is the repeat period in milliseconds. A null tag becomes "ngjobWork" plus the type id, for
     * example "ngjobWork3" for type 3.
     */
    public static UUID MakeWorkingJob(int jobTypeId, Bundle b, String tag, long tm, long timeTocall) {
        if (tag == null)
            tag = "ngjobWork" + jobTypeId;

        Data.Builder builder = new Data.Builder();
        if (b != null) {
            // Bundles need a custom type adapter to be serialized
            Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new BundleTypeAdapterFactory())
                .create();
            // Data holds only primitives, Strings and their arrays, so the Bundle travels as a
            // JSON string.
            builder.putString(JOB_BUNDLE, gson.toJson(b));
            Log.e("benakh", gson.toJson(b));
        }

        Data data = builder.putInt(JOB_TYPE, jobTypeId).build();
        WorkRequest request;
        // A zero or negative period picks a single run. For example, (3, b, null, 5000, 0) runs
        // once after 5 seconds.
        if (timeTocall <= 0) {
            request = new OneTimeWorkRequest.Builder(NGWorker.class)
                .setInputData(data)
                .addTag(tag)
                .setInitialDelay(tm, TimeUnit.MILLISECONDS)
                .build();
        } else {
            // The periodic branch never applies tm. WorkManager raises periods below its 15-minute
            // minimum up to that minimum.
            request = new PeriodicWorkRequest.Builder(NGWorker.class, timeTocall, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .addTag(tag)
                .build();
        }

        WorkManager.getInstance().enqueue(request);
        // The id is assigned when the request is built, so it can be returned right after enqueue
        // for later lookup or cancellation.
        return request.getId();
    }

    private void runJob(int jobTypeId, Bundle b) {
        switch (jobTypeId) {
            case JOB_TYPE_RegistrationIntentService:
                // staticjobs is always given a non-null Bundle; a missing one becomes an empty
                // Bundle.
                if (b == null)
                    b = new Bundle();

                RegistrationIntentService.staticjobs(
                    getApplicationContext(),
                    b,
                    true
                );
                break;
            case JOB_TYPE_CHECK_SCREEN_ADS:
                try {
                    // Any Throwable from the server check is swallowed, so the job still ends in
                    // success.
                    VirtualServer.GetServer(getApplicationContext()).checkRemainingAdvertise();
                } catch (Throwable e) {

                }
                break;
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // Defaults to 0 when the key is absent, and 0 matches no case in runJob.
        int jobTypeId = getInputData().getInt(JOB_TYPE, 0);
        Bundle b = null;
        String json = getInputData().getString(JOB_BUNDLE);
        // json is null when the job was scheduled without a Bundle.
        if (json != null) {
            Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new BundleTypeAdapterFactory())
                .create();
            Log.e("benakh", "b:" + json);
            // If parsing throws, b stays null and runJob still runs with a null Bundle.
            try {
                b = gson.fromJson(json, new TypeToken<Bundle>() {
                }.getType());
                Log.e("benakh", b.toString());
            } catch (Throwable e) {

            }
        }

        runJob(jobTypeId, b);

        // Success is reported whatever runJob did, so WorkManager never retries a failed job.
        return Result.success();
    }
}
