package net.solsavel.wallet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/** فاحص التحديثات — يقارن versionCode المثبّت بآخر نسخة منشورة في الباك اند،
 *  ويعرض تنبيهاً قابلاً للتخطي أو إلزامياً حسب ردّ الخادم. */
object UpdateChecker {

    private const val PREFS = "wallet_prefs"
    private const val KEY_SKIPPED = "skipped_version"   // الإصدار الذي اختار المستخدم تخطّيه فلا نُكرّر تنبيهه
    private const val KEY_LAST_CHECK = "last_check"

    /**
     * @param silent true = فحص صامت (لا يُظهر شيئاً إن لا يوجد تحديث أو فشل الفحص).
     *               false = فحص يدوي (يُخبر المستخدم بالنتيجة).
     */
    fun check(activity: Activity, silent: Boolean = true) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // في الفحص الصامت فقط: لا نفحص أكثر من مرة كل 6 ساعات
        if (silent) {
            val last = prefs.getLong(KEY_LAST_CHECK, 0L)
            // 6 * 60 * 60 * 1000 = 21,600,000 ms, so a silent check within six hours of the last
            // recorded one returns without any network call.
            if (System.currentTimeMillis() - last < 6 * 60 * 60 * 1000L) return
        }

        // Network I/O must stay off the main thread, and every call gets its own single-thread
        // executor, shut down once its task is queued so its thread ends after the check.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val current = currentVersionCode(activity)
                // Trimming the trailing slash keeps the joined path from containing "//".
                val base = Config.WALLET_URL.trimEnd('/')
                val url = URL("$base/app_version.php?v=$current")

                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000
                    readTimeout = 8000
                    requestMethod = "GET"
                    setRequestProperty("User-Agent", "SampleWallet/$current")
                }
                // For error statuses the input stream throws, so the catch below handles HTTP
                // failures too. Failed checks never record last_check, so the next call retries.
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()

                val json = JSONObject(body)
                if (!json.optBoolean("has_update", false)) {
                    prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
                    if (!silent) toastOnUi(activity, "أنت على أحدث إصدار ✅")
                    return@execute
                }

                val latestCode   = json.optInt("latest_code", 0)
                val latestName   = json.optString("latest_name", "")
                val urlStr       = json.optString("url", "")
                val notes        = json.optString("notes", "")
                val force        = json.optBoolean("force", false)

                // Recorded before the skip test, so a skipped version is also asked once in six hours.
                prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()

                // إن كان المستخدم تخطّى هذا الإصدار بالذات في فحص صامت → لا نُكرّر (إلا إن كان إلزامياً)
                if (!force && silent && prefs.getInt(KEY_SKIPPED, 0) == latestCode) {
                    return@execute
                }

                Handler(Looper.getMainLooper()).post {
                    // The activity may have finished while the request was in flight.
                    if (activity.isFinishing || activity.isDestroyed) return@post
                    showDialog(activity, latestCode, latestName, urlStr, notes, force)
                }
            } catch (e: Exception) {
                // في الفحص الصامت لا نُزعج المستخدم بالفشل
                if (!silent) toastOnUi(activity, "تعذّر التحقق من التحديثات")
            }
        }
        executor.shutdown()
    }

    private fun showDialog(
        activity: Activity, code: Int, name: String,
        urlStr: String, notes: String, force: Boolean
    ) {
        val msg = buildString {
            if (name.isNotBlank()) append("الإصدار الجديد: $name\n\n")
            if (notes.isNotBlank()) append(notes.trim()).append("\n\n")
            append(
                if (force) "⚠️ هذا التحديث إلزامي — لا يمكن متابعة استخدام التطبيق قبله."
                else "ننصحك بالتحديث للحصول على آخر التحسينات."
            )
        }

        val builder = AlertDialog.Builder(activity)
            .setTitle("🔔 يتوفر تحديث للمحفظة")
            .setMessage(msg)
            .setCancelable(!force)
            .setPositiveButton("⬇️ تحديث الآن") { _, _ ->
                try {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(urlStr)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (e: Exception) { /* لا رابط صالح */ }
                // A forced update closes the activity even if the link could not be opened.
                if (force) activity.finish()
            }

        if (force) {
            // تحديث إلزامي: لا يُمكن تجاوزه
            builder.setNegativeButton("إغلاق التطبيق") { _, _ -> activity.finish() }
        } else {
            // "Later" stores nothing, so the next silent check shows the dialog again.
            builder.setNegativeButton("لاحقاً", null)
            // The stored code is honoured only for silent, non-forced checks.
            builder.setNeutralButton("تخطّي هذا الإصدار") { _, _ ->
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putInt(KEY_SKIPPED, code).apply()
            }
        }
        builder.show()
    }

    fun currentVersionCode(activity: Activity): Int {
        return try {
            val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
            // longVersionCode is narrowed to Int to match the code sent as "v". A lookup failure
            // reports 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
        } catch (e: Exception) { 1 }
    }

    private fun toastOnUi(activity: Activity, text: String) {
        Handler(Looper.getMainLooper()).post {
            if (!activity.isFinishing) Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
        }
    }
}
