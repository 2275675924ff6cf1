// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit), which no registry here serves: only the
// members the app calls. It runs Debian's ffmpeg with the command split as a shell would (quotes
// group and are dropped) and reports through the session's callbacks.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;

public class FFmpegKit {

    /** Starts ffmpeg on a background thread; the complete callback runs there when it exits. */
    public static FFmpegSession executeAsync(String command, final FFmpegSessionCompleteCallback completeCallback,
                                             final LogCallback logCallback, final StatisticsCallback statisticsCallback) {
        final FFmpegSession session = new FFmpegSession(parseArguments(command));
        new Thread(() -> {
            session.run(logCallback, statisticsCallback);
            completeCallback.apply(session);
        }, "ffmpeg").start();
        return session;
    }

    static List<String> parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inArgument = false;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                inArgument = true;
            } else if (Character.isWhitespace(c)) {
                if (inArgument) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            arguments.add(current.toString());
        }
        return arguments;
    }
}
