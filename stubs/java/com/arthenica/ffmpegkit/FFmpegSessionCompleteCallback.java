// Stand-in for FFmpegKit's callback (see FFmpegKit).
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
