/*
 * Shows the text from AppLogger.getFullLog as a scrolling list of coloured monospace lines, under
 * a header with back, share and clear actions. onCreate builds the whole view tree in code, keeps
 * the ScrollView and its inner LinearLayout in fields, then calls refreshLog to fill them.
 * refreshLog rebuilds every row from scratch on each call, so clearLog only wipes the log through
 * AppLogger and calls it again. shareLog reads the log afresh and hands it to the system chooser
 * as plain text.
 */
package com.example.garvelio

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.toColorInt

class LogViewerActivity : AppCompatActivity() {

    /**
     * Both fields are assigned in onCreate before refreshLog runs, and refreshLog depends on them;
     * calling it earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var scrollView: ScrollView
    private lateinit var logContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor("#0F0F14".toColorInt())
            // Pads the root for the system bars so the header is not drawn underneath the status
            // bar.
            fitsSystemWindows = true
        }

        // Создаем Header Bar с кнопками управления
        val header = LinearLayout(this).apply {
            setPadding(20.dp(), 16.dp(), 20.dp(), 16.dp())
            setBackgroundColor("#141418".toColorInt())
            gravity = Gravity.CENTER_VERTICAL
        }

        val btnBack = TextView(this).apply {
            text = "←"
            setTextColor(Color.WHITE)
            textSize = 22f
            setPadding(0, 0, 16.dp(), 0)
            setOnClickListener { finish() }
        }

        val titleText = TextView(this).apply {
            text = "Журнал подключения"
            setTextColor(Color.WHITE)
            textSize = 17f
            setTypeface(null, Typeface.BOLD)
            // Width 0 with weight 1 gives the title all spare width, which pushes the share and
            // clear buttons to the right edge.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }

        // Кнопка экспорта
        val btnShare = TextView(this).apply {
            text = "📤"
            textSize = 18f
            setPadding(10.dp(), 8.dp(), 10.dp(), 8.dp())
            setOnClickListener { shareLog() }
        }

        // Кнопка ОЧИСТКИ
        val btnClear = TextView(this).apply {
            text = "🗑️"
            textSize = 18f
            setPadding(10.dp(), 8.dp(), 10.dp(), 8.dp())
            setOnClickListener { clearLog() }
        }

        // The order of addView calls sets the left-to-right order: back, title, share, clear.
        header.addView(btnBack)
        header.addView(titleText)
        header.addView(btnShare)
        header.addView(btnClear)
        layout.addView(header)

        // Скролл со всем логом
        scrollView = ScrollView(this).apply {
            // MATCH_PARENT height inside the vertical root fills the space left below the header.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            ).apply { setMargins(16.dp(), 16.dp(), 16.dp(), 16.dp()) }
            background = GradientDrawable().apply {
                setColor("#141418".toColorInt())
                cornerRadius = 20.dp().toFloat()
                // The stroke width is 2 raw pixels, not dp, and the 0x1F alpha makes the white
                // outline faint.
                setStroke(2, "#1FFFFFFF".toColorInt())
            }
            setPadding(16.dp(), 16.dp(), 16.dp(), 16.dp())
        }

        logContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // WRAP_CONTENT height lets the container grow taller than the screen, which is what
            // gives the ScrollView something to scroll.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        scrollView.addView(logContainer)
        layout.addView(scrollView)
        setContentView(layout)

        refreshLog()
    }

    /**
     * Converts dp to pixels by screen density and truncates; for example, 16.dp() at density 2.625
     * gives 42.
     */
    private fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()

