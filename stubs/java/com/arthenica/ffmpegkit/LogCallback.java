// Stand-in for FFmpegKit's callback (see FFmpegKit): one call per line ffmpeg prints.
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
