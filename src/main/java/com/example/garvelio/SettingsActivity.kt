/*
 * Builds a settings screen entirely in code, with no layout resources, and saves each toggle to
 * SharedPreferences as soon as it changes. onCreate stacks a header and a scrolling content area,
 * then fills two columns with titled cards. The columns sit side by side on wide screens; on
 * narrow screens both names point at one vertical layout, so sections stack in the order they are
 * added. The helper methods each build one view, attach it to the parent they are given, and
 * return the new container when later rows must be added to it. Admin status, read once from a
 * separate preference file, decides which cards appear and which card the update row joins.
 */
package com.example.garvelio

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import dev.dev7.lib.v2ray.V2rayController

class SettingsActivity : AppCompatActivity() {
    /**
     * Name of the preference file that holds the switch states. The saved e-mail comes from a
     * different file, "slk_prefs", read in onCreate.
     */
    private val PREFS_NAME = "slk_settings"
    private val KEY_AUTO_CONNECT = "autoconnect_on_launch"
    private val KEY_START_ON_BOOT = "start_on_boot"
    private val KEY_BETA_TEST = "beta_test_enabled"

    /**
     * Reports a wide layout when the smallest screen width is at least 600dp, or the device is in
     * landscape. For example, a 411dp-wide phone is narrow in portrait but wide once rotated,
     * while a 600dp tablet is wide in either orientation.
     */
    private fun isWideLayout(): Boolean {
        val orientation = resources.configuration.orientation
        val smallestScreenWidth = resources.configuration.smallestScreenWidthDp
        return smallestScreenWidth >= 600 || orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Builds the view tree bottom-up and calls setContentView only once the tree is complete.
     * Section order matters: the update step reads back the last child added to the right column.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#0F0F14"))
            // Lets the root take padding for the system bars, so the header is not drawn under the
            // status bar.
            fitsSystemWindows = true
        }

        val header = LinearLayout(this).apply {
            setPadding(dp(20), dp(16), dp(20), dp(16))
            setBackgroundColor(Color.parseColor("#141418"))
            gravity = Gravity.CENTER_VERTICAL
            
            val backBtn = TextView(context).apply {
                text = "←"
                setTextColor(Color.WHITE)
                textSize = 22f
                setPadding(0, 0, dp(16), 0)
                setOnClickListener { finish() }
            }
            val title = TextView(context).apply {
                text = "Настройки"
                setTextColor(Color.WHITE)
                textSize = 17f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
            }
            addView(backBtn)
            addView(title)
        }
        mainLayout.addView(header)

        val scrollView = ScrollView(this).apply {
            // -1 is MATCH_PARENT. The scroll view fills the width and the height left below the
            // header.
            layoutParams = LinearLayout.LayoutParams(-1, -1)
            isVerticalScrollBarEnabled = false
        }

