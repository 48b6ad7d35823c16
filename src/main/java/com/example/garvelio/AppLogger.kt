package com.example.garvelio

import android.content.Context
import dev.dev7.lib.v2ray.utils.V2rayLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Расширенная версия логгера. Использует системный V2rayLogger 
 * и дополняет его кастомными событиями SLK.
 */
object AppLogger {
    // Функция для получения текущего времени
    private fun getCurrentTimestamp(): String {
        // SimpleDateFormat is not thread-safe, so each call builds its own instance. The result
        // holds only the time of day, with no date.
        return SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
    }

    /**
     * Метод для логирования событий приложения:
     * @param context Application context
     * @param message Text description of the event
     * @param type Category of the log message
     */
    fun logEvent(context: Context, message: String, type: LogType = LogType.INFO) {
        val emoji = when (type) {
            LogType.SUCCESS -> "✅"
            LogType.INFO -> "🚀"
            LogType.WARNING -> "⚠️"
            LogType.ERROR -> "❌"
            LogType.SWITCH -> "🔄"
            LogType.TRAFFIC -> "📊"
        }
        val timestamp = getCurrentTimestamp()
        val formattedLog = "[$timestamp] $emoji $message"
        
        // Дописываем событие к кастомному логу
        val current = context.getSharedPreferences("slk_custom_logs", Context.MODE_PRIVATE).getString("full_logs", "") ?: ""
        // Each call appends this one line to the earlier events in full_logs.
        val newLog = if (current.isNotBlank()) "$current\n$formattedLog" else formattedLog
        saveCustomLog(context, newLog)
    }

    /**
     * Write failures are printed and swallowed, so the event is dropped. apply() commits
     * asynchronously.
     */
    private fun saveCustomLog(context: Context, logs: String) {
        try {
            val prefs = context.getSharedPreferences("slk_custom_logs", Context.MODE_PRIVATE)
            prefs.edit().putString("full_logs", logs).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Получает историю логов:
     */
    fun getFullLog(context: Context): String {
        val v2rayLogs = V2rayLogger.getLog(context)
        val prefs = context.getSharedPreferences("slk_custom_logs", Context.MODE_PRIVATE)
        val customLogs = prefs.getString("full_logs", "") ?: ""
        
        // A blank custom log returns the v2ray log alone, with no extra newline.
        return if (customLogs.isNotBlank()) {
            "$v2rayLogs\n$customLogs"
        } else {
            v2rayLogs
        }
    }

    /**
     * Both stores are cleared, so getFullLog returns only what V2rayLogger holds afterwards.
     */
    fun clearLogs(context: Context) {
        V2rayLogger.clear(context)
        context.getSharedPreferences("slk_custom_logs", Context.MODE_PRIVATE).edit().clear().apply()
    }
}
