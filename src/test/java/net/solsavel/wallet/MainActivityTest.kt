/*
 * Robolectric tests of MainActivity's behaviour around its WebView. They check that allowed hosts
 * stay inside while other links go to outside apps, that a pull reloads the page and a finished
 * load stops the spinner, and that a notification path opens on cold start and through
 * onNewIntent. The biometric tests save the user preference and the fake hardware state before
 * launch, then use the WebView's visibility to tell whether the lock is showing. They also cover
 * cancel, missing hardware, the away delay and turning the lock on from the page.
 */
package net.solsavel.wallet

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.biometric.BiometricPrompt
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() drives create, start and resume, so onStart's lock check runs during launch.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun web(a: MainActivity): WebView = a.findViewById(R.id.web)

    /**
     * Only getUrl matters to the client; the other members just satisfy the interface.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun opensWalletAndKeepsOnlyAllowedHostsInside() {
        val a = launch().get()
        val web = web(a)
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals(Config.WALLET_URL, shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        // A host expected to be in Config.ALLOWED_HOSTS stays in the WebView, so the client
        // returns false.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://support.nakhla.example/faq")))
        // Any other host returns true and is sent out as an ACTION_VIEW intent carrying the same
        // URL.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://maps.example/place")))
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://maps.example/place", opened.dataString)
    }

    @Test
    fun pullingDownReloadsAndFinishedPageStopsSpinner() {
        val a = launch().get()
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipe)
        val t = SystemClock.uptimeMillis()
        // Press at y=20, drag through 120 to 420 and release, a 400-pixel pull that should start
        // the refresh.
        listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 120f, MotionEvent.ACTION_MOVE to 420f,
            MotionEvent.ACTION_UP to 420f).forEach { (action, y) ->
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        }
        assertTrue(swipe.isRefreshing)
        // Robolectric draws no frames, so the spinner's animation is ended by hand; its end starts the refresh.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }
            .invoke((0 until swipe.childCount).map(swipe::getChildAt).single { it !is WebView })
        assertEquals(1, shadowOf(web(a)).reloadInvocations)
        // Calls the client directly, since Robolectric loads no page that would finish on its own.
        shadowOf(web(a)).webViewClient.onPageFinished(web(a), Config.WALLET_URL)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun notificationPathOpensOnColdStartAndWhenAlreadyOpen() {
        val c = launch(Intent().putExtra("open_path", "cards.php"))
        assertEquals(Config.WALLET_URL + "cards.php", shadowOf(web(c.get())).lastLoadedUrl)
        // newIntent goes through onNewIntent, so a running activity loads the new path without
        // being recreated.
        c.newIntent(Intent().putExtra("open_path", "debt.php?id=3"))
        assertEquals(Config.WALLET_URL + "debt.php?id=3", shadowOf(web(c.get())).lastLoadedUrl)
    }

    /**
     * Saves the lock preference as on with a 60-second delay; hardware decides whether the shadow
     * BiometricManager reports that authentication is possible.
     */
    private fun lockOn(hardware: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        BiometricHelper.saveUserPref(app, true, 60)
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(hardware)
    }

    /**
     * The looper is idled first, so the onStart prompt has been posted before the WebView's
     * visibility is read.
     */
    private fun prompted(a: MainActivity): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        return web(a).visibility != View.VISIBLE
    }

    /**
     * With no error code the current session succeeds; otherwise it fails with that code.
     */
    private fun answer(error: Int? = null) {
        if (error == null) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(error, "cancel")
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun lockHidesWalletUntilSuccessAndCancelKeepsItLocked() {
        lockOn()
        val c = launch()
        assertTrue(prompted(c.get()))
        // A user cancel leaves the page invisible.
        answer(BiometricPrompt.ERROR_USER_CANCELED)
        assertEquals(View.INVISIBLE, web(c.get()).visibility)
        c.pause().stop()
        // Because locked stayed true, this restart prompts again at once even though no time has
        // passed.
        c.restart().resume()
        assertTrue(prompted(c.get()))
        answer()
        assertEquals(View.VISIBLE, web(c.get()).visibility)
    }

    @Test
    fun withoutBiometricHardwareTheWalletShowsAtOnce() {
        lockOn(hardware = false)
        assertFalse(prompted(launch().get()))
    }

    /**
     * Each onStop resets leftAt, so both waits count from their own stop. 30 s is under the
     * 60-second delay and shows the page, while 61 s passes it and prompts again.
     */
    @Test
    fun returningAsksOnlyAfterTheDelay() {
        lockOn()
        val c = launch()
        assertTrue(prompted(c.get()))
        answer()
        c.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        c.restart().resume()
        assertFalse(prompted(c.get()))
        c.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        c.restart().resume()
        assertTrue(prompted(c.get()))
    }

    @Test
    fun pageTurnsTheLockOnForTheNextStart() {
        lockOn()
        // The saved preference is off, so the first launch shows the page even with hardware
        // present.
        BiometricHelper.saveUserPref(RuntimeEnvironment.getApplication(), false, 60)
        val first = launch().get()
        assertFalse(prompted(first))
        (shadowOf(web(first)).getJavascriptInterface("WalletApp") as MainActivity.WalletApp).setBioLock(true, 5)
        assertTrue(prompted(launch().get()))
    }
}
