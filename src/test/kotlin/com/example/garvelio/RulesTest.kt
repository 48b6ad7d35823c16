/*
 * Robolectric tests that drive app helpers directly and check what they return or store, covering
 * the combined log, config names and protocol labels, readable device models, the message store,
 * the subscription sync worker and its schedule, and bundled compose resources. Most checks go
 * through the shared preferences file "slk_prefs" that the code under test also reads, so a value
 * written in one step changes what the next call returns. The sync worker's network request is
 * answered by the local server that startStandIns() sets up.
 */
package com.example.garvelio

import android.content.Context
import android.os.Build
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import dev.dev7.lib.v2ray.utils.V2rayLogger
import garvelio.app.generated.resources.Res
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.MissingResourceException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A getter rather than a stored value, so each access asks the current test application for
     * the preferences file; the device-model and sync tests write saved_email here to steer the
     * code under test.
     */
    private val prefs get() = app().getSharedPreferences("slk_prefs", Context.MODE_PRIVATE)

    @Test
    fun appLoggerKeepsEveryEventOnceAfterTheCoreLog() {
        // Clearing first makes the expected count of three independent of anything logged earlier
        // in the same process, since both the core log written through V2rayLogger and the app
        // events end up in getFullLog.
        AppLogger.clearLogs(app())
        V2rayLogger.append(app(), "core line")
        AppLogger.logEvent(app(), "первое", LogType.WARNING)
        AppLogger.logEvent(app(), "второе")
        // Blank lines are dropped, so only real entries count: the core line comes first, then the
        // two events in the order they were logged, each appearing exactly once.
        val lines = AppLogger.getFullLog(app()).lines().filter { it.isNotBlank() }
        assertEquals(3, lines.size)
        assertTrue(lines[0].endsWith("core line"))
        // A warning event is expected as a bracketed HH:MM:SS time, the warning sign and the text,
        // for example "[09:05:07] ⚠️ первое"; an event logged without a type gets the rocket
        // marker instead.
        assertTrue(lines[1].matches(Regex("\\[\\d\\d:\\d\\d:\\d\\d] ⚠️ первое")))
        assertTrue(lines[2].endsWith("🚀 второе"))
        AppLogger.clearLogs(app())
        // After clearing, the full log is the empty-log placeholder text, not an empty string.
        assertEquals("Журнал пуст", AppLogger.getFullLog(app()))
    }

    @Test
    fun configHelperNamesAndProtocols() {
        // The name is the percent-decoded part after "#", as the expected value shows; a link
        // without that part falls back to "Node".
        assertEquals("Германия DE", ConfigHelper.extractName("vless://id@h:1?security=tls#%D0%93%D0%B5%D1%80%D0%BC%D0%B0%D0%BD%D0%B8%D1%8F%20DE"))
        assertEquals("Node", ConfigHelper.extractName("vless://id@h:1"))
        // For JSON, an array uses the remarks of its element; an empty remarks falls back to "JSON
        // Node" even when a tag exists, while a missing remarks uses the tag.
        assertEquals("J", ConfigHelper.extractName("""[{"remarks":"J"}]"""))
        assertEquals("JSON Node", ConfigHelper.extractName("""{"remarks":"","tag":"t"}"""))
        assertEquals("t", ConfigHelper.extractName("""{"tag":"t"}"""))
        // Labels join protocol, transport and security with " / ": type=grpc and security=reality
        // give "VLESS / GRPC / REALITY", a link without type defaults to TCP, and hy2 is shown as
        // HYSTERIA2 over QUIC with the obfs name appended.
        assertEquals("VLESS / GRPC / REALITY", ConfigHelper.detectProtocol("vless://id@h:1?type=grpc&security=reality"))
        assertEquals("TROJAN / TCP", ConfigHelper.detectProtocol("trojan://p@h:1"))
        assertEquals("HYSTERIA2 / QUIC / SALAMANDER", ConfigHelper.detectProtocol("hy2://p@h:1?obfs=salamander"))
        // JSON input gets a trailing "JSON" part, with the parts read from a top-level protocol
        // field or from the outbound's protocol and streamSettings.
        assertEquals("HYSTERIA2 / QUIC / JSON", ConfigHelper.detectProtocol("""{"protocol":"hy2"}"""))
        assertEquals("TROJAN / WS / TLS / JSON", ConfigHelper.detectProtocol("""{"outbounds":[{"protocol":"trojan","streamSettings":{"network":"ws","security":"tls"}}]}"""))
        // Text that is neither a link nor JSON still gets a label, the VLESS / TCP default, rather
        // than an error.
        assertEquals("VLESS / TCP", ConfigHelper.detectProtocol("not a config"))
    }

    @Test
    fun deviceModelIsMappedOrNamedByBrand() {
        // ShadowBuild replaces Build.MANUFACTURER and Build.MODEL inside this test, so several
        // devices can be checked in one run.
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SM-S928B")
        // A known Samsung model code maps to its marketing name; an unknown code is prefixed with
        // the capitalised brand, so "SM-X9" becomes "Samsung SM-X9".
        assertEquals("Samsung Galaxy S24 Ultra", DeviceUtils.getReadableDeviceModel())
        ShadowBuild.setModel("SM-X9")
        assertEquals("Samsung SM-X9", DeviceUtils.getReadableDeviceModel())
        ShadowBuild.setManufacturer("motorola")
        ShadowBuild.setModel("moto g84")
        assertEquals("Motorola moto g84", DeviceUtils.getReadableDeviceModel(app()))
        ShadowBuild.setModel("Motorola Edge")
        // A model that already starts with the brand is not prefixed a second time.
        assertEquals("Motorola Edge", DeviceUtils.getReadableDeviceModel())
        // With saved_email set to "admin", the overload taking a Context reports a fixed name,
        // while Build.MODEL itself stays unchanged, as the last assertion checks.
        prefs.edit().putString("saved_email", "admin").commit()
        assertEquals("Samsung S26 Ultra", DeviceUtils.getReadableDeviceModel(app()))
        assertEquals(Build.MODEL, "Motorola Edge")
    }

    @Test
    fun messagesAreDeduplicatedCountedAndTrimmed() {
        // An empty title, a repeated body and a blank body are added in turn, to check the default
        // title, duplicate handling and the skipping of blank bodies.
        MessageManager.addMessage(app(), "", "первое")
        MessageManager.addMessage(app(), "Тема", "второе")
        MessageManager.addMessage(app(), "Тема", "первое")
        MessageManager.addMessage(app(), "Тема", " ")
        val messages = MessageManager.getMessages(app())
        // Newest first, with the later duplicate of "первое" dropped: the original keeps its place
        // and its default title instead of taking the title "Тема".
        assertEquals(listOf("второе", "первое"), messages.map { it.getString("body") })
        assertEquals("Уведомление SLK", messages[1].getString("title"))
        // Both stored messages start unread; markAllAsRead brings the count to zero.
        assertEquals(2, MessageManager.getUnreadCount(app()))
        MessageManager.markAllAsRead(app())
        assertEquals(0, MessageManager.getUnreadCount(app()))
        // 29 more messages make 31, and only 30 are kept: the oldest, "первое", is dropped, so
        // "сообщение 29" is first and "второе" becomes last.
        for (i in 1..29) MessageManager.addMessage(app(), "T", "сообщение $i")
        val kept = MessageManager.getMessages(app()).map { it.getString("body") }
        assertEquals(30, kept.size)
        assertEquals(listOf("сообщение 29", "второе"), listOf(kept.first(), kept.last()))
    }

    /**
     * Builds the worker against the test application and runs doWork to completion on the calling
     * thread, without going through WorkManager scheduling.
     */
    private fun runWorker(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<SubscriptionSyncWorker>(app()).build().doWork() }

    @Test
    fun syncWorkerRefreshesTheCachedUrl() {
        startStandIns()
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // Without a saved e-mail the worker still reports success and writes no cached URL.
        assertEquals(null, prefs.getString("cached_sub_url", null))
        // With a saved e-mail, the old cached value "old" is replaced by the subscription URL the
        // local server returns.
        prefs.edit().putString("saved_email", "IVAN@example.com").putString("cached_sub_url", "old").commit()
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals("https://localhost:443/sub/k3v9x2m7", prefs.getString("cached_sub_url", null))
        // An e-mail that yields no subscription still reports success and leaves the previously
        // cached URL in place rather than clearing it.
        prefs.edit().putString("saved_email", "nobody@example.com").commit()
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals("https://localhost:443/sub/k3v9x2m7", prefs.getString("cached_sub_url", null))
    }

    @Test
    fun syncIsScheduledOnceAsPeriodicWork() {
        // The test WorkManager keeps enqueued work in process, so its state and period can be read
        // back.
        WorkManagerTestInitHelper.initializeTestWorkManager(app())
        SubscriptionSyncWorker.schedule(app())
        // Scheduling twice must still leave exactly one entry under the unique name; single()
        // fails on zero or two.
        SubscriptionSyncWorker.schedule(app())
        val work = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("SubscriptionSyncWork").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // 12 × 3600 × 1000 = 43,200,000 ms, a twelve-hour repeat interval.
        assertTrue(work.periodicityInfo!!.repeatIntervalMillis == 12 * 3600 * 1000L)
    }

    @Test
    @OptIn(ExperimentalResourceApi::class)
    fun resourcesAreReadByPath() {
        // Bundled files are read by their path relative to the resources root; hello.txt holds
        // "garvelio" followed by a newline.
        assertEquals("garvelio\n", String(runBlocking { Res.readBytes("files/hello.txt") }))
        assertTrue(Res.getUri("files/hello.txt").endsWith("composeResources/garvelio.app.generated.resources/files/hello.txt"))
        // A path with no bundled file must fail with MissingResourceException rather than return
        // empty bytes.
        assertTrue(runCatching { runBlocking { Res.readBytes("files/missing.txt") } }.exceptionOrNull() is MissingResourceException)
    }
}
