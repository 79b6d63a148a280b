/*
 * Process-wide uncaught-exception handler, kept as a lazily created singleton. init must run
 * before a crash: it stores the log builder and remembers the previous default handler. On a
 * crash, the builder's key/value map is written one entry per line to a file in a log directory,
 * using external app storage when possible and internal storage otherwise. getErrorLogs and
 * readLogFromFile let the application find those files on a later start and parse them back into
 * maps.
 */
package com.braviria.rycdkh;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;

import com.braviria.rycdkh.utils.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Created on the first getInstance call and reused after that.
     */
    protected static CrashHandler instance;
    protected Application application;
    /**
     * The default handler that was in place before init; a crash is passed to it only when
     * handleException declines.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;
    private LogInfoBuilder logInfoBuilder;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Application application, LogInfoBuilder builder) {
        this.logInfoBuilder = builder;
        this.application = application;
        mContext = application.getApplicationContext();
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false only when the throwable or the builder is null. In that
        // case the previous handler gets the crash if one exists. In every other case, including
        // after a log was saved, the process is killed at once.
        if (!handleException(thread, ex) && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            Process.killProcess(Process.myPid());
        }
    }

    private boolean handleException(Thread t, Throwable e) {
        if (e == null || logInfoBuilder == null)
            return false;
        // The file name is the MD5 of the stack trace, so identical crashes map to the same file
        // and only the first copy is kept.
        String msg = StringUtils.getStackTrace(e);
        // For uncaught crashes, url is always the text crash and params is empty.
        Map<String , String> info = logInfoBuilder.buildErrorLogInfo("crash", "", msg);
        if(!isEmpty(info))
            saveErrorLog(mContext, info, StringUtils.md5(msg));
        return true;
    }

    /**
     * Tries the external log directory first when storage is mounted. If that directory cannot be
     * created or the write fails, it falls back to the internal log directory.
     */
    private void saveErrorLog(Context context, Map<String , String> data, String fileName) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = context.getExternalFilesDir("log");
            if ((dir.exists() || dir.mkdir()))
               if(saveErrorLogToFile(data, fileName, dir)) return;
        }
        File dir = new File(context.getFilesDir(), "log");
        if (!dir.exists() && !dir.mkdir()) return;
        saveErrorLogToFile(data, fileName, dir);
    }

    private boolean saveErrorLogToFile(Map<String , String> data, String fileName, File dir) {
        File logFile = new File(dir, fileName + ".log");
        // An existing file counts as saved, which is what lets the MD5 name remove duplicates.
        if (logFile.exists())
            return true;
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(logFile));
            for (Map.Entry<String , String> e : data.entrySet()) {
                writer.write(e.getKey());
                writer.write(":");
                // readLogFromFile treats each line as one key:value pair, so a value must not
                // contain a newline.
                writer.write(e.getValue());
                writer.newLine();
            }
            writer.flush();
        } catch (Exception err) {
            // Returning false makes saveErrorLog retry in the internal directory.
            return false;
        } finally {
            if (writer != null) try {
                writer.close();
            } catch (IOException ignored) {}
        }
        return true;
     }

     /**
      * Collects every file from both log directories, external first. listFiles returns null for a
      * missing or unreadable directory, and isEmpty treats that as empty.
      */
     public static List<File> getErrorLogs(Context context) {
         List<File> list = new ArrayList<>();
         if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
             File dir = context.getExternalFilesDir("log");
             if(dir.exists()) {
                 File[] files = dir.listFiles();
                 if(!isEmpty(files))
                     list.addAll(Arrays.asList(files));
             }
         }
         File internalDir = new File(context.getFilesDir(), "log");
         if (internalDir.exists()) {
             File[] internalFiles = internalDir.listFiles();
             if(!isEmpty(internalFiles))
                 list.addAll(Arrays.asList(internalFiles));
         }
         return list;
     }

     public static boolean isEmpty(Map<?, ?> map) {
        return null == map || map.isEmpty();
     }

    public static boolean isEmpty(List<?> list) {
        return null == list || list.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return null == array || array.length == 0;
    }

    /**
     * True only when there is an active network and its type is Wi-Fi; with no active network the
     * result is false.
     */
    public static boolean isWifi(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return null != info && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Parses key:value lines back into an ordered map, splitting at the first colon, so the line
     * a:b:c gives key a and value b:c. A line with no colon makes substring throw, and the catch
     * then returns the entries read so far.
     */
    public static Map<String, String> readLogFromFile(File logFile) {
        Map<String, String> data = new LinkedHashMap<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(logFile));
            String line = reader.readLine();
            while (line != null) {
                int i = line.indexOf(":");
                data.put(line.substring(0, i), line.substring(i).substring(1, line.substring(i).length()));
                line = reader.readLine();
            }
        } catch (Exception err) {
            return data;
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException ignored) {}
        }
        return data;
    }

    public interface LogInfoBuilder {
        Map<String , String> buildErrorLogInfo(String url, String params, String errorMsg);
    }
}
