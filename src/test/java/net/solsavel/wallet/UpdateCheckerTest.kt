/*
 * Robolectric tests of UpdateChecker through MainActivity against a local WalletBackend whose
 * release field decides what app_version.php offers. dialog waits for the check's background
 * request and the dialog that follows, and click presses a button and idles the looper so its
 * listener runs. The tests cover an optional release, a forced release, skipping a version under
 * the six-hour interval between checks, and the page-started check reporting by toast.
 */
package net.solsavel.wallet

import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import android.content.Context
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {

    /**
     * Created before any activity starts, so the check made in onCreate reaches this backend.
     */
    private val backend = WalletBackend()

    @After
    fun stop() = backend.close()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun dialog(): AlertDialog {
        waitFor("the update dialog") { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun newerReleaseShowsItsDialogAndUpdateOpensItsLink() {
        // The backend offers a release only when its code exceeds the "v" the app sends; the test
        // expects code 2 to qualify.
        backend.release = WalletBackend.Release(2, "2.0", "https://wallet.nakhla.example/wallet-2.apk", "أسرع وأخف", false)
        val a = start()
        val d = dialog()
        val message = d.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, "2.0" in message && "أسرع وأخف" in message)
        // The positive, negative and neutral buttons are expected to carry these three labels in
        // that order.
        assertEquals(listOf("⬇️ تحديث الآن", "لاحقاً", "تخطّي هذا الإصدار"),
            listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
                .map { d.getButton(it).text.toString() })
        d.click(DialogInterface.BUTTON_POSITIVE)
        // The update button opens the release URL in another activity.
        assertEquals("https://wallet.nakhla.example/wallet-2.apk", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun forcedReleaseCannotBeDismissedAndCloseEndsTheApp() {
        // With force true the dialog cannot be cancelled, the neutral skip button is gone, and the
        // negative button finishes the activity.
        backend.release = WalletBackend.Release(3, "3.0", "https://wallet.nakhla.example/wallet-3.apk", "", true)
        val a = start()
        val d = dialog()
        assertFalse(shadowOf(d).isCancelable)
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEUTRAL).visibility)
        d.click(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(a.isFinishing)
    }

    @Test
    fun skippedVersionStaysQuietAndIsAskedOnceInSixHours() {
        backend.release = WalletBackend.Release(2, "2.0", "https://wallet.nakhla.example/wallet-2.apk", "", false)
        val a = start()
        dialog().click(DialogInterface.BUTTON_NEUTRAL)
        ShadowDialog.reset()
        // Setting last_check seven hours back makes the next start check again, past the six-hour
        // interval.
        val sevenHoursAgo = System.currentTimeMillis() - Duration.ofHours(7).toMillis()
        val prefs = a.getSharedPreferences("wallet_prefs", Context.MODE_PRIVATE)
        prefs.edit().putLong("last_check", sevenHoursAgo).apply()
        start()
        // This second check finds only the skipped version 2, so no dialog appears.
        waitFor("the second check") { prefs.getLong("last_check", 0) > sevenHoursAgo }
        // This start falls within six hours of that check and sends no request, so the backend
        // ends with two requests in total.
        start()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(2, backend.requests.size)
    }

    @Test
    fun manualCheckTellsTheResult() {
        val page = shadowOf(start().findViewById<WebView>(R.id.web)).getJavascriptInterface("WalletApp") as MainActivity.WalletApp
        // A manual check always reports its outcome: a toast for no newer release, and another
        // once the closed backend makes the request fail.
        page.checkUpdates()
        waitFor("the up-to-date toast") { ShadowToast.getTextOfLatestToast() == "أنت على أحدث إصدار ✅" }
        backend.close()
        page.checkUpdates()
        waitFor("the failure toast") { ShadowToast.getTextOfLatestToast() == "تعذّر التحقق من التحديثات" }
    }
}
