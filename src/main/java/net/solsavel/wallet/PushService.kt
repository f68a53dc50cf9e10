/*
 * Shows incoming push messages as grouped notifications and registers the device's push token with
 * the wallet backend. Each message's data keys (title, body, kind, path, id) are mapped to a
 * channel and an id, then posted along with a shared group summary. Tapping either notification
 * opens MainActivity with an "open_path" extra. Token registration runs either on a token refresh
 * or through syncToken, posting the token over HTTP with the WebView's session cookie and storing
 * it in preferences only after the request succeeds.
 */
package net.solsavel.wallet

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

class PushService : FirebaseMessagingService() {

    /**
     * Called on a token refresh; the upload happens on a background thread, so this returns at
     * once.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        registerToken(applicationContext, token)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        super.onMessageReceived(msg)
        val data = msg.data
        // Data-payload values win over the notification block, which wins over the fixed app name;
        // a missing body becomes empty text.
        val title = data["title"] ?: msg.notification?.title ?: "تطبيق الواحة"
        val body  = data["body"]  ?: msg.notification?.body  ?: ""
        val kind  = data["kind"]  ?: "general"
        val path  = data["path"]  ?: "wallet.php"
        // A missing or non-numeric id falls back to the clock, e.g. millis ending in 1234567 gives
        // 34567, so that fallback is always below 100000.
        val notifId = data["id"]?.toIntOrNull() ?: (System.currentTimeMillis() % 100000).toInt()
        // Any kind other than the three listed, including a missing one, goes to the general
        // channel.
        val channel = when (kind) {
            "money" -> CH_MONEY
            "cards" -> CH_CARDS
            "debt"  -> CH_DEBT
            else    -> CH_GEN
        }
        show(title, body, channel, path, notifId, kind)
    }

    private fun show(title: String, body: String, channel: String, path: String, id: Int, kind: String) {
        // Called before every post so the channels exist even if the app never created them
        // elsewhere; re-creating an existing channel id keeps the user's own settings for it.
        ensureChannels(this)
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_path", path)
        }
        // The notification id doubles as the request code, so messages with different ids keep
        // separate extras; two with the same id share one PendingIntent whose path is overwritten
        // by FLAG_UPDATE_CURRENT.
        val pi = PendingIntent.getActivity(
            this, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Priority, sound and vibration set here matter only below Android O; from O on, the
        // channel's importance and settings apply.
        val notification = NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(if (kind == "debt" || kind == "money") NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setSound(sound)
            .setVibrate(longArrayOf(0, 250, 150, 250))
            .setColor(Color.parseColor("#152642"))
            .setGroup(GROUP)
            .build()

        // Summary for the group so multiple notifications stack
        val summary = NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("تطبيق الواحة")
            .setStyle(NotificationCompat.InboxStyle().setSummaryText("إشعارات جديدة"))
            .setGroup(GROUP)
            .setGroupSummary(true)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(
                this, SUMMARY_ID,
                Intent(this, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("open_path", "notifications.php")
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            ))
            .build()
        try {
            val nm = NotificationManagerCompat.from(this)
            // The child is posted before the summary, and the summary is re-posted each time under
            // the same id, so only one summary ever exists.
            nm.notify(id, notification)
            nm.notify(SUMMARY_ID, summary)
        } catch (_: SecurityException) { /* POST_NOTIFICATIONS revoked */ }
    }

    companion object {
        const val CH_MONEY = "wallet_money"
        const val CH_CARDS = "wallet_cards"
        const val CH_DEBT  = "wallet_debt"
        const val CH_GEN   = "wallet_general"
        private const val GROUP = "net.solsavel.wallet.GROUP"
        /**
         * Kept above the 100000 ceiling of the clock-based ids so the summary, and its
         * PendingIntent's request code, is not replaced by one of those.
         */
        private const val SUMMARY_ID = 999000

        fun ensureChannels(ctx: Context) {
            // Channels exist only from Android O.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            data class Ch(val id: String, val name: String, val desc: String, val imp: Int)
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            listOf(
                Ch(CH_MONEY, "الحركات المالية", "تعبئة الرصيد والسداد والتحويلات", NotificationManager.IMPORTANCE_HIGH),
                Ch(CH_CARDS, "الكروت", "وصول كروت جديدة إلى محفظتك", NotificationManager.IMPORTANCE_HIGH),
                Ch(CH_DEBT,  "تنبيهات السلفة", "تذكير بالسداد ومهلة السداد", NotificationManager.IMPORTANCE_HIGH),
                Ch(CH_GEN,   "إشعارات عامة", "ردود الدعم والعروض والتحديثات", NotificationManager.IMPORTANCE_DEFAULT)
            ).forEach {
                // From O on, these light, vibration and badge settings are what the user gets for
                // each channel.
                val ch = NotificationChannel(it.id, it.name, it.imp).apply {
                    description = it.desc
                    enableLights(true)
                    lightColor = Color.parseColor("#F6DBA0")
                    enableVibration(true)
                    vibrationPattern = longArrayOf(0, 250, 150, 250)
                    setShowBadge(true)
                }
                nm.createNotificationChannel(ch)
            }
        }

        // Register this device token with the wallet backend. Uses the
        // session cookie the WebView shares via CookieManager.
        fun registerToken(ctx: Context, token: String) {
            // A new single-thread executor is made for each call; shutdown() right after execute()
            // still lets the queued upload run, after which the thread exits.
            val executor = Executors.newSingleThreadExecutor()
            executor.execute {
                try {
                    // Trimming avoids a double slash in the URL, and the same base is used for the
                    // cookie lookup.
                    val base = Config.WALLET_URL.trimEnd('/')
                    val url = URL("$base/push_register.php")
                    // Values are form-encoded, e.g. a token "a+b" is sent as "a%2Bb".
                    val body = "token=" + URLEncoder.encode(token, "UTF-8") +
                        "&platform=android&app=" + URLEncoder.encode(appVersion(ctx), "UTF-8")
                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        doOutput = true
                        connectTimeout = 9000
                        readTimeout = 9000
                        setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                        setRequestProperty("User-Agent", "WahaApp/${appVersion(ctx)}")
                        // Forward the WebView session cookie
                        CookieManager.getInstance().getCookie(base)?.let {
                            if (it.isNotBlank()) setRequestProperty("Cookie", it)
                        }
                    }
                    conn.outputStream.use { it.write(body.toByteArray()) }
                    // Reading the response makes the request complete; for HTTP 400 and above
                    // getInputStream throws, so the catch skips saving the token.
                    conn.inputStream.use { it.readBytes() }
                    conn.disconnect()
                    // Remember what we last registered
                    ctx.getSharedPreferences("wallet_prefs", Context.MODE_PRIVATE)
                        .edit().putString("fcm_token", token).apply()
                } catch (_: Exception) { /* best-effort */ }
            }
            executor.shutdown()
        }

        // Fetch the current FCM token and register it with the backend.
        fun syncToken(ctx: Context) {
            try {
                // The listener fires later; a failed or blank result is dropped without retry, and
                // the try covers only failures thrown while the request is being made.
                FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                    val tok = if (t.isSuccessful) t.result else null
                    if (!tok.isNullOrBlank()) registerToken(ctx, tok)
                }
            } catch (_: Exception) { /* best-effort */ }
        }

        /**
         * Returns the version code as text, the long form on Android P and later, and "0" if the
         * package lookup fails; both the form body and the User-Agent use it.
         */
        private fun appVersion(ctx: Context): String = try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toString()
            else @Suppress("DEPRECATION") pi.versionCode.toString()
        } catch (_: Exception) { "0" }
    }
}
