/*
 * Receives FFmpegKit statistics while a video is compressed and hands each sample to a
 * ProgressRunnable. It carries the activity, the row's target path and the source duration that
 * the runnable needs.
 */
package com.dorlelin.myapplication;

import android.util.Log;

import com.arthenica.ffmpegkit.Statistics;

class StatisticsCallback implements com.arthenica.ffmpegkit.StatisticsCallback {
    final UploadTypeSelectionActivity activity;
    final String targetPath;
    final long duration;

    StatisticsCallback(UploadTypeSelectionActivity activity, String targetPath, long duration) {
        this.activity = activity;
        this.targetPath = targetPath;
        this.duration = duration;
    }

    @Override
    public void apply(Statistics statistics) {
        // The list update is posted to the main-thread handler rather than done here, since views
        // must be changed on the UI thread.
        UploadTypeSelectionActivity.runOnMainThread(new ProgressRunnable(this, statistics));
        Log.d(UploadTypeSelectionActivity.logTag, "statistic " + statistics);

    }
}
