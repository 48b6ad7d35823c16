/*
 * Keeps a small rolling diagnostic log in the app's private files directory and mirrors each entry
 * to logcat. append stamps each message with a short session ID and the local time, adds it to the
 * file, then calls checkAndTrim to cut the file back to its newest lines. getLog reads at most the
 * last 20 lines and passes them through MaskingStringBuilder, which replaces UUIDs and JSON
 * password and id values with asterisks. clear deletes the file and empties the session ID, so the
 * next append starts a new session.
 */
package dev.dev7.lib.v2ray.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * V2rayLogger — Ultra-lightweight diagnostic logger.
 *
 * Features:
 * - Max 20 lines (rolling window)
 * - Session ID, created on first use and reset by clear()
 * - Timestamp (dd.MM HH:mm:ss)
 * - Message filtering (masks UUIDs, passwords and ids)
 * - Logcat + file storage
 */
public class V2rayLogger {

    private static final String TAG = "V2rayLogger";
    private static final String LOG_FILE = "v2ray_diagnostic.log";
    private static final int MAX_LINES = 20;
    /**
     * An empty string means no session has started; init fills it lazily and clear resets it to
     * empty.
     */
    private static String sessionId = "";

    /**
     * Initialize logger session.
     */
    public static void init() {
        if (sessionId == null || sessionId.isEmpty()) {
            // Takes the first six characters of a random UUID, which lie in its leading hex group,
            // and uppercases them.
            sessionId = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
        }
    }

    /**
     * Appends a message to the persistent log file and logcat.
     * Automatically maintains the 20-line limit.
     * 
     * @param context App context
     * @param message Message to log
     */
    public static void append(Context context, String message) {
        init();
        
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault());
        String timestamp = sdf.format(new Date());
        
        // Format: [SESSION] [TIME] Message
        String lineToSave = String.format("[%s] [%s] %s\n", sessionId, timestamp, message);

        // 1. Logcat
        Log.d(TAG, lineToSave.trim());

        // 2. File storage
        try {
            File logFile = new File(context.getFilesDir(), LOG_FILE);
            // Opened in append mode so earlier entries survive; a message containing newlines
            // becomes several lines and counts against the limit as such.
            FileOutputStream fos = new FileOutputStream(logFile, true);
            fos.write(lineToSave.getBytes());
            fos.close();
            
            // Trimming after each write keeps the file near MAX_LINES lines instead of letting it
            // grow without bound.
            checkAndTrim(context);
        } catch (Exception e) {
            Log.e(TAG, "Failed to write log", e);
        }
    }

    /**
     * Returns the current log content.
     */
    public static String getLog(Context context) {
        try {
            File logFile = new File(context.getFilesDir(), LOG_FILE);
            if (!logFile.exists()) return "Журнал пуст";
            
            FileInputStream fis = new FileInputStream(logFile);
            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(fis));
            List<String> lines = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
            
            if (lines.isEmpty()) return "Журнал пуст";
            
            // Return only last 20 lines
            int startIndex = Math.max(0, lines.size() - MAX_LINES);
            List<String> lastLines = lines.subList(startIndex, lines.size());
            
            MaskingStringBuilder masked = new MaskingStringBuilder();
            for (String l : lastLines) {
                masked.append(l).append("\n");
            }
            return masked.toString();
        } catch (Exception e) {
            // Read failures are reported in the returned string rather than thrown.
            return "Ошибка чтения: " + e.getMessage();
        }
    }

    /**
     * Clears the log file and resets ID.
     */
    public static void clear(Context context) {
        try {
            File logFile = new File(context.getFilesDir(), LOG_FILE);
            if (logFile.exists()) {
                boolean deleted = logFile.delete();
                Log.d(TAG, "Log cleared: " + deleted);
            }
            // Reset session ID for fresh start
            sessionId = "";
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the whole file and, if it holds more than MAX_LINES lines, rewrites it with only the
     * newest ones; any I/O error is swallowed, so logging never fails the caller.
     */
    private static void checkAndTrim(Context context) {
        try {
            File logFile = new File(context.getFilesDir(), LOG_FILE);
            // Simple line counting - the file stays small, so reading all lines is fine.
            List<String> lines = new ArrayList<>();
            FileInputStream fis = new FileInputStream(logFile);
            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(fis));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();

            if (lines.size() > MAX_LINES) {
                // With 21 lines this is subList(1, 21), dropping only the oldest entry.
                List<String> trimmed = lines.subList(lines.size() - MAX_LINES, lines.size());
                FileOutputStream fos = new FileOutputStream(logFile, false);
                for (String l : trimmed) {
                    fos.write((l + "\n").getBytes());
                }
                fos.close();
            }
        } catch (Exception ignored) {}
    }

    private static class MaskingStringBuilder {
        private final StringBuilder sb = new StringBuilder();
        public MaskingStringBuilder append(String s) {
            sb.append(messageFilter(s));
            return this;
        }
        public String toString() { return sb.toString(); }
        
        private String messageFilter(String log) {
            // Returns an empty string for null, since StringBuilder would otherwise append the
            // text null.
            if (log == null) return "";
            String uuidRegex = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
            String passwordRegex = "\"password\":\\s*\"[^\"]*\"";
            String idRegex = "\"id\":\\s*\"[^\"]*\"";
            
            // UUIDs are masked first, then quoted password and id values; the replacement keeps
            // the JSON key, so "id": "abc" becomes "id": "********".
            return log
                .replaceAll(uuidRegex, "********-****-****-****-************")
                .replaceAll(passwordRegex, "\"password\": \"********\"")
                .replaceAll(idRegex, "\"id\": \"********\"");
        }
    }
}
