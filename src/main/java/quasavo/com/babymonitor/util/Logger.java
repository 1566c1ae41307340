/*
 * Writes Android log entries under one shared tag, putting the class, method and line number of
 * the calling code in front of each message. Every public method builds that prefix with
 * callerPrefix, which reads the current thread's stack trace at a fixed depth. Callers must
 * therefore call these methods directly, not through a wrapper.
 */
package quasavo.com.babymonitor.util;

import android.util.Log;

import java.util.Locale;

public class Logger {
    static final String TAG = "BabyMonitor";
    /**
     * Frame index of the code that called a public Logger method. It holds only while
     * callerPrefix is called directly from those methods; any added call layer shifts the
     * reported frame.
     */
    static final int CALLER_CLASS_INDEX = 4;

    private Logger() {
    }

    private static String callerPrefix() {
        StackTraceElement callStack = Thread.currentThread().getStackTrace()[CALLER_CLASS_INDEX];
        return String.format("%s/%s(%s)", callStack.getClassName(),
                callStack.getMethodName(),
                callStack.getLineNumber());
    }

    public static void e(String msg) {
        Log.e(TAG, callerPrefix() + ":" + msg);
    }

    public static void e(Exception exception) {
        Log.e(TAG, callerPrefix() + ":", exception);
    }

    public static void w(String msg) {
        Log.w(TAG, callerPrefix() + ":" + msg);
    }

    public static void d(String msg) {
        Log.d(TAG, callerPrefix() + ":" + msg);
    }

    public static void d(String msg, Object... args) {
        // The prefix is built first and then used as the format string for args, so only the
        // format specifiers in msg get filled. For example, d("Action is %s.", "X") logs
        // "Cls/m(12) : Action is X.", using " : " where the other methods use ":".
        String format = String.format("%s : %s", callerPrefix(), msg);
        Log.d(TAG, String.format(Locale.US, format, args));
    }

    public static void i(String msg) {
        Log.i(TAG, callerPrefix() + ":" + msg);
    }

    public static void v(String msg) {
        Log.v(TAG, callerPrefix() + ":" + msg);
    }

    public static void v(String msg, Object... args) {
        String format = String.format("%s : %s", callerPrefix(), msg);
        Log.v(TAG, String.format(Locale.US, format, args));
    }
}
