/*
 * Reads the pulsa-server credentials from store settings and writes PPOB settings with an
 * advancing rowVersion. Deletion is done as a tombstone. It also issues daily per-source
 * transaction reference numbers whose counter is itself kept as a setting. The credentials feed
 * ServerPulsaPpobProvider. Both price and counter settings go through simpanSettingPpob, so every
 * change carries a newer rowVersion for sync.
 */
package snr.keikopos.shared.ppob

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import snr.keikopos.db.dao.SettingTokoDao
import snr.keikopos.db.entities.SettingTokoEntity

/**
 * Kredensial server pulsa toko (SettingToko `ppob.serverAlamat`, `ppob.serverKodeAgen`,
 * `ppob.serverEmail`, `ppob.serverKodeAkses`, `ppob.serverTokenKlaim`). Permintaan ditandai kode agen
 * dan kunci: token klaim hasil aktivasi, atau kode akses agen bila token belum ada.
 */
data class KredensialServerPulsa(
    val alamat: String,
    val kodeAgen: String,
    val email: String?,
    val kodeAkses: String,
    val tokenKlaim: String,
) {
    /**
     * The claim token takes priority. The agent access code is used only while the token is blank.
     */
    val kunci: String get() = tokenKlaim.ifBlank { kodeAkses }

    /** Lengkap untuk bertransaksi: alamat, kode agen, dan kunci terisi. */
    val terverifikasi: Boolean get() = alamat.isNotBlank() && kodeAgen.isNotBlank() && kunci.isNotBlank()
}

/** Tulis satu setelan toko (baru atau menimpa, juga yang terhapus) dengan rowVersion maju. */
internal suspend fun simpanSettingPpob(dao: SettingTokoDao, kode: String, nilai: String, sumber: String, hapus: Boolean = false) {
    // The old row is looked up including tombstones, so its id and keterangan are kept. Saving
    // without `hapus` clears the deleted flag, which brings a tombstoned setting back.
    val lama = dao.selectByKodeIncludeDeleted(kode)
    dao.upsert(
        SettingTokoEntity(
            id = lama?.id ?: kode,
            kode = kode,
            nilai = nilai,
            keterangan = lama?.keterangan,
            updatedAtModulSumber = sumber,
            rowVersion = maxOf(System.currentTimeMillis(), (lama?.rowVersion ?: 0L) + 1),
            isDeleted = if (hapus) 1 else 0,
        )
    )
}

/** Tandai setelan toko terhapus (tombstone, supaya perangkat ikut menghapus). */
internal suspend fun hapusSettingPpob(dao: SettingTokoDao, kode: String, sumber: String) {
    // A missing row, or one already deleted, is left alone, so repeated deletes do not bump
    // rowVersion again.
    val lama = dao.selectByKodeIncludeDeleted(kode) ?: return
    // The last value is kept in the tombstone; only the flag and rowVersion change.
    if (lama.isDeleted == 0) simpanSettingPpob(dao, kode, lama.nilai, sumber, hapus = true)
}

/**
 * The single mutex lives in this object, so every reference-number request in the process is
 * serialised through it.
 */
object KredensialPpob {
    private val kunciUrut = Mutex()

    /**
     * Each field is read independently, so missing settings become empty strings. A blank email
     * becomes null.
     */
    suspend fun muat(dao: SettingTokoDao): KredensialServerPulsa {
        suspend fun baca(kode: String) = dao.selectByKode(kode)?.nilai?.trim().orEmpty()
        return KredensialServerPulsa(
            alamat = baca("ppob.serverAlamat"),
            kodeAgen = baca("ppob.serverKodeAgen"),
            email = baca("ppob.serverEmail").ifBlank { null },
            kodeAkses = baca("ppob.serverKodeAkses"),
            tokenKlaim = baca("ppob.serverTokenKlaim"),
        )
    }

    /**
     * Ref id transaksi berikutnya untuk satu sumber: `<kodeAgen>-<SUMBER>-<yyMMdd><urut 4 digit>`.
     * Urutan per sumber disimpan di `ppob.refUrut.<sumber>` (`yyMMdd:n`) dan mulai lagi tiap hari.
     * Sumber dan DAO setelan boleh ditulis `perangkat`/`settingDao` atau `sumber`/`dao`.
     */
    suspend fun berikutnyaRefId(
        kodeAgen: String,
        perangkat: String? = null,
        settingDao: SettingTokoDao? = null,
        sumber: String? = perangkat,
        dao: SettingTokoDao? = settingDao,
    ): String {
        // At least one name from each parameter pair must be given; otherwise requireNotNull
        // throws with the message shown.
        val asal = requireNotNull(sumber) { "sumber ref id wajib" }
        val setelan = requireNotNull(dao) { "DAO setelan wajib" }
        // Reading, incrementing and saving the counter happen under the lock, so two concurrent
        // callers in this process cannot get the same number.
        return kunciUrut.withLock {
            val hari = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"))
            val kode = "ppob.refUrut.$asal"
            val lama = setelan.selectByKode(kode)?.nilai.orEmpty().split(':')
            // The counter restarts at 1 when the stored day differs, the value is missing, or the
            // count is unreadable. Example: a stored value of today's yyMMdd followed by ":7"
            // yields 8.
            val urut = if (lama.size == 2 && lama[0] == hari) (lama[1].toIntOrNull() ?: 0) + 1 else 1
            // The counter is saved before the reference is returned, so a number is used up even
            // if the caller never sends it.
            simpanSettingPpob(setelan, kode, "$hari:$urut", asal)
            // The source is uppercased and stripped to letters and digits, so "kasir-1" becomes
            // "KASIR1". A count above 9999 simply produces more than four digits.
            val tanda = asal.uppercase().filter { it.isLetterOrDigit() }
            "$kodeAgen-$tanda-$hari${urut.toString().padStart(4, '0')}"
        }
    }
}
