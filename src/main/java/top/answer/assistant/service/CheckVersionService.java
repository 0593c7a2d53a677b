package top.answer.assistant.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import top.answer.assistant.util.ForceUpdater;

/**
 * Scheduled by App once a network is there: fetches the minimum version.
 */
public class CheckVersionService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        ForceUpdater.fetchMinVersion();
        // False: the work is handed off and the job isn't held open.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False: a stopped job is not rescheduled.
        return false;
    }
}
