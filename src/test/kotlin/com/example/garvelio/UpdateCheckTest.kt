/*
 * Robolectric tests of the update check started from the settings screen. Releases come from the
 * local server set up in startStandIns(), and the check ends either in an AlertDialog offering a
 * newer release or in a toast. Tests replace the server's "releases" entry to control what is
 * offered, turn on the beta preference to admit pre-releases, and check version ordering and the
 * failure message.
 */
package com.example.garvelio

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.junit.Assert.assertEquals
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
class UpdateCheckTest {
    @Before
    fun setUp() = startStandIns()

    /**
     * One release in the JSON shape the check reads: a tag, a display name, a prerelease flag and
     * two assets, of which only the second is an apk.
     */
    private fun release(tag: String, prerelease: Boolean = false) =
        """{"tag_name":"$tag","name":"SLK VPN $tag","body":"Что нового","prerelease":$prerelease,
            "assets":[{"name":"notes.txt","browser_download_url":"https://api.github.com/downloads/notes.txt","url":"u"},
                      {"name":"slk-$tag.apk","browser_download_url":"https://api.github.com/downloads/slk-$tag.apk","url":"u"}]}"""

    /** Taps "Обновить приложение" in the settings and waits for the dialog or a toast. */
    private fun checkFromSettings(vararg releases: String): AlertDialog? {
        // With no arguments the server keeps the releases from its loaded data file; otherwise
        // they are replaced by a JSON array of the given releases.
        if (releases.isNotEmpty()) StandInServer.data.put("releases", JSONArray("[" + releases.joinToString(",") + "]"))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Reset before the tap, so a toast from an earlier step cannot end the wait early.
        ShadowToast.reset()
        clickText(settings.window.decorView, "Обновить приложение")
        // Either outcome ends the wait; the result is null when only a toast appeared.
        waitUntil { ShadowDialog.getLatestDialog() != null || ShadowToast.shownToastCount() > 0 }
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    @Test
    fun aNewerReleaseIsOfferedAndItsApkOpened() {
        val dialog = checkFromSettings()!!
        assertTrue(screenTexts(dialog.window!!.decorView).containsAll(
            listOf("Доступно обновление: SLK VPN 14.2.0", "Быстрее подключение, исправления ошибок.")))
        // The positive button must open the apk's download URL with ACTION_VIEW.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(app()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://api.github.com/downloads/example-dev/slk-vpn/slk-vpn-14.2.0.apk", opened.dataString)
    }

    @Test
    fun preReleasesCountOnlyForBetaTesters() {
        // With beta turned on, a pre-release newer than the stable releases is offered.
        app().getSharedPreferences("slk_settings", Context.MODE_PRIVATE).edit().putBoolean("beta_test_enabled", true).commit()
        val dialog = checkFromSettings()!!
        assertTrue(screenTexts(dialog.window!!.decorView).contains("Доступно обновление: SLK VPN 14.3.0 beta 1"))
    }

    @Test
    fun versionsCompareNumberByNumber() {
        // Versions compare part by part as numbers, with or without a leading "v"; a text
        // comparison would rank "14.1.10" below "14.1.9".
        assertTrue(checkFromSettings(release("v14.1.10"), release("v14.0.9")) != null)
        // Clears the dialog from the previous check so a null result from the next check can be
        // seen.
        ShadowDialog.reset()
        // Nothing is offered here: the v14.2.0 pre-release is skipped while beta is off, and the
        // check ends with the up-to-date toast.
        assertEquals(null, checkFromSettings(release("v14.1.1"), release("14.1.0"), release("v14.2.0", prerelease = true)))
        assertEquals("У вас последняя версия", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFailedCheckIsToldWhenAsked() {
        // A releases value that is not a list makes the check fail, which ends in the failure
        // toast and no dialog.
        StandInServer.data.put("releases", "not a list")
        assertEquals(null, checkFromSettings())
        assertEquals("Не удалось проверить обновления", ShadowToast.getTextOfLatestToast())
    }
}