        val contentLayout = LinearLayout(this).apply {
            // isWideLayout is checked again here and for each column, so the orientation and the
            // column layout params always come from the same test.
            orientation = if (isWideLayout()) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(24))
        }
        scrollView.addView(contentLayout)
        mainLayout.addView(scrollView)

        var leftColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            if (isWideLayout()) {
                // A width of 0 with weight 1 on both columns splits the row evenly. -2 is
                // WRAP_CONTENT, so each column is only as tall as its cards.
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply {
                    setMargins(dp(8), 0, dp(8), 0)
                }
            }
        }
        var rightColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            if (isWideLayout()) {
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply {
                    setMargins(dp(8), 0, dp(8), 0)
                }
            }
        }

        // In the narrow case the two column layouts built above are never attached to the screen.
        if (isWideLayout()) {
            contentLayout.addView(leftColumn)
            contentLayout.addView(rightColumn)
        } else {
            // Narrow screens put every section straight into the content layout
            leftColumn = contentLayout
            rightColumn = contentLayout
        }

        // Admin features are shown when the saved e-mail is "Admin"
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // If the e-mail is missing or null, this yields an empty string, which does not match, so
        // non-admin sections are shown.
        val savedPrefs = getSharedPreferences("slk_prefs", Context.MODE_PRIVATE)
        val email = savedPrefs.getString("saved_email", "") ?: ""
        // trim plus ignoreCase means a saved value of " admin " also counts as a match.
        val isAdmin = email.trim().equals("Admin", ignoreCase = true)

        // АВТОМАТИЗАЦИЯ (left column)
        createSectionTitle(leftColumn, "АВТОМАТИЗАЦИЯ")
        val autoCard = createCard(leftColumn)
        
        // The default of true means start-on-boot reads as enabled until the user turns it off.
        // Each switch writes its own key with apply(), which saves in the background without
        // blocking the UI thread.
        createSwitchRow(autoCard, "Запуск при загрузке", "Автоматический старт и подключение после перезагрузки", prefs.getBoolean(KEY_START_ON_BOOT, true)) { isChecked ->
            prefs.edit().putBoolean(KEY_START_ON_BOOT, isChecked).apply()
        }

        // This key is written as a literal rather than a field, so any other code that reads it
        // must use the same spelling.
        createSwitchRow(autoCard, "Привязка HWID", "Передавать HWID устройства для проверки подписки", prefs.getBoolean("send_hwid_enabled", true)) { isChecked ->
            prefs.edit().putBoolean("send_hwid_enabled", isChecked).apply()
        }

        createSwitchRow(autoCard, "Бета-тестирование", "Получать тестовые версии и функции раньше всех", prefs.getBoolean(KEY_BETA_TEST, false)) { isChecked ->
            prefs.edit().putBoolean(KEY_BETA_TEST, isChecked).apply()
        }

        // О СЕРВИСЕ (left column)
        createSectionTitle(leftColumn, "О СЕРВИСЕ")
        val aboutCard = createCard(leftColumn)
        
        // Any exception thrown while getting the core version is caught, and the fixed string is
        // shown in its place, so the about card always has a value.
        val coreVersion = try {
            V2rayController.getCoreVersion()
        } catch (e: Exception) {
            "Xray-core v26.6.27"
        }

        createStaticRow(aboutCard, "Разработчик", "Example Dev")
        createStaticRow(aboutCard, "Версия приложения", "14.1.1")
        createStaticRow(aboutCard, "Версия ядра XRAY", coreVersion)

        // КОНТАКТЫ (right column)
        createSectionTitle(rightColumn, "КОНТАКТЫ")
        val contactsCard = createCard(rightColumn)
        createActionRow(contactsCard, "Телеграм бот", "Техподдержка и новости") {
            try {
                // An ACTION_VIEW intent that no installed app can handle throws an exception. It
                // is caught here and shown as a short toast instead of crashing the screen.
                startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://support.example/bot")))
            } catch (e: Exception) {
                Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show()
            }
        }

        // СЕРВИСНЫЕ ФУНКЦИИ (right column, admin only)
        if (isAdmin) {
            createSectionTitle(rightColumn, "СЕРВИСНЫЕ ФУНКЦИИ")
            val adminCard = createCard(rightColumn)
            createActionRow(adminCard, "Админ-Меню", "Панель управления персоналом") {
                startActivity(Intent(this, AdminPanelActivity::class.java))
            }
        }

        // ОБНОВЛЕНИЕ (right column); for admins the update row joins the admin card
        if (!isAdmin) {
            createSectionTitle(rightColumn, "ОБНОВЛЕНИЕ")
        }
        val updateCard = if (isAdmin) {
            // For admins, the last child of rightColumn is the admin card created just above. In
            // narrow mode, rightColumn is contentLayout, and the admin card was also its last
            // child. createCard builds a LinearLayout, so the cast holds as long as no other view
            // is added between the two steps.
            rightColumn.getChildAt(rightColumn.childCount - 1) as LinearLayout
        } else {
            createCard(rightColumn)
        }
        createActionRow(updateCard, "Обновить приложение", "Проверить наличие новой версии") {
            // A new UpdateManager is created on each tap, with this activity as its context.
            UpdateManager(this).checkForUpdates(false, true)
        }

        setContentView(mainLayout)
    }

    /**
     * Converts dp to pixels and truncates the result. At a density of 2.75, dp(16) is 44; at a
     * density of 1.5, dp(20) is 30.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun showAdminLoginDialog() {
        val dialogLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(12))
            setBackgroundColor(Color.parseColor("#141418"))
        }

        val msgText = TextView(this).apply {
            text = "Введите код доступа"
            setTextColor(Color.WHITE)
            textSize = 16f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, dp(8))
            gravity = Gravity.CENTER
        }

        val codeInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#6E6E78"))
            hint = "Код"
            textSize = 14f
            setPadding(dp(16), dp(14), dp(16), dp(14))
            val bg = GradientDrawable().apply {
                setColor(Color.parseColor("#1F1F26"))
                cornerRadius = dp(14).toFloat()
                setStroke(1, Color.parseColor("#33FFFFFF"))
            }
            background = bg
            gravity = Gravity.CENTER
        }

        dialogLayout.addView(msgText)
        dialogLayout.addView(codeInput)

        val dialog = AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert)
            .setView(dialogLayout)
            .setPositiveButton("Войти", null)
            .setNegativeButton("Отмена") { d, _ -> d.dismiss() }
            .create()

        dialog.setOnShowListener {
            val btnAccept = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val btnCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            
            btnAccept.setTextColor(Color.parseColor("#0062FF"))
            btnAccept.typeface = android.graphics.Typeface.DEFAULT_BOLD
            btnAccept.setOnClickListener {
                val code = codeInput.text.toString()
                if (code == "ADMIN_ACCESS_CODE") {
                    dialog.dismiss()
                    val intent = Intent(this@SettingsActivity, AdminPanelActivity::class.java)
                    startActivity(intent)
                } else {
                    Toast.makeText(this@SettingsActivity, "Неверный код", Toast.LENGTH_SHORT).show()
                }
            }
            btnCancel.setTextColor(Color.parseColor("#9E9EAF"))
        }

        dialog.show()
    }

    private fun createSectionTitle(parent: LinearLayout, text: String) {
        // This local lambda repeats the activity's dp conversion, but uses the parent view's
        // context resources.
        val dp = { value: Int -> (value * parent.context.resources.displayMetrics.density).toInt() }
        val title = TextView(parent.context).apply {
            this.text = text
            setTextColor(Color.parseColor("#4DA6FF"))
            textSize = 11f
            typeface = android.graphics.Typeface.MONOSPACE
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            setPadding(dp(8), dp(16), 0, dp(8))
        }
        parent.addView(title)
    }

    /**
     * Adds a rounded, outlined card to parent and returns it, so callers can append rows. Each
     * card needs its own parent so that section titles and cards alternate in order.
     */
    private fun createCard(parent: LinearLayout): LinearLayout {
        val dp = { value: Int -> (value * parent.context.resources.displayMetrics.density).toInt() }
        val card = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(8))
            val bg = GradientDrawable().apply {
                setColor(Color.parseColor("#141418"))
                cornerRadius = dp(20).toFloat()
                setStroke(2, Color.parseColor("#1FFFFFFF"))
            }
            background = bg
            // The card fills the parent's width and is as tall as its content. The 8dp bottom
            // margin separates it from the next section title.
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                setMargins(0, 0, 0, dp(8))
            }
        }
        parent.addView(card)
        return card
    }

    /**
     * Adds one row with a title, a description and a Switch. Every flip is passed to onToggle,
     * which the callers in onCreate use to write one preference key.
     */
    private fun createSwitchRow(parent: LinearLayout, title: String, desc: String, isChecked: Boolean, onToggle: (Boolean) -> Unit) {
        val dp = { value: Int -> (value * parent.context.resources.displayMetrics.density).toInt() }
        val row = LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(10), 0, dp(10))
            gravity = Gravity.CENTER_VERTICAL
        }

        val textLayout = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            // A width of 0 with weight 1 lets the text take all space not used by the switch, so
            // long descriptions wrap instead of pushing the switch off screen.
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        }

        val titleView = TextView(textLayout.context).apply {
            text = title
            setTextColor(Color.WHITE)
            textSize = 14f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
        textLayout.addView(titleView)

        val descView = TextView(textLayout.context).apply {
            text = desc
            setTextColor(Color.parseColor("#8E8E93"))
            textSize = 11f
        }
        textLayout.addView(descView)

        val sw = Switch(parent.context).apply {
            // The initial state is set before the listener is attached, so building the row does
            // not call onToggle and rewrite the stored value.
            this.isChecked = isChecked
            setOnCheckedChangeListener { _, checked -> onToggle(checked) }
        }

        row.addView(textLayout)
        row.addView(sw)
        parent.addView(row)
    }

    /**
     * Adds a tappable row with a title, a description and a decorative arrow. The tap runs
     * onClick.
     */
    private fun createActionRow(parent: LinearLayout, title: String, desc: String, onClick: () -> Unit) {
        val dp = { value: Int -> (value * parent.context.resources.displayMetrics.density).toInt() }
        val row = LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(10), 0, dp(10))
            gravity = Gravity.CENTER_VERTICAL
            // The click listener is on the whole row, so taps on either line of text or on the
            // arrow all trigger the action.
            setOnClickListener { onClick() }
        }

        val textLayout = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        }

        val titleView = TextView(textLayout.context).apply {
            text = title
            setTextColor(Color.WHITE)
            textSize = 14f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
        textLayout.addView(titleView)

        val descView = TextView(textLayout.context).apply {
            text = desc
            setTextColor(Color.parseColor("#8E8E93"))
            textSize = 11f
        }
        textLayout.addView(descView)

        val arrow = TextView(parent.context).apply {
            text = "›"
            setTextColor(Color.parseColor("#8E8E93"))
            textSize = 18f
        }

        row.addView(textLayout)
        row.addView(arrow)
        parent.addView(row)
    }

    /**
     * Adds a row that cannot be tapped, with the label on the left and the value on the right.
     */
    private fun createStaticRow(parent: LinearLayout, title: String, value: String) {
        val dp = { v: Int -> (v * parent.context.resources.displayMetrics.density).toInt() }
        val row = LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(10), 0, dp(10))
            gravity = Gravity.CENTER_VERTICAL
        }

        val titleView = TextView(parent.context).apply {
            text = title
            setTextColor(Color.WHITE)
            textSize = 14f
            // The weighted title takes the free width, which pushes the value view to the right
            // edge of the row.
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        }

        val valueView = TextView(parent.context).apply {
            text = value
            setTextColor(Color.parseColor("#8E8E93"))
            textSize = 13f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }

        row.addView(titleView)
        row.addView(valueView)
        parent.addView(row)
    }
}
