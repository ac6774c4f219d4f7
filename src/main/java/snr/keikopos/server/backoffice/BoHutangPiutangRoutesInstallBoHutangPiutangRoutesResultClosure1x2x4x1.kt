/*
 * Runs as a suspendable closure that records one supplier payment and reports either the saved
 * payment or a user-facing error message. It checks first, then builds the entity, then writes.
 * When an invoice number is given, the payment must not exceed that invoice's outstanding amount.
 * Without one, it refuses if the supplier still has any open invoice. The payment row is written
 * before any bilyet giro row, and both rows share one row version.
 */
package snr.keikopos.server.backoffice

import java.util.UUID
import kotlinx.coroutines.flow.first
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.applyHutangInsertWithTriggers
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.db.entities.HutangEntity
import snr.keikopos.server.RegistryService

/**
 * Validates the optional invoice (or, without one, that the supplier has no unpaid invoices),
 * inserts the payment via [applyHutangInsertWithTriggers] and records a bilyet giro when paid by BG.
 */
internal class BoHutangPiutangRoutesInstallBoHutangPiutangRoutesResultClosure1x2x4x1(
    private val fakturNoTrx: String?,
    private val db: KeikoDatabase,
    private val bayar: Double,
    private val req: BoHpSimpanRequest,
    private val supplier: String,
    private val tunai: Double,
    private val nonTunai: Double,
    private val email: String
) : suspend () -> Pair<HutangEntity?, String?> {

    /**
     * Returns (entity, null) on success and (null, message) on any rejected check; a rejection
     * writes nothing to the database.
     */
    override suspend fun invoke(): Pair<HutangEntity?, String?> {
        if (fakturNoTrx != null) {
            val head = db.beliDao().selectHeadByNoTrx(fakturNoTrx)
                ?: return Pair(null, "Faktur $fakturNoTrx tidak ditemukan")
            if (head.isDeleted != 0) return Pair(null, "Faktur $fakturNoTrx sudah di-void")
            // The remaining amount uses sisaFaktur and falls back to sisa only when sisaFaktur is
            // null.
            val sisa = hp(head.sisaFaktur ?: head.sisa)
            // A 0.01 tolerance absorbs floating-point drift: with sisa 50000.0, bayar 50000.005
            // passes while 50000.02 is rejected.
            if (bayar > sisa + 0.01) return Pair(null, "Nominal bayar melebihi sisa faktur ($sisa)")
        } else {
            // Takes the first emission of the heads flow as a snapshot and counts in memory, so
            // every head is loaded for this check.
            val heads = db.beliDao().selectAllHeads().first()
            val belumLunas = heads.count { h ->
                h.supplier == supplier && h.isDeleted == 0 && hp(h.sisaFaktur ?: h.sisa) > 0.0
            }
            if (belumLunas > 0) {
                return Pair(
                    null,
                    "Pilih fakturnya dulu: supplier punya $belumLunas faktur belum lunas. " +
                        "Pembayaran tanpa faktur tidak mengurangi sisa nota."
                )
            }
        }

        // Blank request values count as absent, and trimming happens only after that check; a
        // missing number becomes "HUT-" plus the current epoch milliseconds.
        val noTrx = req.noTrx?.takeIf { it.isNotBlank() }?.trim() ?: "HUT-${System.currentTimeMillis()}"
        // The same timestamp becomes rowVersion on both the payment and its bilyet giro.
        val versionTs = System.currentTimeMillis()
        val fixTgl = req.tanggal?.takeIf { it.isNotBlank() }?.trim() ?: hpSekarang()
        val id = req.id?.takeIf { it.isNotBlank() }?.trim() ?: UUID.randomUUID().toString()
        val entity = HutangEntity(
            id = id,
            noTrx = noTrx,
            tanggal = fixTgl,
            supplier = supplier,
            namaSupplier = req.namaSupplier?.takeIf { it.isNotBlank() }?.trim(),
            bayar = bayar,
            tunai = tunai,
            nonTunai = nonTunai,
            bank = if (nonTunai > 0) req.bank?.takeIf { it.isNotBlank() }?.trim() else null,
            keterangan = req.keterangan?.takeIf { it.isNotBlank() }?.trim(),
            beliId = fakturNoTrx,
            userId = req.userId?.takeIf { it.isNotBlank() }?.trim() ?: "backoffice",
            rowVersion = versionTs,
            isDeleted = 0,
            isSynced = RegistryService.isSyncedMasukHost(email),
            metodeBayar = req.metodeBayar?.takeIf { it.isNotBlank() }?.trim(),
            noBG = req.noBG?.takeIf { it.isNotBlank() }?.trim(),
            tglBG = req.tglBG?.takeIf { it.isNotBlank() }?.trim(),
            jatuhTempoBG = req.jatuhTempoBG?.takeIf { it.isNotBlank() }?.trim(),
            bankBG = req.bankBG?.takeIf { it.isNotBlank() }?.trim()
        )
        // The giro record below runs only if this insert returns normally.
        applyHutangInsertWithTriggers(listOf(entity), db.hutangDao(), db.supplierDao(), db.beliDao())

        // The method must equal "bg" exactly after trimming, so "BG" does not create a giro.
        if (entity.metodeBayar == "bg" && !entity.noBG.isNullOrBlank()) {
            // The giro id takes a fresh clock reading, so it can differ from versionTs. A missing
            // giro date or due date falls back to the payment date.
            db.bilyetGiroDao().upsert(
                snr.keikopos.db.entities.BilyetGiroEntity(
                    id = "BG-${noTrx}-${System.currentTimeMillis()}",
                    noBG = entity.noBG!!,
                    tanggalBG = entity.tglBG ?: fixTgl,
                    jatuhTempo = entity.jatuhTempoBG ?: fixTgl,
                    nominal = bayar,
                    bank = entity.bankBG ?: "",
                    status = "BEREDAR",
                    arah = "KELUAR",
                    sumberTipe = "BAYAR_HUTANG",
                    sumberNoTrx = noTrx,
                    userId = entity.userId,
                    rowVersion = versionTs,
                    isSynced = RegistryService.isSyncedMasukHost(email)
                )
            )
        }

        return Pair(entity, null)
    }
}
