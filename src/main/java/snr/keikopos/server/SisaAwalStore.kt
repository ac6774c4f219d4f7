package snr.keikopos.server

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Menyimpan sisa awal per kunci (email, noTrx) di memori dan
 * menuliskannya ke berkas sisa_awal.json di [baseDir].
 */
class SisaAwalStore(private val baseDir: File) {

    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    private val berkas = File(baseDir, "sisa_awal.json")

    private val isi = ConcurrentHashMap<String, Double>()

    // penulisan DIBATCH/DEBOUNCED
    @Volatile
    private var kotor = false

    /**
     * A daemon thread does not keep the JVM alive, so changes made within two seconds of exit are
     * lost unless flush is called.
     */
    private val penulis = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "sisa-awal-writer").apply { isDaemon = true }
    }

    init {
        muat()
        penulis.scheduleWithFixedDelay({
            // Errors are swallowed because a thrown exception would cancel every later scheduled
            // run.
            try { if (kotor) tulisSekarang() } catch (_: Throwable) {}
        }, 2L, 2L, TimeUnit.SECONDS)
    }

    private fun kunci(email: String, noTrx: String) = "$email|$noTrx"

    private fun muat() {
        if (!berkas.exists()) return
        try {
            val daftar: List<BarisSisaAwal> = json.decodeFromString(
                ListSerializer(BarisSisaAwal.serializer()), berkas.readText()
            )
            // If a key appears twice, the later entry wins.
            daftar.forEach { isi[it.kunci] = it.sisaAwal }
        } catch (e: Throwable) {
            // An unreadable file leaves the map empty, and the next write replaces it.
            println("[SisaAwalStore] gagal membaca ${berkas.name}: ${e.message}")
        }
    }

    private fun tandaiKotor() { kotor = true }

    @Synchronized
    private fun tulisSekarang() {
        // This is cleared before the snapshot, so changes made during the write mark the store
        // dirty again and are written on the next run.
        kotor = false
        try {
            berkas.parentFile?.mkdirs()
            val daftar = isi.map { (k, v) -> BarisSisaAwal(k, v) }
            // Writing to a temp file and then renaming leaves the old file intact if the write
            // fails.
            val sementara = File(berkas.parentFile, "${berkas.name}.tmp")
            sementara.writeText(json.encodeToString(ListSerializer(BarisSisaAwal.serializer()), daftar))
            if (!sementara.renameTo(berkas)) {
                berkas.writeText(sementara.readText())
                sementara.delete()
            }
        } catch (e: Throwable) {
            println("[SisaAwalStore] gagal menulis ${berkas.name}: ${e.message}")
        }
    }

    /** Tulis ke disk sekarang bila ada perubahan yang belum tersimpan. */
    fun flush() { if (kotor) tulisSekarang() }

    /** Sisa awal yg sudah tercatat untuk (email,noTrx), atau null bila belum ada. */
    fun ambil(email: String, noTrx: String): Double? = isi[kunci(email, noTrx)]

    /**
     * TANGKAP PERTAMA: bila belum ada sisa awal tercatat, catat [nilai].
     * Bila sudah ada -> tidak diubah. Returns nilai tersimpan.
     */
    fun tangkapPertama(email: String, noTrx: String, nilai: Double): Double {
        val k = kunci(email, noTrx)
        // This is atomic, so concurrent first captures agree. With 5.0 and then 7.0, both calls
        // return 5.0.
        val lama = isi.putIfAbsent(k, nilai)
        return if (lama == null) {
            tandaiKotor(); nilai
        } else lama
    }

    /** REKONSILIASI: ganti sisa awal tercatat dengan [nilaiBaru]. No-op bila sama. */
    fun ganti(email: String, noTrx: String, nilaiBaru: Double) {
        val k = kunci(email, noTrx)
        if (isi[k] == nilaiBaru) return
        isi[k] = nilaiBaru
        tandaiKotor()
    }

    /** Buang catatan untuk (email,noTrx). */
    fun lupakan(email: String, noTrx: String) {
        if (isi.remove(kunci(email, noTrx)) != null) tandaiKotor()
    }
}
