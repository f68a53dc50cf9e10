/*
 * Robolectric tests of PushService's message and token handling against a local WalletBackend.
 * receive builds a RemoteMessage from key pairs and passes it to onMessageReceived, and the tests
 * check each posted notification's channel, title, text and the "open_path" of its tap intent. One
 * test follows a tap all the way into MainActivity. The token tests call onNewToken and wait on
 * the background request, then check what the backend recorded and what was saved in wallet_prefs.
 */
package net.solsavel.wallet

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(PushService::class.java).create().get()
    /**
     * A new backend per test instance, closed after each test, so registrations and requests start
     * empty.
     */
    private val backend = WalletBackend()

    @After
    fun stop() = backend.close()

    private fun receive(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Reads the Intent wrapped in the notification's PendingIntent.
     */
    private fun Notification.openPath() = shadowOf(contentIntent).savedIntent.getStringExtra("open_path")

    @Test
    fun messageIsShownOnItsChannelAndTappingOpensItsPage() {
        // The "id" 42 becomes the notification id, and the "money" kind selects CH_MONEY.
        receive("id" to "42", "kind" to "money", "title" to "تعبئة", "body" to "وصل 50", "path" to "wallet.php?tx=9")
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(42)
        assertEquals(PushService.CH_MONEY, n.channelId)
        assertEquals("تعبئة", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("وصل 50", n.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(n.contentIntent).savedIntent
        // Launching MainActivity with the tap intent shows the "path" value arriving as the
        // open_path extra.
        val a = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals(Config.WALLET_URL + "wallet.php?tx=9", shadowOf(a.findViewById<WebView>(R.id.web)).lastLoadedUrl)
    }

    @Test
    fun dataWinsOverTheNotificationBlock() {
        // The gcm.n.* keys form the notification block. Its title is used because the data has
        // none, but the data "body" replaces the block's body, and with no kind the message goes
        // to CH_GEN.
        receive("id" to "7", "gcm.n.e" to "1", "gcm.n.title" to "عنوان", "gcm.n.body" to "نص", "body" to "نص البيانات")
        val n = posted().single { it.extras.getString(Notification.EXTRA_TITLE) == "عنوان" }
        assertEquals("نص البيانات", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(PushService.CH_GEN, n.channelId)
    }

    @Test
    fun messagesWithoutIdOrWithIdZeroKeepTheirOwnPages() {
        receive("title" to "a", "path" to "cards.php")
        Thread.sleep(5) // the clock gives a message without id its id
        receive("title" to "b", "path" to "debt.php")
        receive("id" to "0", "title" to "c", "path" to "support.php")
        // Messages without an id, or with id 0, each get a notification of their own, plus one
        // group summary that opens notifications.php.
        val (summaries, messages) = posted().partition { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 }
        assertEquals(setOf("cards.php", "debt.php", "support.php"), messages.map { it.openPath() }.toSet())
        assertEquals("notifications.php", summaries.single().openPath())
    }

    private fun savedToken() = app.getSharedPreferences("wallet_prefs", Context.MODE_PRIVATE).getString("fcm_token", null)

    @Test
    fun newTokenIsRegisteredWithTheSessionCookieAndSaved() {
        // The session cookie for WALLET_URL is expected to be sent along as the Cookie header of
        // the registration.
        CookieManager.getInstance().setCookie(Config.WALLET_URL, "sid=abc123")
        service.onNewToken("tok-1")
        waitFor("the saved token") { savedToken() != null }
        // Besides the token, the service sends the form fields platform "android" and app "1".
        assertEquals(WalletBackend.Registration("tok-1", "android", "1", "sid=abc123"), backend.registrations.single())
        assertEquals("tok-1", savedToken())
    }

    @Test
    fun tokenTheBackendRefusesIsNotSaved() {
        // WalletBackend answers 400 to a blank token, and the 300 ms sleep gives the background
        // thread time in which it could have saved it.
        service.onNewToken("")
        waitFor("the request") { backend.requests.isNotEmpty() }
        Thread.sleep(300)
        assertNull(savedToken())
    }
}
