// Stand-in for FFmpegKit's session (see FFmpegKit): one run of Debian's ffmpeg.
package com.arthenica.ffmpegkit;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegSession {
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final List<String> arguments;
    private volatile SessionState state = SessionState.CREATED;
    private volatile ReturnCode returnCode;
    private volatile String failStackTrace;

    FFmpegSession(List<String> arguments) {
        this.arguments = arguments;
    }

    void run(LogCallback logCallback, StatisticsCallback statisticsCallback) {
        List<String> command = new ArrayList<>();
        // This stub starts an external ffmpeg process found on the PATH and adds -nostdin.
        // FFmpegKit itself runs its bundled library inside the app's process, so here ffmpeg must
        // be installed wherever the tests run.
        command.add("ffmpeg");
        command.add("-nostdin");
        command.addAll(arguments);
        state = SessionState.RUNNING;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // ffmpeg ends its progress lines with \r, its other lines with \n.
            Reader output = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = output.read()) != -1) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                } else if (line.length() > 0) {
                    report(line.toString(), logCallback, statisticsCallback);
                    line.setLength(0);
                }
            }
            if (line.length() > 0) {
                report(line.toString(), logCallback, statisticsCallback);
            }
            returnCode = new ReturnCode(process.waitFor());
            state = SessionState.COMPLETED;
        } catch (IOException | InterruptedException e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            failStackTrace = trace.toString();
            state = SessionState.FAILED;
        }
    }

    private static void report(String line, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        if (logCallback != null) {
            logCallback.apply(new Log(line));
        }
        Matcher time = TIME.matcher(line);
        if (statisticsCallback != null && time.find()) {
            double seconds = Integer.parseInt(time.group(1)) * 3600 + Integer.parseInt(time.group(2)) * 60
                    + Double.parseDouble(time.group(3));
            statisticsCallback.apply(new Statistics((int) Math.round(seconds * 1000)));
        }
    }

    public SessionState getState() {
        return state;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }
}
