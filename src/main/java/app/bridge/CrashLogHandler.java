/*
 * Records an uncaught exception's time, device, thread name and stack trace as UTF-8 text in the
 * app's files directory. It then hands the same exception to whichever handler was installed
 * before it, so the normal crash path still runs after the record is written.
 */
package app.bridge;

import android.os.Build;

import com.weltaza.app.MainActivity;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** 崩溃日志处理器:把未捕获异常写进 filesDir/last_crash.txt(含堆栈/设备信息),由 readCrashLog 读出。 */
public final class CrashLogHandler implements Thread.UncaughtExceptionHandler {
    public final MainActivity activity;
    /**
     * When this is null, nothing is called after the file is written.
     */
    public final Thread.UncaughtExceptionHandler previousHandler;
    public CrashLogHandler(MainActivity activity, Thread.UncaughtExceptionHandler previousHandler) {
        this.activity = activity;
        this.previousHandler = previousHandler;
    }
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Every failure while building or writing the record is swallowed, so delegation below is
        // reached even if logging fails.
        try {
            StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            String info = "时间: " + new Date() + "\n"
                    + "设备: " + Build.MANUFACTURER + " " + Build.MODEL + " Android" + Build.VERSION.RELEASE + "\n"
                    + "线程: " + thread.getName() + "\n"
                    + sw;
            // writeText replaces the whole file, so only the latest crash survives until
            // readCrashLog deletes it.
            FilesKt.writeText(new File(activity.getFilesDir(), "last_crash.txt"), info, Charsets.UTF_8);
        } catch (Throwable ignored) {}
        // 交回原先的 handler 继续处理
        if (previousHandler != null) previousHandler.uncaughtException(thread, throwable);
    }
}
