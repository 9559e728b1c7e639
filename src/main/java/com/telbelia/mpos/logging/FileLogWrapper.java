/*
 * Sends log calls to rotating files through java.util.logging, and in non-production builds also
 * echoes debug and verbose messages to logcat. The constructor creates the log directory and one
 * shared FileHandler; handle formats the message, fetches a per-tag Logger that writes to that
 * handler, fills in the calling class and method from the stack, and logs. The static block sizes
 * the rotation by build type, and close releases the file handler.
 */
package com.telbelia.mpos.logging;

import android.util.Log;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.profile.BuildType;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class FileLogWrapper implements Log2.LogHandler {

    public static final String logTag = FileLogWrapper.class.getSimpleName();

    /**
     * Set in the static block: 5 files in production, 25 otherwise.
     */
    public static final int fileCount;
    /**
     * Total byte budget across all files, split evenly by getSizeLimitPerFile.
     */
    public static final int fileSizeLimit;


    private FileHandler fileHandler;
    /**
     * Weak references let loggers be collected; a cleared entry is replaced on the next lookup for
     * that tag.
     */
    private Map<String, WeakReference<Logger>> loggers;

    public FileLogWrapper() throws IOException {
        File logFileDir = SmartPosApp.getInstance().getLogFile();

        // An existing directory is used as is; a failed mkdirs aborts construction with an
        // IOException.
        if (!logFileDir.exists() && !logFileDir.mkdirs()) {
            throw new IOException("Unable to create directory '" + logFileDir + "'");
        }
        int sizeLimitPerFile = getSizeLimitPerFile();
        // With more than one file and no generation field in the pattern, FileHandler appends the
        // generation number, giving logfile.log.0 and up; append is true, so records continue in
        // existing files across restarts.
        fileHandler = new FileHandler(logFileDir.getAbsolutePath() + File.separator + "logfile.log", sizeLimitPerFile, fileCount, true);
        fileHandler.setFormatter(new LogRecordFormatter());

        loggers = new HashMap<>();
    }


    /**
     * Maps Android priorities to java.util.logging levels; ERROR and ASSERT both become SEVERE,
     * and any other value becomes ALL, which LogLevelMapper prints as 'A'.
     */
    private Level toJavaLevel(int logLevel) {
        switch (logLevel) {
            case Log.INFO:
                return Level.INFO;
            case Log.DEBUG:
                return Level.FINE;
            case Log.VERBOSE:
                return Level.FINER;
            case Log.WARN:
                return Level.WARNING;
            case Log.ERROR:
            case Log.ASSERT:
                return Level.SEVERE;
            default:
                return Level.ALL;
        }
    }

    /**
     * A new or collected logger is set to accept every level and given the shared file handler
     * before being cached under the tag.
     */
    private Logger getLogger(String loggerName) {
        WeakReference<Logger> loggerRef = loggers.get(loggerName);
        Logger logger = (loggerRef == null ? null : loggerRef.get());

        if (logger == null) {
            logger = Logger.getLogger(loggerName);
            logger.setLevel(Level.ALL);
            logger.addHandler(fileHandler);
            loggerRef = new WeakReference<>(logger);
            loggers.put(loggerName, loggerRef);
        }
        return logger;
    }


    /**
     * A throwable's stack trace is appended after a newline so it is printed in the same call.
     */
    private void printToLogcat(int logLevel, String logTag, String logMessage, Throwable throwable) {
        if (throwable != null) {
            logMessage = logMessage + '\n' + Log.getStackTraceString(throwable);
        }


        Log.println(logLevel, logTag, logMessage);
    }


    private boolean logToAndroid(int logLevel, String logTag, String logMessage, Throwable throwable, Object... parameters) {
        // Debug and verbose output also needs Log.isLoggable to allow that level for the tag;
        // every other level is printed unconditionally. The method always returns true.
        if ((logLevel == Log.DEBUG && Log.isLoggable(logTag, Log.DEBUG)) ||
            (logLevel == Log.VERBOSE && Log.isLoggable(logTag, Log.VERBOSE)) ||
            (logLevel != Log.VERBOSE && logLevel != Log.DEBUG)) {

            printToLogcat(logLevel, logTag, logMessage, throwable);
        }

        return true;
    }


    private int getSizeLimitPerFile() {
        // Production: 5,242,880 / 5 = 1,048,576 bytes per file; otherwise 52,428,800 / 25 =
        // 2,097,152.
        return fileSizeLimit / fileCount;
    }

    public String describe() {
        return "New LogWrapper initialized. " + fileCount + " files will be used. Size of each file will be " + getSizeLimitPerFile() + " bytes.";
    }

    @Override
    public boolean handle(int logLevel, String logTag, String logMessage, Throwable throwable, Object... parameters) {
        LogRecord logRecord;
        Logger innerLogger = getLogger(logTag);

        try {
            // String.format runs only when parameters are given; with parameters and a null
            // message, the format string becomes "[null]".
            String formattedMessage =
                    parameters != null && parameters.length != 0 ? String.format((logMessage == null ? "[null]" : logMessage), parameters) : logMessage;

            logRecord = new LogRecord(toJavaLevel(logLevel), formattedMessage);
        } catch (RuntimeException ex) {
            // This is to handle the case when the message says "%d" and some string is passed in as parameter

            String errorMessage = "!!!" + ex.getClass().getSimpleName() + " thrown when logging. ";
            // For example, a "%d" message with parameter "x" is logged as
            // "!!!IllegalFormatConversionException thrown when logging. MESSAGE: %d PARAMS: [x]".
            errorMessage += "MESSAGE: " + logMessage;

            if (parameters != null && parameters.length > 0) {
                errorMessage += " PARAMS: " + Arrays.toString(parameters);
            }

            logRecord = new LogRecord(toJavaLevel(logLevel), errorMessage);
        }

        // The record carries the tag as its logger name, which LogRecordFormatter prints in the
        // header.
        logRecord.setLoggerName(innerLogger.getName());

        String[] callerInfo = getCallerInfo();

        logRecord.setSourceClassName(callerInfo[0]);
        logRecord.setSourceMethodName(callerInfo[1]);

        if (throwable != null) {
            logRecord.setThrown(throwable);
        }

        innerLogger.log(logRecord);

        // The logcat echo happens after the file write, only for debug and verbose in
        // non-production builds, and uses the already formatted message.
        if (BuildType.PRODUCTION != SmartPosApp.getProfile().buildType && (logLevel == Log.DEBUG || logLevel == Log.VERBOSE)) {
            logToAndroid(logLevel, logTag, logRecord.getMessage(), throwable, parameters);
        }

        return true;
    }

    private String[] getCallerInfo() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        // Frames whose class name starts with this class's, SmartPosApp's or Log2's name, including their nested
        // classes, are skipped. If none remain, both entries are null.
        for (int i = 2; i < stackTrace.length; i++) {
            StackTraceElement caller = stackTrace[i];

            if (!caller.getClassName().startsWith(FileLogWrapper.class.getName()) &&
                !caller.getClassName().startsWith(SmartPosApp.class.getName()) &&
                !caller.getClassName().startsWith(Log2.class.getName())) {
                // The first frame outside the logging path supplies the source class and method.
                return new String[] { caller.getClassName(), caller.getMethodName() };
            }
        }

        return new String[2];
    }


    public void close() {
        if (fileHandler != null) {
            fileHandler.close();
        }
    }


    static {
        // Runs at class load, so SmartPosApp's profile must already give a build type by then.
        if (BuildType.PRODUCTION == SmartPosApp.getProfile().buildType) {
            fileCount = 5;
        } else {
            fileCount = 25;
        }

        if (BuildType.PRODUCTION == SmartPosApp.getProfile().buildType) {
            fileSizeLimit = 1024 * 1024 * 5;
        } else {
            fileSizeLimit = 1024 * 1024 * 50;
        }
    }

}
