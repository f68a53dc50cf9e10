/*
 * Hosts the wallet web page in a WebView and connects it to the rest of the app. onCreate loads
 * Config.WALLET_URL plus an optional "open_path" extra, adds the ContactBridge and WalletApp
 * JavaScript bridges, keeps allowed hosts inside the WebView, syncs the push token, asks for
 * notification permission and may start an update check. onStop records when the app left, and
 * onStart uses that time and the locked flag to hide the page behind a biometric prompt until
 * unlock shows it again. Contact picks return through onActivityResult to ContactBridge, and
 * onNewIntent reloads for a notification's path.
 */
package net.solsavel.wallet

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * واجهة المحفظة: صفحة الويب داخل WebView مع الجسور والقفل بالبصمة وفحص التحديثات.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate; every later callback assumes onCreate has already run.
     */
    private lateinit var web: WebView
    private lateinit var swipe: SwipeRefreshLayout
    /**
     * True from the moment a prompt is shown until unlock; a cancelled prompt leaves it true, so
     * the next onStart prompts again however short the absence.
     */
    private var locked = false
    private var leftAt = -1L // متى ذهب التطبيق إلى الخلفية، -1 قبل ذلك

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        swipe = findViewById(R.id.swipe)
        web = findViewById(R.id.web)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // The bridge gets the WebView as well, so it can send the pick result back into the page.
        web.addJavascriptInterface(ContactBridge(this, web), "ContactBridge")
        web.addJavascriptInterface(WalletApp(), "WalletApp")
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning false lets the WebView load the link itself; any other host is handed
                // to an outside app and true is returned even when none can open it, so the page
                // never leaves the allowed hosts.
                if (request.url.host in Config.ALLOWED_HOSTS) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (e: ActivityNotFoundException) { /* لا تطبيق يفتح الرابط */ }
                return true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Any finished load, including the first one, clears the pull-to-refresh spinner.
                swipe.isRefreshing = false
            }
        }
        swipe.isEnabled = Config.PULL_TO_REFRESH
        swipe.setOnRefreshListener { web.reload() }
        // The extra is appended as is: "cards.php" loads WALLET_URL + "cards.php", and no extra
        // loads WALLET_URL alone.
        web.loadUrl(Config.WALLET_URL + (intent.getStringExtra("open_path") ?: ""))

        PushService.syncToken(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFY)
        }
        if (Config.CHECK_UPDATES) UpdateChecker.check(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without the extra, the current page stays as it is.
        intent.getStringExtra("open_path")?.let { web.loadUrl(Config.WALLET_URL + it) }
    }

    override fun onStart() {
        super.onStart()
        // When leftAt is still -1 this value is meaningless, but the leftAt < 0 test below decides
        // that case first.
        val awayMs = SystemClock.elapsedRealtime() - leftAt
        // Example with a 60-second delay: away 30 000 ms and not locked shows the page, while away
        // 60 000 ms or more, a first start, or an earlier cancel all lock it.
        if (Config.BIOMETRIC_ENABLED && BiometricHelper.userWantsLock(this) &&
            (locked || leftAt < 0 || awayMs >= BiometricHelper.lockAfterSeconds(this) * 1000)
        ) {
            locked = true
            web.visibility = View.INVISIBLE
            // Both of the first two callbacks unlock; the cancel callback does nothing, so the
            // page stays invisible and locked stays true.
            BiometricHelper.authenticate(this, ::unlock, ::unlock) { /* ألغى: يبقى مقفلاً */ }
        }
    }

    override fun onStop() {
        super.onStop()
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so the
        // away time stays correct.
        leftAt = SystemClock.elapsedRealtime()
    }

    private fun unlock() {
        locked = false
        web.visibility = View.VISIBLE
    }

    @Suppress("OVERRIDE_DEPRECATION") // ContactBridge starts the picker with startActivityForResult
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with any other request code are ignored here.
        if (requestCode == ContactBridge.REQ_PICK) ContactBridge.handleResult(this, web, resultCode, data)
    }

    /** ما تستدعيه صفحة المحفظة من التطبيق. */
    inner class WalletApp {
        @JavascriptInterface
        fun setBioLock(on: Boolean, afterSecs: Int) = BiometricHelper.saveUserPref(this@MainActivity, on, afterSecs)

        @JavascriptInterface
        fun checkUpdates() = UpdateChecker.check(this@MainActivity, silent = false)
    }

    companion object {
        /**
         * Request code used for the notification permission request.
         */
        private const val REQ_NOTIFY = 1
    }
}
