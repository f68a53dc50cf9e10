/*
 * Robolectric tests of the contact picker bridge as the page sees it. A local ContentProvider
 * registered under the contacts authority answers queries, the activity is launched, the
 * ContactBridge is taken from its WebView, and a pick is started and then answered with a chosen
 * result. Each test compares the JavaScript sent back to the page, covering a successful pick
 * whose number is normalised, a cancelled pick and a pick whose data row is missing.
 */
package net.solsavel.wallet

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactBridgeTest {

    /** The device's contacts app: data/1 is a contact with a number, data/2 has no row. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Columns come back in the order the bridge asks for, and any column outside the map is
         * null; only data/1 gets a row, so data/2 yields an empty cursor.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val row = mapOf(Phone.NUMBER to "+٩٦٦ ۵٠-١٢٣ ٤٥", Phone.DISPLAY_NAME to "سارة")
            return MatrixCursor(projection).apply {
                if (uri.lastPathSegment == "1") addRow(projection!!.map { row[it] })
            }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** Starts the picker from the page as window.app.cb, answers it, and returns the script the page got. */
    private fun pick(resultCode: Int, data: Intent?): String {
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = a.findViewById<WebView>(R.id.web)
        val bridge = shadowOf(web).getJavascriptInterface("ContactBridge") as ContactBridge
        assertEquals(true, bridge.hasContacts())
        // The callback name is a dotted path into window; "app.cb" becomes window["app"]["cb"] in
        // the script the page receives.
        bridge.pickContact("app.cb")
        // Runs the main-looper work that pickContact posted, which starts the picker activity.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, started.intent.action)
        assertEquals(Phone.CONTENT_TYPE, started.intent.type)
        assertEquals(ContactBridge.REQ_PICK, started.requestCode)
        // Delivers the result to MainActivity.onActivityResult, which forwards it to
        // ContactBridge.handleResult.
        shadowOf(a).receiveResult(started.intent, resultCode, data)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(web).lastEvaluatedJavascript
    }

    /**
     * The script checks that the function exists before calling it, so a page without it gets no
     * error.
     */
    private val callback = """window["app"]["cb"] && window["app"]["cb"]"""

    @Test
    fun pickedNumberReachesThePageAsLatinDigits() {
        // The stored number mixes Arabic-Indic and extended digits with spaces and a dash; the
        // expected "+9665012345" keeps the plus sign and Latin digits only.
        val picked = Intent().setData(Uri.parse("content://com.android.contacts/data/1"))
        assertEquals("""$callback({"phone":"+9665012345","name":"سارة","error":null});""",
            pick(Activity.RESULT_OK, picked))
    }

    @Test
    fun cancelledOrEmptyPickAnswersItsError() {
        // A cancelled pick carries no data and answers with phone and name both null.
        assertEquals("""$callback({"phone":null,"name":null,"error":"cancel"});""", pick(Activity.RESULT_CANCELED, null))
        val gone = Intent().setData(Uri.parse("content://com.android.contacts/data/2"))
        // An OK result whose row is missing answers "empty" rather than "cancel".
        assertEquals("""$callback({"phone":null,"name":null,"error":"empty"});""", pick(Activity.RESULT_OK, gone))
    }
}
