// Stand-in for FFmpegKit's statistics (see FFmpegKit): how far into the input ffmpeg has got.
package com.arthenica.ffmpegkit;

public class Statistics {
    private final int time;

    Statistics(int time) {
        this.time = time;
    }

    /** Milliseconds of the input done so far. */
    public int getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "Statistics{time=" + time + "}";
    }
}
