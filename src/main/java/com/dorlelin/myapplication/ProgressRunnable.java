package com.dorlelin.myapplication;

import com.arthenica.ffmpegkit.p;

class ProgressRunnable implements Runnable {
    final StatisticsCallback cb;
    final p statistics;

    ProgressRunnable(StatisticsCallback cb, p statistics) {
        this.cb = cb;
        this.statistics = statistics;
    }

    @Override
    public void run() {
        // Integer division truncates: 15000 against a duration of 60000 shows "正在压缩:25%".
        int p = statistics.a();
        cb.activity.updateProgress(cb.targetPath, "正在压缩:" + (p * 100 / cb.duration) + "%");
    }
}
