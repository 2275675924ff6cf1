/*
 * Runs on the main thread and turns one FFmpeg statistics sample into a compression percentage on
 * the upload row keyed by the target path.
 */
package com.dorlelin.myapplication;

import com.arthenica.ffmpegkit.Statistics;

class ProgressRunnable implements Runnable {
    final StatisticsCallback cb;
    final Statistics statistics;

    ProgressRunnable(StatisticsCallback cb, Statistics statistics) {
        this.cb = cb;
        this.statistics = statistics;
    }

    @Override
    public void run() {
        int time = statistics.getTime();
        // A time of 3000 with a duration of 12000 gives 3000*100/12000 = 25, shown as 正在压缩:25%.
        cb.activity.updateProgress(cb.targetPath, "正在压缩:" + (time * 100 / cb.duration) + "%");
    }
}
