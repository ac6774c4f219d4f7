package snr.keikopos.server

/**
 * Aturan kunci/jendela/kuota percobaan **sebelum login**.
 * Kunci email di-trim dan lowercase; retry-after dibulatkan ke atas.
 */
object BatasPralogin {
    // --- Login ---
    const val LOGIN_BATAS_EMAIL = 5
    const val LOGIN_JENDELA_MS = 15 * 60_000L
    const val LOGIN_LOCKOUT_MS = LOGIN_JENDELA_MS
    const val LOGIN_BATAS_IP = 20
    const val LOGIN_LOCKOUT_IP_MS = LOGIN_JENDELA_MS

    // --- Kirim OTP ---
    const val KIRIM_OTP_BATAS = 3
    const val KIRIM_OTP_JENDELA_MS = 10 * 60_000L
    const val KIRIM_OTP_LOCKOUT_MS = KIRIM_OTP_JENDELA_MS
    const val KIRIM_OTP_COOLDOWN_MS = 60_000L

    // --- Verifikasi OTP ---
    const val VERIFIKASI_OTP_BATAS = 5
    const val VERIFIKASI_OTP_JENDELA_MS = 10 * 60_000L
    const val VERIFIKASI_OTP_LOCKOUT_MS = VERIFIKASI_OTP_JENDELA_MS

    // --- Register (per IP) ---
    const val REGISTER_BATAS_IP = 5
    const val REGISTER_JENDELA_MS = 60 * 60_000L
    const val REGISTER_LOCKOUT_MS = REGISTER_JENDELA_MS

    // --- Lupa password (per email) ---
    const val RESET_BATAS = 3
    const val RESET_JENDELA_MS = 10 * 60_000L
    /**
     * Unlike the other groups, the reset lockout (15 min) is longer than its window (10 min).
     */
    const val RESET_LOCKOUT_MS = 15 * 60_000L

    // --- Slot Simpan ---
    /** Batas keaktifan slot simpan (24 jam). */
    const val SIMPAN_AKTIF_MS = 24 * 60 * 60_000L

    /** Minimal detik Retry-After. */
    const val RETRY_AFTER_DETIK_MINIMAL = 1L

    // --- Kunci per email/IP (email di-trim dan lowercase) ---
    fun kunciLoginEmail(email: String) = "login:email:${norm(email)}"
    /**
     * IP keys use the IP exactly as given, with no normalisation.
     */
    fun kunciLoginIp(ip: String) = "login:ip:$ip"
    fun kunciKirimOtp(email: String) = "otp-kirim:${norm(email)}"
    fun kunciVerifikasiOtp(email: String) = "otp-verifikasi:${norm(email)}"
    fun kunciRegisterIp(ip: String) = "register:ip:$ip"
    fun kunciResetEmail(email: String) = "reset:${norm(email)}"

    private fun norm(email: String) = email.trim().lowercase()

    /** Sisa waktu (ms) ke detik, dibulatkan ke atas, minimal [RETRY_AFTER_DETIK_MINIMAL]. */
    fun retryAfterDetik(sisaMs: Long): Long {
        // Ceiling division: 1 ms gives 1, 1000 ms gives 1, 1001 ms gives 2. Zero or negative input
        // gives 0 or less, which the minimum raises to 1.
        val detik = (sisaMs + 999) / 1000
        return detik.coerceAtLeast(RETRY_AFTER_DETIK_MINIMAL)
    }

    /** Pesan tunggu dalam detik (di bawah 60) atau menit (dibulatkan ke atas). */
    fun pesanTunggu(sisaMs: Long): String {
        val detik = retryAfterDetik(sisaMs)
        return if (detik < 60) "Terlalu banyak percobaan. Coba lagi dalam $detik detik."
        else "Terlalu banyak percobaan. Coba lagi dalam ${(detik + 59) / 60} menit."
    }
}
