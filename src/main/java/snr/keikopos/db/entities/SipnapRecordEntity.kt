/*
 * Room row recording one narcotic or psychotropic dispensing line, with patient and doctor
 * details, for SIPNAP reporting. Rows come from the constructor or from the companion invoke,
 * which takes the form's column names. rowVersion and synced carry the sync state.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Catatan penyerahan obat golongan narkotika/psikotropika untuk pelaporan SIPNAP. */
@Entity(tableName = "SipnapRecord")
data class SipnapRecordEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val kategoriObat: String? = null,
    val noBatch: String? = null,
    val tglExpired: String? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val harga: Double? = null,
    val subTotal: Double? = null,
    val pasienNama: String? = null,
    val pasienNIK: String? = null,
    val pasienAlamat: String? = null,
    val dokterNama: String? = null,
    val dokterSip: String? = null,
    val asalResep: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val synced: Int = 1,
) {
    /**
     * The invoke renames rather than converts. uniqueId becomes id, idTransaksiLokal becomes
     * noTrx, hargaJual becomes harga, nikPasien becomes pasienNIK, nipDokter becomes dokterSip and
     * nextVersion becomes rowVersion. isDeleted is not a parameter, so every record built here
     * starts at 0. subTotal is stored as given and not recomputed from qty and harga.
     */
    companion object {
        /** Bentuk simpan nota back office (nama kolom formulir SIPNAP). */
        operator fun invoke(
            uniqueId: String, idTransaksiLokal: String, tanggal: String?, kodeBarang: String?, namaBarang: String?,
            kategoriObat: String?, noBatch: String?, tglExpired: String?, qty: Double?, satuan: String?, hargaJual: Double?,
            subTotal: Double?, namaPasien: String?, nikPasien: String?, alamatPasien: String?, namaDokter: String?,
            nipDokter: String?, asalResep: String?, nextVersion: Long, synced: Int,
        ): SipnapRecordEntity = SipnapRecordEntity(
            id = uniqueId, noTrx = idTransaksiLokal, tanggal = tanggal, kodeBarang = kodeBarang, namaBarang = namaBarang,
            kategoriObat = kategoriObat, noBatch = noBatch, tglExpired = tglExpired, qty = qty, satuan = satuan,
            harga = hargaJual, subTotal = subTotal, pasienNama = namaPasien, pasienNIK = nikPasien,
            pasienAlamat = alamatPasien, dokterNama = namaDokter, dokterSip = nipDokter, asalResep = asalResep,
            rowVersion = nextVersion, synced = synced,
        )
    }
}
