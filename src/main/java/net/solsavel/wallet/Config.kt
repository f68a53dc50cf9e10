package net.solsavel.wallet

/**
 * إعدادات مركزية: رابط المحفظة والعناوين المسموحة ومفاتيح الميزات.
 */
object Config {
    const val WALLET_URL = "https://wallet.nakhla.example/"

    // عناوين مسموح تفتح داخل التطبيق
    val ALLOWED_HOSTS = listOf(
        "wallet.nakhla.example",
        "nakhla.example",
        "support.nakhla.example"
    )

    // ميزات: غيّرها إلى true/false حسب تفضيلك
    const val PULL_TO_REFRESH = true     // سحب لإعادة التحميل
    const val BIOMETRIC_ENABLED = true   // إمكانية قفل ببصمة/وجه الجهاز
    const val CHECK_UPDATES = true       // فحص التحديثات
    const val LOCK_AFTER_SECONDS = 60L   // بعد كم ثانية من الخلفية يُطلب البصمة
}
