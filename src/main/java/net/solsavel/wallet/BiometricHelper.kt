/*
 * Locks the app behind a system prompt that accepts a weak biometric or the device PIN, pattern or
 * password, and stores whether the user wants that lock and after how many seconds. authenticate
 * checks availability first, then shows a BiometricPrompt whose callbacks route each outcome to
 * one of three caller lambdas. The getters and saveUserPref share one private preferences file and
 * the keys bio_lock and bio_after.
 */
package net.solsavel.wallet

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

/**
 * قفل التطبيق بالبصمة أو بقفل الجهاز، مع حفظ تفضيل المستخدم.
 */
object BiometricHelper {

    private const val PREFS = "wallet_prefs"
    private const val ALLOWED = BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL

    fun authenticate(
        activity: AppCompatActivity,
        onSuccess: () -> Unit,
        onUnavailable: () -> Unit,
        onFailure: () -> Unit
    ) {
        val bm = BiometricManager.from(activity)
        // Only BIOMETRIC_SUCCESS reaches the prompt; every other status, listed or not, calls
        // onUnavailable and returns without showing anything.
        when (bm.canAuthenticate(ALLOWED)) {
            BiometricManager.BIOMETRIC_SUCCESS -> Unit
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> { onUnavailable(); return }
            else -> { onUnavailable(); return }
        }

        val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onSuccess()
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Only the user's own cancel or negative-button tap reports onFailure, so the
                    // caller keeps the lock; hardware, lockout, timeout and any unknown code go to
                    // onUnavailable.
                    when (errorCode) {
                        BiometricPrompt.ERROR_HW_UNAVAILABLE,
                        BiometricPrompt.ERROR_UNABLE_TO_PROCESS,
                        BiometricPrompt.ERROR_TIMEOUT,
                        BiometricPrompt.ERROR_CANCELED,
                        BiometricPrompt.ERROR_VENDOR,
                        BiometricPrompt.ERROR_NO_BIOMETRICS,
                        BiometricPrompt.ERROR_HW_NOT_PRESENT,
                        BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> onUnavailable() // لا يوجد/تُغيّر بصمة: لا تمنع المستخدم
                        BiometricPrompt.ERROR_LOCKOUT,
                        BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> onUnavailable()
                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON -> onFailure() // ألغى: حافظ على القفل
                        else -> onUnavailable()
                    }
                }
                override fun onAuthenticationFailed() {
                    // بصمة خاطئة — لا إجراء (النظام يُظهر الإعادة)
                }
            })

        // No negative button text is set, because the library rejects one when device credential
        // is allowed. Without required confirmation, a passive biometric such as a face succeeds
        // with no extra tap.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("محفظة النخلة")
            .setSubtitle("افتح بالبصمة للمتابعة")
            .setDescription("لحماية رصيدك وبياناتك")
            .setAllowedAuthenticators(ALLOWED)
            .setConfirmationRequired(false)
            .build()
        prompt.authenticate(info)
    }

    fun userWantsLock(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("bio_lock", false)

    /**
     * Stored as Int; when absent, the 60-second default from Config is narrowed to Int and widened
     * back to Long.
     */
    fun lockAfterSeconds(ctx: Context): Long =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("bio_after", Config.LOCK_AFTER_SECONDS.toInt()).toLong()

    fun saveUserPref(ctx: Context, on: Boolean, afterSecs: Int) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("bio_lock", on).putInt("bio_after", afterSecs).apply()
    }
}
