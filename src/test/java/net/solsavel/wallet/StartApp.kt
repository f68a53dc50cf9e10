/*
 * Launches MainActivity under Robolectric alongside a WalletBackend, waits until the automatic
 * update check has reached the backend, then prints the URL the WebView loaded, whether the page
 * is shown or locked, and the request paths the backend received.
 */
package net.solsavel.wallet

import android.content.Intent
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start here: MainActivity launched by Robolectric, its host, beside the wallet backend's stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        WalletBackend().use { backend ->
            val a = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
            // The update check runs off the main thread, so the test waits for the backend to
            // record a request.
            waitFor("the update check") { backend.requests.isNotEmpty() }
            val web = a.findViewById<WebView>(R.id.web)
            println("MainActivity started: the WebView loads ${shadowOf(web).lastLoadedUrl}, " +
                (if (web.visibility == View.VISIBLE) "shown" else "locked") + "; the backend got ${backend.requests}")
        }
    }
}
