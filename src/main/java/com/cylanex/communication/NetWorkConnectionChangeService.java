/*
 * Job service that runs the app's connection-changed handler synchronously as soon as the job
 * starts.
 */
package com.cylanex.communication;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.cylanex.CylanexSys;

public class NetWorkConnectionChangeService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        CylanexSys.ConnectionChanged(getApplicationContext());
        // Returning false tells the scheduler the work already finished inside onStartJob.
        return false;
    }
    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to reschedule a job that was stopped.
        return false;
    }
}
