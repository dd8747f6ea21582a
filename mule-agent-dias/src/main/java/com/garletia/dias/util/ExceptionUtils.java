package com.garletia.dias.util;

/**
 * Utility methods to report exceptions to the user.
 */
public class ExceptionUtils {

    private static final int MAX_FRAMES = 5;

    /**
     * The exception with its first stack frames only, e.g. for a console message.
     */
    public static String restrictStackTrace(Exception e) {
        StringBuilder builder = new StringBuilder(e.toString());
        StackTraceElement[] frames = e.getStackTrace();
        for (int i = 0; i < Math.min(MAX_FRAMES, frames.length); i++) {
            builder.append("\n\t\tat ").append(frames[i]);
        }
        if (frames.length > MAX_FRAMES) {
            builder.append("\n\t\t...");
        }
        return builder.toString();
    }
}
