/*
 * Robolectric tests for the admin panel. Each test opens it through the settings screen under the
 * saved admin e-mail, then drives its tabs: user list, broadcast, per-user actions and gateway.
 * The tests check the effects in the Firebase database, in toasts and dialogs, and in
 * StandInServer.fcmMessages. All tests share one database, so a test that changes shared records
 * puts them back in a finally block.
 */
package com.example.garvelio

import android.content.Context
import android.os.Looper
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standins.StandInServer

@RunWith(RobolectricTestRunner::class)
class AdminPanelTest {
    private val db get() = FirebaseDatabase.getInstance()
    private lateinit var panel: AdminPanelActivity

    @Before
    fun setUp() {
        startStandIns()
        // Cleared before each test so the single() checks see only messages this test sent.
        StandInServer.fcmMessages.clear()
    }

    /** The admin opens the panel from the settings, as the e-mail "Admin". */
    private fun openPanel() {
        // commit() writes synchronously, so the e-mail is stored before the settings screen is
        // built and reads it.
        app().getSharedPreferences("slk_prefs", Context.MODE_PRIVATE).edit().putString("saved_email", "Admin").commit()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        clickText(settings.window.decorView, "Админ-Меню")
        // The intent the menu click started is passed on, so the panel is built the way the
        // settings screen launched it.
        val intent = shadowOf(app()).nextStartedActivity
        panel = Robolectric.buildActivity(AdminPanelActivity::class.java, intent).setup().get()
        // Runs the tasks the panel queued on the main looper during setup before any view is read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun view(id: Int): View = panel.findViewById(id)

    private fun userRows(): List<View> {
        clickText(panel.window.decorView, "Юзеры")
        return shownRows()
    }

    /** The rows as the list shows them now, without opening the tab again. */
    private fun shownRows(): List<View> {
        val list = view(R.id.rvUsers) as RecyclerView
        waitUntil {
            // Measures and lays out the list at a fixed 1080 by 4000 px so the RecyclerView binds
            // child views. The wait ends only when every adapter item has a child, which needs all
            // rows to fit in that height.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            list.childCount > 0 && list.adapter!!.itemCount == list.childCount
        }
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Matches the row by its exact tv_info text. first() throws if no row has that e-mail, which
     * fails the test.
     */
    private fun row(email: String) = userRows().first { (it.findViewWithTag<TextView>("tv_info")).text == email }

    private fun send(title: String, text: String) {
        clickText(panel.window.decorView, "Рассылка")
        (view(R.id.etTitle) as EditText).setText(title)
        (view(R.id.etMessage) as EditText).setText(text)
        view(R.id.btnSend).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogTexts() = screenTexts(ShadowDialog.getLatestDialog().window!!.decorView)

    @Test
    fun userListShowsOnlineFirstAndFollowsTheDatabase() {
        openPanel()
        val emails = userRows().map { it.findViewWithTag<TextView>("tv_info").text.toString() }
        assertEquals("olga_example_com", emails.first())
        assertEquals(setOf("olga_example_com", "ivan_example_com", "petr_example_com"), emails.toSet())
        // Adding a binding for a fourth e-mail must add a fourth row. The finally block removes it
        // so later tests still see three users.
        db.getReference("users_binding").child("anna_example_com").setValue("device-anna")
        try {
            assertEquals(4, userRows().size)
        } finally {
            db.getReference("users_binding/anna_example_com").removeValue()
        }
    }

    @Test
    fun notificationGoesToAllWithTitleAndText() {
        openPanel()
        // An empty title is rejected with a toast and sends nothing, so the later single() finds
        // exactly the one broadcast.
        send("", "текст")
        assertTrue(ShadowToast.showedToast("Заполните заголовок и текст сообщения"))
        send("Новости", "Новые серверы")
        waitUntil { (view(R.id.tvStatus) as TextView).text == "✅ Успешно отправлено всем!" }
        val message = StandInServer.fcmMessages.single()
        // A broadcast goes to the topic all. The text is both the notification body and
        // data.notify_text, and the title is in data.
        assertEquals("all", message.getString("topic"))
        assertEquals("Новые серверы", message.getJSONObject("notification").getString("body"))
        assertEquals("Новости", message.getJSONObject("data").getString("title"))
        assertEquals("Новые серверы", message.getJSONObject("data").getString("notify_text"))
    }

    @Test
    fun notificationGoesToEachSelectedUserWithAToken() {
        openPanel()
        // The first selected user has no FCM token, so the send is refused with a toast and
        // nothing is collected.
        row("petr_example_com").findViewWithTag<CheckBox>("cb_select").performClick()
        send("Тема", "Текст")
        assertTrue(ShadowToast.showedToast("У выбранных пользователей нет FCM токенов"))
        row("olga_example_com").findViewWithTag<CheckBox>("cb_select").performClick()
        row("ivan_example_com").findViewWithTag<CheckBox>("cb_select").performClick()
        // The button counts every selected row, three here. Only the two with tokens get a
        // message, as the report and the collected tokens show.
        assertEquals("ОТПРАВИТЬ ВЫБРАННЫМ (3)", (view(R.id.btnSend) as Button).text)
        send("Тема", "Текст")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(dialogTexts().any { it.startsWith("Успешно доставлено (2 из 2)") })
        assertEquals(setOf("fcm-token-olga", "fcm-token-ivan"), StandInServer.fcmMessages.map { it.getString("token") }.toSet())
    }

    @Test
    fun perUserBanResetAndPersonalMessage() {
        openPanel()
        // The first click sets isBanned to false, so this user starts out banned and the button
        // toggles the flag.
        row("petr_example_com").findViewWithTag<Button>("btn_ban").performClick()
        assertEquals(false, db.getReference("users_info/petr_example_com/isBanned").get().result.value)
        shadowOf(Looper.getMainLooper()).idle()
        // Reads the row again after idling, without reopening the tab, to see the label the toggle
        // gave the button.
        val ban = shownRows().first { it.findViewWithTag<TextView>("tv_info").text == "petr_example_com" }.findViewWithTag<Button>("btn_ban")
        assertEquals("Бан", ban.text)
        ban.performClick()
        assertEquals(true, db.getReference("users_info/petr_example_com/isBanned").get().result.value)

        // Unbinding removes the device binding and sets forceLogout. The finally block restores
        // the binding and clears the flag because other tests expect them.
        row("ivan_example_com").findViewWithTag<Button>("btn_unbind").performClick()
        try {
            assertEquals(null, db.getReference("users_binding/ivan_example_com").get().result.value)
            assertNotNull(db.getReference("users_info/ivan_example_com/forceLogout").get().result.value)
            assertTrue(ShadowToast.showedToast("Сброс выполнен для ivan_example_com"))
        } finally {
            db.getReference("users_binding/ivan_example_com").setValue("a1b2c3d4e5f60718")
            db.getReference("users_info/ivan_example_com/forceLogout").removeValue()
        }

        row("olga_example_com").findViewWithTag<Button>("btn_msg").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(ShadowToast.showedToast("Введите текст сообщения"))
        findViews(dialog.window!!.decorView, EditText::class.java).single().setText("Продлите подписку")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After that, exactly one message goes to this user's token, with the typed text as its
        // body.
        waitUntil { StandInServer.fcmMessages.isNotEmpty() }
        val message = StandInServer.fcmMessages.single()
        assertEquals("fcm-token-olga", message.getString("token"))
        assertEquals("Продлите подписку", message.getJSONObject("notification").getString("body"))
    }

    @Test
    fun gatewayTabLogsInAndGodDialogOpensTheSavedAddress() {
        openPanel()
        clickText(panel.window.decorView, "Шлюз")
        val web = view(R.id.webViewGateway) as WebView
        assertEquals(View.VISIBLE, view(R.id.layoutGateway).visibility)
        assertEquals("https://panel.gateway.example", shadowOf(web).lastLoadedUrl)
        var login: Pair<String, String>? = null
        // The handler records the credentials it is given, so the test can check what the auth
        // dialog passed to proceed.
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { login = username to password }
        }
        // Calls the WebViewClient's HTTP auth callback directly. The panel answers with a dialog
        // whose two fields are user and password.
        shadowOf(web).webViewClient.onReceivedHttpAuthRequest(web, handler, "panel.gateway.example", "gw")
        shadowOf(Looper.getMainLooper()).idle()
        val auth = ShadowDialog.getLatestDialog() as AlertDialog
        findViews(auth.window!!.decorView, EditText::class.java).let { it[0].setText("admin"); it[1].setText("pw") }
        auth.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("admin" to "pw", login)

        clickText(panel.window.decorView, "БОГ")
        val god = ShadowDialog.getLatestDialog() as AlertDialog
        god.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(ShadowToast.showedToast("Введите IP и порт"))
        findViews(god.window!!.decorView, EditText::class.java).let { it[0].setText("localhost"); it[1].setText("8080") }
        god.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("http://localhost:8080", shadowOf(web).lastLoadedUrl)
        val saved = app().getSharedPreferences("slk_god_prefs", Context.MODE_PRIVATE)
        assertEquals("localhost" to "8080", saved.getString("saved_ip", null) to saved.getString("saved_port", null))
    }

    @Test
    fun firebaseConfigDeviceIdAndAnonymousSignIn() {
        var called = false
        // The callback is checked right after the call, so syncConfigFromFirebase must invoke it
        // before returning here.
        SubscriptionManager.syncConfigFromFirebase(app()) { called = true }
        assertTrue(called)
        val config = app().getSharedPreferences("slk_config_prefs", Context.MODE_PRIVATE)
        assertEquals("https://localhost/", config.getString("panel_url", ""))
        assertEquals("standin-panel-token", SubscriptionManager.getApiToken(app()))
        assertEquals("/sub/", config.getString("sub_path", ""))

        val id = SubscriptionManager.getPersistentDeviceId(app())
        assertTrue(id.isNotEmpty())
        assertEquals(id, SubscriptionManager.getPersistentDeviceId(app()))

        // The stand-in keeps its user for the JVM's life, and an earlier test's admin panel signs in too:
        // clear that, then start the application again.
        FirebaseAuth::class.java.getDeclaredField("currentUser").apply { isAccessible = true }.set(FirebaseAuth.getInstance(), null)
        // Rerunning the application's onCreate performs the sign-in. The uid taken then must
        // survive FirebaseSecurityManager.init unchanged.
        app().onCreate()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        FirebaseSecurityManager.init(app())
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
    }
}
