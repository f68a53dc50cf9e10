/*
 * Lets a page in the WebView pick a phone contact and get its number and name through a named
 * JavaScript function. pickContact records the callback name in the companion's single shared slot
 * and launches the picker. handleResult later consumes that name, reads the chosen row and passes
 * JSON to post, which calls the page function.
 */
package net.solsavel.wallet

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * جسر اختيار جهة اتصال لصفحة الويب:
 * يفتح دفتر العناوين ويقرأ رقم الجهة (data1) واسمها في الاستعلام نفسه،
 * ثم يُعيدهما إلى دالة JS المحددة. تُحوَّل الأرقام العربية/الهندية وتُزال المسافات والرموز.
 */
class ContactBridge(
    private val activity: Activity,
    private val web: WebView
) {
    companion object {
        const val REQ_PICK = 7311

        // الكولباك المنتظر بعد onActivityResult
        private var pendingCb: String? = null

        fun handleResult(activity: Activity, web: WebView, resultCode: Int, data: Intent?) {
            // The slot is cleared before any exit, so a later result cannot reuse this callback;
            // with nothing recorded, the default name is used.
            val cb = pendingCb ?: "onContactPicked"
            pendingCb = null
            val uri: Uri? = if (resultCode == Activity.RESULT_OK) data?.data else null
            if (uri == null) {
                post(web, cb, null, null, "cancel")
                return
            }
            // رقم الجهة واسمها في الاستعلام نفسه
            try {
                // Column 0 is the number and column 1 the name. A null cursor or zero rows ends in
                // the empty error; the return inside use leaves handleResult after the cursor
                // closes.
                activity.contentResolver.query(
                    uri,
                    arrayOf(
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                    ),
                    null, null, null
                )?.use { c ->
                    if (c.moveToFirst()) {
                        val phone = clean(c.getString(0) ?: "")
                        val name = c.getString(1) ?: ""
                        post(web, cb, phone, name, null)
                        return
                    }
                }
                post(web, cb, null, null, "empty")
            } catch (e: Exception) {
                post(web, cb, null, null, "error")
            }
        }

        /**
         * Keeps ASCII digits and maps Arabic-Indic and Extended Arabic-Indic digits to ASCII; a
         * plus survives only before any kept digit, so "+966 ٥٠-١٢" becomes "+9665012".
         */
        private fun clean(raw: String): String {
            val sb = StringBuilder()
            for (ch in raw) {
                when {
                    ch in '0'..'9' -> sb.append(ch)
                    ch == '+' && sb.isEmpty() -> sb.append(ch)
                    ch.code in 0x0660..0x0669 -> sb.append('0' + (ch.code - 0x0660))
                    ch.code in 0x06F0..0x06F9 -> sb.append('0' + (ch.code - 0x06F0))
                }
            }
            return sb.toString()
        }

        private fun post(web: WebView, cb: String, phone: String?, name: String?, err: String?) {
            val o = JSONObject().apply {
                put("phone", phone ?: JSONObject.NULL)
                put("name", name ?: JSONObject.NULL)
                put("error", err ?: JSONObject.NULL)
            }
            // Each dot-separated segment is quoted and bracketed, so "app.onPick" becomes
            // window["app"]["onPick"] rather than bare code; the call runs only if that property
            // is truthy.
            val path = cb.split('.').joinToString("") { "[" + JSONObject.quote(it) + "]" }
            web.post {
                web.evaluateJavascript("window$path && window$path($o);", null)
            }
        }
    }

    @JavascriptInterface
    fun pickContact(callback: String) {
        // Bridge methods run off the UI thread, so the picker launch is posted to it.
        pendingCb = if (callback.isBlank()) "onContactPicked" else callback
        activity.runOnUiThread {
            try {
                val intent = Intent(Intent.ACTION_PICK).apply {
                    type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
                }
                activity.startActivityForResult(intent, REQ_PICK)
            } catch (e: Exception) {
                // Falls back to the phone content URI when no app takes the MIME-type pick; if
                // that also fails, the page gets unavailable at once.
                try {
                    val intent = Intent(
                        Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                    )
                    activity.startActivityForResult(intent, REQ_PICK)
                } catch (e2: Exception) {
                    // لا يوجد تطبيق دفتر عناوين — أعد خطأ واضح
                    post(web, pendingCb ?: "onContactPicked", null, null, "unavailable")
                    pendingCb = null
                }
            }
        }
    }

    @JavascriptInterface
    fun hasContacts(): Boolean = true // الجسر موجود يعني الميزة مدعومة
}
