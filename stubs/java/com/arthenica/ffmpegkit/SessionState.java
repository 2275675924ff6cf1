// Stand-in for FFmpegKit's session state (see FFmpegKit).
package com.arthenica.ffmpegkit;

public enum SessionState {
    CREATED, RUNNING, FAILED, COMPLETED
}
