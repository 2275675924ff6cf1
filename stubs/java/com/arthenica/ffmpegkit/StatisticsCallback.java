// Stand-in for FFmpegKit's callback (see FFmpegKit): one call per progress line ffmpeg prints.
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
