/*
 * Saves a supplier down payment from a back-office request, either editing an existing non-voided
 * record or creating one under an unused id, and then optionally records an outgoing giro for it.
 * The closure returns the saved entity paired with null, or null paired with an error message.
 * Every row it writes takes its version from db.versiBlok(1) and its sync flag from
 * RegistryService.isSyncedMasukHost(email).
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.db.entities.UangMukaSupplierEntity
import snr.keikopos.db.maintenance.versiBlok
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.saldo.UangMukaSupplierLedgerHelper

/**
 * Creates or edits a supplier down payment (and its giro when paid by "bg").
 * Yields the saved entity, or null with an error message.
 */
internal class BoHutangPiutangRoutesInstallBoHutangPiutangRoutesResultClosure1x3x3x1(
    private val req: BoHpDpSimpanRequest,
    private val db: KeikoDatabase,
    private val email: String,
    private val supplier: String
) : suspend () -> Pair<UangMukaSupplierEntity?, String?> {

    override suspend fun invoke(): Pair<UangMukaSupplierEntity?, String?> {
        // A blank or whitespace-only id counts as absent, so the request then creates a new record
        // instead of editing one.
        val existing = req.id?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { db.uangMukaSupplierDao().selectById(it) }
        val versi = db.versiBlok(1)
        val tanggal = req.tanggal?.trim()?.takeIf { it.isNotEmpty() } ?: hpSekarang()
        val entity = if (existing != null) {
            // Voided records, where isDeleted is non-zero, are rejected before anything is
            // written.
            if (existing.isDeleted != 0)
                return null to "DP sudah di-void — pulihkan dulu sebelum mengedit"
            // The balance is recomputed from the new amount against the amount already used, so
            // editing keeps the existing usage.
            val sisaBaru = UangMukaSupplierLedgerHelper.hitungSisa(req.jumlah, existing.sudahDigunakan)
            // rowVersion takes the larger of the block version and the old version plus one, so it
            // always increases on an edit.
            existing.copy(
                tanggal = tanggal,
                jumlah = req.jumlah,
                metodeBayar = req.metodeBayar,
                noRef = req.noRef?.trim()?.takeIf { it.isNotEmpty() },
                keterangan = req.keterangan?.trim()?.takeIf { it.isNotEmpty() },
                sisa = sisaBaru,
                lunas = UangMukaSupplierLedgerHelper.isLunas(sisaBaru),
                rowVersion = maxOf(versi, existing.rowVersion + 1),
                isSynced = RegistryService.isSyncedMasukHost(email)
            )
        } else {
            // The id comes from the request id, then noBukti, then a timestamp such as
            // "DP-1700000000000".
            val id = req.id?.trim()?.takeIf { it.isNotEmpty() }
                ?: req.noBukti?.trim()?.takeIf { it.isNotEmpty() }
                ?: "DP-${System.currentTimeMillis()}"
            // Only an id collision aborts creation, with an error naming that id.
            if (db.uangMukaSupplierDao().selectById(id) != null)
                return null to "Nomor DP $id sudah terpakai"
            // A new down payment starts with nothing used, the remaining balance taken from the
            // full amount, and not settled.
            UangMukaSupplierEntity(
                id = id,
                supplier = supplier,
                namaSupplier = req.namaSupplier?.trim()?.takeIf { it.isNotEmpty() },
                tanggal = tanggal,
                jumlah = req.jumlah,
                metodeBayar = req.metodeBayar,
                noRef = req.noRef?.trim()?.takeIf { it.isNotEmpty() },
                keterangan = req.keterangan?.trim()?.takeIf { it.isNotEmpty() },
                sudahDigunakan = 0.0,
                sisa = UangMukaSupplierLedgerHelper.hitungSisa(req.jumlah, 0.0),
                null,
                lunas = false,
                userId = req.userId?.trim()?.takeIf { it.isNotEmpty() } ?: "backoffice",
                rowVersion = versi,
                isDeleted = 0,
                isSynced = RegistryService.isSyncedMasukHost(email),
            )
        }
        db.uangMukaSupplierDao().upsert(entity)
        // A giro is written only when the payment method is "bg" and noBG is non-blank.
        if (entity.metodeBayar == "bg" && !req.noBG.isNullOrBlank()) {
            // The giro id embeds the current milliseconds, so a repeated save adds a separate giro
            // row. Its dates fall back to the down payment date.
            db.bilyetGiroDao().upsert(
                BilyetGiroEntity(
                    id = "BG-${entity.id}-${System.currentTimeMillis()}",
                    noBG = req.noBG,
                    tanggalBG = req.tglBG ?: tanggal,
                    jatuhTempo = req.jatuhTempoBG ?: tanggal,
                    nominal = req.jumlah,
                    bank = req.bankBG ?: "",
                    status = "BEREDAR",
                    arah = "KELUAR",
                    sumberTipe = "DP_SUPPLIER",
                    sumberNoTrx = entity.id,
                    userId = entity.userId,
                    rowVersion = versi,
                    isSynced = RegistryService.isSyncedMasukHost(email)
                )
            )
        }
        return entity to null
    }
}
