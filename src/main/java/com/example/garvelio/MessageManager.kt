/*
 * Keeps a newest-first list of messages as one JSON array string in private SharedPreferences.
 * Every call parses the whole array through getMessages, changes it in memory and writes it back
 * whole; nothing is cached between calls. addMessage drops blank bodies and recent repeats and
 * caps the list at 30. getUnreadCount and markAllAsRead work off the isRead flag that each message
 * carries.
 */
package com.example.garvelio

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object MessageManager {

    private const val PREFS_NAME = "slk_messages_prefs"
    private const val KEY_MESSAGES = "messages_list"

    // Получить список всех сообщений (парсим из JSON)
    fun getMessages(context: Context): List<JSONObject> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key defaults to "[]"; the elvis operator covers the nullable return type of
        // getString.
        val jsonStr = prefs.getString(KEY_MESSAGES, "[]") ?: "[]"
        val list = mutableListOf<JSONObject>()
        try {
            val array = JSONArray(jsonStr)
            for (i in 0 until array.length()) {
                list.add(array.getJSONObject(i))
            }
        } catch (e: Exception) {
            // При ошибке парсинга возвращаем то, что успели разобрать
        }
        return list
    }

    // Добавить новое сообщение в начало списка
    fun addMessage(context: Context, title: String, body: String) {
        if (body.isBlank()) return

        // Запрет дублей по тексту: если сообщение с таким же body пришло в пределах 2 минут - отбрасываем
        val currentList = getMessages(context)
        val timestampNow = System.currentTimeMillis()

        // A message counts as a duplicate when it has the same body and was stored less than
        // 120000 ms ago. Entries without a timestamp read as 0, so they never count as recent.
        val isDuplicate = currentList.any { existing ->
            existing.optString("body") == body && (timestampNow - existing.optLong("timestamp", 0)) < 120000
        }
        if (isDuplicate) return

        val currentTime = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(Date())

        val newMsg = JSONObject().apply {
            put("id", timestampNow.toString())
            put("title", if (title.isBlank()) "Уведомление SLK" else title)
            put("body", body)
            // time is only for display; timestamp is the number the duplicate check reads.
            put("time", currentTime)
            put("timestamp", timestampNow)
            put("isRead", false)
        }

        // toMutableList copies the list so the new message can be inserted at index 0. With 30
        // already stored, the list grows to 31 and take(30) drops the oldest one at the end.
        val list = currentList.toMutableList()
        list.add(0, newMsg) // Кладем в начало списка (сверху)

        // Обрезаем список до последних 30 сообщений
        val trimmedList = if (list.size > 30) list.take(30) else list

        val updatedArray = JSONArray()
        trimmedList.forEach { updatedArray.put(it) }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply writes to disk in the background, but it updates the in-memory preferences at
        // once, so the next getMessages sees the change.
        prefs.edit().putString(KEY_MESSAGES, updatedArray.toString()).apply()
    }

    // Подсчитать количество непрочитанных сообщений
    fun getUnreadCount(context: Context): Int {
        // A message without an isRead key counts as unread.
        return getMessages(context).count { !it.optBoolean("isRead", false) }
    }

    // Пометить все сообщения как прочитанные
    @Throws(JSONException::class)
    fun markAllAsRead(context: Context) {
        val list = getMessages(context)
        val updatedArray = JSONArray()
        list.forEach { msg ->
            msg.put("isRead", true)
            updatedArray.put(msg)
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_MESSAGES, updatedArray.toString()).apply()
    }
}
