/*
 * Room row for the header of a production order, indexed on noSpk; the plan, material, overhead,
 * payment, result and deposit rows carry the same noSpk. A companion invoke builds it from
 * back-office argument names, and an extra copy lets callers change fields under alias names. That
 * copy's body names rowVersion, tipeProduksi and klaimRekanan, which only the generated copy has,
 * so the call reaches the generated copy and does not recurse. id, noSpk and jasaDibayar are not
 * parameters of the alias copy, so it always keeps their current values. tipeProduksi can be
 * changed through it only via the alias tipe.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * SPK (surat perintah kerja) produksi: IN_HOUSE dikerjakan sendiri, TITIP dikerjakan [rekananId]
 * dengan bahan yang dikirim (nilai [nilaiNota]) dan fee jasa [feeRekanan]. Status OPEN, IN_PROGRESS,
 * COMPLETED atau CANCELLED.
 */
@Entity(tableName = "ProductionOrder", indices = [Index("noSpk")])
data class ProductionOrderEntity(
    @PrimaryKey val id: String = "",
    val noSpk: String = "",
    val tanggal: String? = null,
    val kodeProduk: String = "",
    val qtyRencana: Double = 0.0,
    val qtySelesai: Double = 0.0,
    val qtyGagal: Double = 0.0,
    val status: String = "OPEN",
    val userId: String? = null,
    val lokasi: String? = null,
    val keterangan: String? = null,
    val tglMulai: String? = null,
    val tglSelesai: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
    val biayaProduksi: Double = 0.0,
    val tipeProduksi: String = "IN_HOUSE",
    val rekananId: String? = null,
    val tglKirim: String? = null,
    val tglTerima: String? = null,
    val kodeProduksi: String? = null,
    val noNota: String? = null,
    val nilaiNota: Double = 0.0,
    val hppBahan: Double = 0.0,
    val feeRekanan: Double = 0.0,
    val feeJasa: Double = 0.0,
    val feeKirim: Double = 0.0,
    val feeAdmin: Double = 0.0,
    val jasaDibayar: Double = 0.0,
    val klaimRekanan: Double = 0.0,
    val hppJasa: Double = 0.0,
    /** Nilai titipan SPK. */
    val nilaiTitip: Double = 0.0,
) {
    /**
     * Every value is required. qtyGagalHistoris fills qtyGagal, and a null status becomes OPEN
     * because the column is non-null: status = null stores "OPEN", while status = "COMPLETED" is
     * stored unchanged. hppJasa and nilaiTitip are not parameters here, so they start at 0.0. In
     * the alias copy below, each alias wins when non-null and otherwise the plain parameter is
     * used. For example, copy(qtySelesai = 10.0, qtyJadi = 12.0) stores 12.0. The same rule
     * applies to tanggalMulai over tglMulai, sector over tglSelesai, tanggalKirim over tglKirim,
     * namaRekanan over rekananId, biayaKlaim over klaimRekanan, totalFee over hppJasa and
     * totalFeePesanan over feeRekanan. rowVersion takes the first non-null of versi, version,
     * updatedAt and versionStamp, and otherwise keeps its old value. isDirty, when given, replaces
     * isDeleted. Because a null alias falls back, an alias cannot clear a nullable field:
     * namaRekanan = null keeps the old rekananId, while rekananId = null clears it.
     */
    companion object {
        /** Bentuk simpan back office: [qtyGagalHistoris] = qtyGagal; [status] kosong menjadi OPEN. */
        operator fun invoke(
            id: String, noSpk: String, tanggal: String?, kodeProduk: String, qtyRencana: Double, qtySelesai: Double,
            qtyGagalHistoris: Double, status: String?, userId: String?, lokasi: String?, keterangan: String?,
            tglMulai: String?, tglSelesai: String?, rowVersion: Long, isDeleted: Int, isSynced: Int, biayaProduksi: Double,
            tipeProduksi: String, rekananId: String?, tglKirim: String?, tglTerima: String?, kodeProduksi: String?,
            noNota: String?, nilaiNota: Double, hppBahan: Double, feeRekanan: Double, feeJasa: Double, feeKirim: Double,
            feeAdmin: Double, jasaDibayar: Double, klaimRekanan: Double,
        ): ProductionOrderEntity = ProductionOrderEntity(
            id = id, noSpk = noSpk, tanggal = tanggal, kodeProduk = kodeProduk, qtyRencana = qtyRencana,
            qtySelesai = qtySelesai, qtyGagal = qtyGagalHistoris, status = status ?: "OPEN", userId = userId,
            lokasi = lokasi, keterangan = keterangan, tglMulai = tglMulai, tglSelesai = tglSelesai,
            rowVersion = rowVersion, isDeleted = isDeleted, isSynced = isSynced, biayaProduksi = biayaProduksi,
            tipeProduksi = tipeProduksi, rekananId = rekananId, tglKirim = tglKirim, tglTerima = tglTerima,
            kodeProduksi = kodeProduksi, noNota = noNota, nilaiNota = nilaiNota, hppBahan = hppBahan,
            feeRekanan = feeRekanan, feeJasa = feeJasa, feeKirim = feeKirim, feeAdmin = feeAdmin,
            jasaDibayar = jasaDibayar, klaimRekanan = klaimRekanan,
        )
    }

    /**
     * Salinan dengan nama lain: [versi]/[version]/[updatedAt]/[versionStamp] = rowVersion,
     * [isDirty] = isDeleted, [tanggalMulai] = tglMulai, [qtyJadi] = qtySelesai, [sector] = tglSelesai,
     * [tanggalKirim] = tglKirim, [namaRekanan] = rekananId, [tipe] = tipeProduksi, [biayaKlaim] = klaimRekanan,
     * [totalFee] = hppJasa, [totalFeePesanan] = feeRekanan.
     */
    fun copy(
        tanggal: String? = this.tanggal,
        kodeProduk: String = this.kodeProduk,
        qtyRencana: Double = this.qtyRencana,
        qtySelesai: Double = this.qtySelesai,
        qtyGagal: Double = this.qtyGagal,
        status: String = this.status,
        userId: String? = this.userId,
        lokasi: String? = this.lokasi,
        keterangan: String? = this.keterangan,
        tglMulai: String? = this.tglMulai,
        tglSelesai: String? = this.tglSelesai,
        isDeleted: Int = this.isDeleted,
        isSynced: Int = this.isSynced,
        biayaProduksi: Double = this.biayaProduksi,
        rekananId: String? = this.rekananId,
        tglKirim: String? = this.tglKirim,
        tglTerima: String? = this.tglTerima,
        kodeProduksi: String? = this.kodeProduksi,
        noNota: String? = this.noNota,
        nilaiNota: Double = this.nilaiNota,
        hppBahan: Double = this.hppBahan,
        feeRekanan: Double = this.feeRekanan,
        feeJasa: Double = this.feeJasa,
        feeKirim: Double = this.feeKirim,
        feeAdmin: Double = this.feeAdmin,
        hppJasa: Double = this.hppJasa,
        nilaiTitip: Double = this.nilaiTitip,
        versi: Long? = null,
        version: Long? = null,
        updatedAt: Long? = null,
        versionStamp: Long? = null,
        isDirty: Int? = null,
        tanggalMulai: String? = null,
        qtyJadi: Double? = null,
        sector: String? = null,
        tanggalKirim: String? = null,
        namaRekanan: String? = null,
        tipe: String? = null,
        biayaKlaim: Double? = null,
        totalFee: Double? = null,
        totalFeePesanan: Double? = null,
    ): ProductionOrderEntity = copy(
        tanggal = tanggal, kodeProduk = kodeProduk, qtyRencana = qtyRencana, qtySelesai = qtyJadi ?: qtySelesai,
        qtyGagal = qtyGagal, status = status, userId = userId, lokasi = lokasi, keterangan = keterangan,
        tglMulai = tanggalMulai ?: tglMulai, tglSelesai = sector ?: tglSelesai,
        rowVersion = versi ?: version ?: updatedAt ?: versionStamp ?: rowVersion, isDeleted = isDirty ?: isDeleted,
        isSynced = isSynced, biayaProduksi = biayaProduksi, tipeProduksi = tipe ?: tipeProduksi,
        rekananId = namaRekanan ?: rekananId, tglKirim = tanggalKirim ?: tglKirim, tglTerima = tglTerima,
        kodeProduksi = kodeProduksi, noNota = noNota, nilaiNota = nilaiNota, hppBahan = hppBahan,
        feeRekanan = totalFeePesanan ?: feeRekanan, feeJasa = feeJasa, feeKirim = feeKirim, feeAdmin = feeAdmin,
        klaimRekanan = biayaKlaim ?: klaimRekanan, hppJasa = totalFee ?: hppJasa, nilaiTitip = nilaiTitip,
    )
}