    private fun refreshLog() {
        // Clearing first stops repeated calls, such as the one after clearLog, from stacking
        // duplicate rows.
        logContainer.removeAllViews()
        val fullLog = AppLogger.getFullLog(this)
        val lines = fullLog.split("\n")

        // split never returns an empty list, so an empty log arrives as [""] and takes this
        // branch. A log such as "\n\n" splits into three blanks, skips this branch, and then adds
        // no rows at all.
        if (lines.isEmpty() || (lines.size == 1 && lines[0].isBlank())) {
            val emptyView = TextView(this).apply {
                text = "Журнал пуст..."
                textSize = 12f
                typeface = Typeface.MONOSPACE
                setTextColor("#6E6E78".toColorInt())
                gravity = Gravity.CENTER
                // These paddings are raw pixels, unlike the dp() values used in the header.
                setPadding(0, 40, 0, 0)
            }
            logContainer.addView(emptyView)
            return
        }

        // Раскрашиваем каждую строчку по ключевым словам (красная, зеленая, синяя, желтая, серая)
        lines.forEach { line ->
            if (line.isNotBlank()) {
                // Each non-blank line becomes its own TextView.
                val tv = TextView(this).apply {
                    text = line
                    textSize = 11.5f
                    typeface = Typeface.MONOSPACE
                    setPadding(0, 4, 0, 4)

                    // when takes the first matching branch, so the order sets priority: a line
                    // holding both ERROR and CONNECT turns red, not blue. Matching is by
                    // substring, mostly case-insensitive, so "tun" inside "tunnel" or "START"
                    // inside "RESTART" also count. Only "падение" and the emoji checks are
                    // case-sensitive.
                    val color = when {
                        // 1. КРАСНЫЙ: Ошибки, предупреждения, падения
                        line.contains("ERROR", ignoreCase = true) || line.contains("WARNING", ignoreCase = true) ||
                        line.contains("ошибка", ignoreCase = true) || line.contains("FAILED", ignoreCase = true) ||
                        line.contains("падение") || line.contains("❌") ||
                        line.contains("⚠️") -> "#FF5252".toColorInt()

                        // 2. ЗЕЛЕНЫЙ: Успешные события
                        line.contains("SUCCESS", ignoreCase = true) || line.contains("успешно", ignoreCase = true) ||
                        line.contains("RUNNING", ignoreCase = true) || line.contains("подключен", ignoreCase = true) ||
                        line.contains("✅") -> "#00E676".toColorInt()

                        // 3. ГОЛУБОЙ: Подключение, TUN, ядро, запуск
                        line.contains("CONNECT", ignoreCase = true) || line.contains("TUN", ignoreCase = true) ||
                        line.contains("CORE", ignoreCase = true) || line.contains("START", ignoreCase = true) ||
                        line.contains("🔄") || line.contains("🚀") -> "#4DA6FF".toColorInt()

                        // 4. ЗОЛОТОЙ: Трафик
                        line.contains("TRAFFIC", ignoreCase = true) || line.contains("трафика", ignoreCase = true) ||
                        line.contains("📊") -> "#FFD700".toColorInt()

                        else -> "#B0B0B8".toColorInt()
                    }
                    setTextColor(color)
                }
                logContainer.addView(tv)
            }
        }
        // post runs the scroll after the new rows are laid out; scrolling at once would use the
        // old content height and stop short of the bottom.
        scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
    }

    private fun clearLog() {
        // Rebuilding right after clearing replaces the old rows with the empty placeholder.
        AppLogger.clearLogs(this)
        refreshLog()
        Toast.makeText(this, "Журнал очищен", Toast.LENGTH_SHORT).show()
    }

    private fun shareLog() {
        // Reads the stored text again rather than the displayed rows, so the shared text keeps the
        // blank lines that the view drops.
        val fullLog = AppLogger.getFullLog(this)
        // isBlank covers both an empty log and one that holds only whitespace.
        if (fullLog.isBlank()) {
            Toast.makeText(this, "Журнал пуст, нечего отправлять", Toast.LENGTH_SHORT).show()
            return
        }

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "SLK VPN Diagnostic Log")
            putExtra(Intent.EXTRA_TEXT, fullLog)
        }
        // createChooser shows the app picker every time instead of reusing a default target.
        startActivity(Intent.createChooser(shareIntent, "Отправить журнал"))
    }
}
