package snr.keikopos.server

import java.util.concurrent.ConcurrentHashMap

/**
 * Rate limiter in-memory berbasis kunci. Menjaga 2 mekanisme:
 *
 *  - **Cooldown** — [sisaCooldownMs]: sisa waktu dihitung dari hit terakhir.
 *  - **Lockout** — [boleh]/[catat]: lockout saat jumlah percobaan mencapai batas dalam jendela.
 *
 * Didukung [ConcurrentHashMap] + sinkronisasi per-entri; state hilang saat restart.
 */
class RateLimiter(private val now: () -> Long = { System.currentTimeMillis() }) {

    private class Entri(
        var jumlah: Int = 0,
        var mulai: Long = 0L,
        var terkunciSampai: Long = 0L,
        var terakhir: Long = 0L,
    )

    private val peta = ConcurrentHashMap<String, Entri>()

    /** Sisa millidetik hitung-mundur lockout. 0 jika tidak sedang terkunci. */
    fun sisaLockoutMs(kunci: String): Long {
        val entri = peta[kunci] ?: return 0L
        synchronized(entri) {
            return (entri.terkunciSampai - now()).coerceAtLeast(0L)
        }
    }

    /**
     * Sisa millidetik hitung-mundur cooldown per-kunci, dihitung dari hit terakhir + [cooldownMs].
     * 0 jika kunci belum pernah tercatat atau cooldown sudah lewat.
     */
    fun sisaCooldownMs(kunci: String, cooldownMs: Long): Long {
        val entri = peta[kunci] ?: return 0L
        synchronized(entri) {
            // A zero last-hit time means the key was never recorded, for example an entry created
            // but reset by a new window.
            if (entri.terakhir == 0L) return 0L
            return (entri.terakhir + cooldownMs - now()).coerceAtLeast(0L)
        }
    }

    /** True bila kunci tidak terkunci dan belum mencapai [batas] dalam [jendelaMs]. */
    fun boleh(kunci: String, batas: Int, jendelaMs: Long): Boolean {
        val entri = peta[kunci] ?: return true
        synchronized(entri) {
            val t = now()
            if (t < entri.terkunciSampai) return false
            // An expired window allows the attempt even when the count is at the limit; catat
            // resets the count on the next record.
            if (t - entri.mulai >= jendelaMs) return true   // jendela lama sudah habis
            return entri.jumlah < batas
        }
    }

    /** Catat 1 percobaan; kunci kena lockout kalau jumlahnya mencapai [batas]. */
    fun catat(kunci: String, batas: Int, jendelaMs: Long, lockoutMs: Long) {
        val entri = peta.computeIfAbsent(kunci) { Entri() }
        synchronized(entri) {
            val t = now()
            if (t - entri.mulai >= jendelaMs) {
                entri.mulai = t
                entri.jumlah = 0
            }
            entri.jumlah += 1
            entri.terakhir = t
            // Reaching the limit locks the key and starts a fresh window with count 0, so after
            // the lockout ends a full batch of attempts is allowed again.
            if (entri.jumlah >= batas) {
                entri.terkunciSampai = t + lockoutMs
                entri.jumlah = 0
                entri.mulai = t
            }
        }
    }

    /** Reset hitungan kunci tertentu. */
    fun reset(kunci: String) { peta.remove(kunci) }

    /** Singkirkan entri yang sudah kedaluwarsa (lockout habis & tak aktif) supaya peta tidak tumbuh. */
    fun bersihkanKedaluwarsa(simpanAktifMs: Long) {
        val t = now()
        // Keys are gathered first and removed afterwards; an entry is dropped only when its
        // lockout has ended and it has been idle longer than simpanAktifMs.
        val kedaluwarsa = peta.filterValues { synchronized(it) { it.terkunciSampai < t && t - it.terakhir > simpanAktifMs } }.keys
        for (k in kedaluwarsa) peta.remove(k)
    }
}
