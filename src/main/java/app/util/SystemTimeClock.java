/*
 * Supplies wall-clock time as the singleton Clock and separately reports the current process name.
 * It reads the first line of /proc/<pid>/cmdline for the name. getProcessName fetches the pid
 * once, reads the name through openReader, and caches a non-null name in a static. openReader
 * lifts StrictMode's disk-read check only while the file is being opened.
 */
package app.util;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.annotation.Nullable;

/** Implementation of {@link Clock} which returns System time; also reads the current process name. */
public final class SystemTimeClock implements Clock {

    /**
     * Created when the class loads, so getInstance always returns this same object.
     */
    private static final SystemTimeClock INSTANCE = new SystemTimeClock();

    /**
     * Cached in unsynchronized statics; concurrent first calls may each read /proc.
     */
    private static String processName;

    /**
     * Cached process id, filled from Process.myPid on the first getProcessName call that needs it.
     */
    private static int pid;

    /** Returns the current process name, read from /proc and cached. */
    @Nullable
    public static String getProcessName() {
        if (processName == null) {
            // A pid of 0 means it has not been read yet.
            if (pid == 0) {
                pid = android.os.Process.myPid();
            }
            // A null result is not cached, so the next call reads again.
            processName = readProcessName(pid);
        }
        return processName;
    }

    /** Returns a singleton reference to this class. */
    public static Clock getInstance() {
        return INSTANCE;
    }

    /**
     * A pid of 0 or below yields null without touching the file system.
     */
    private static String readProcessName(int pid) {
        if (pid <= 0) {
            return null;
        }
        // cmdline holds NUL-separated arguments; trim() strips trailing NULs, since they are below
        // ' '.
        final String cmdlineFileName = "/proc/" + pid + "/cmdline";

        BufferedReader reader = null;
        String processNameResult = null;
        try {
            reader = openReader(cmdlineFileName);
            // Only the first line is read. The NUL separators between arguments stay inside that
            // line, and trim removes only the NULs at its end.
            processNameResult = reader.readLine().trim();
        } catch (IOException e) {

        } finally {
            // The reader is closed on every path, including after a failed read.
            Helpers.closeQuietly(reader);
        }

        return processNameResult;
    }

    private static BufferedReader openReader(String fileName) throws FileNotFoundException {
        // Permit the disk read on the current thread without a StrictMode violation.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            return new BufferedReader(new FileReader(fileName));
        } finally {
            // The restore runs in finally, so the caller's policy returns even if opening fails;
            // later reads run under that policy.
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    @Override
    public long now() {
        // Returns milliseconds since the Unix epoch from the device clock, so the value jumps if
        // the user changes the time.
        return System.currentTimeMillis();
    }
}
