/*
 * Saves a received guarantee record for an SPK from a request body, then posts its receipt
 * journal, with the record write always running before the journal write. Text fields pass through
 * sektorBersih before use, and the journal reuses the record's id, amount, receiving account and
 * sync flag.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ProductionJaminanEntity
import snr.keikopos.util.DateTimeUtils

// Stores the received guarantee (jaminan) for an SPK and posts its receipt journal.
internal class BoSektorRoutesInstallBoSektorRoutesClosure3x12x1(
    private val db: KeikoDatabase,
    private val jaminanId: String,
    private val noSpk: String,
    private val tanggalMs: Long,
    private val body: BoSektorSpkAksiRequest,
    private val userId: String,
    private val versi: Long,
    private val isSynced: Int
) : suspend () -> Unit {

    override suspend fun invoke() {
        val dao = db.productionJaminanDao()
        // Only the first ten characters of the formatted date are stored on the record.
        val tanggal = DateTimeUtils.millisKeStringTanggal(tanggalMs)
            .take(10)

        val jumlah = body.jumlah
        val kodeAkunTerima = body.kodeAkunTerima.sektorBersih()
        // A blank payment method falls back to "KAS".
        val metodeBayar = body.metodeBayar.sektorBersih()
            .ifBlank { "KAS" }
        // Blank optional fields are stored as null rather than as empty text.
        val noRef = body.noRef.sektorBersih()
            .ifBlank { null }
        val keterangan = body.keterangan.sektorBersih()
            .ifBlank { null }

        val jaminan = ProductionJaminanEntity(
            jaminanId = jaminanId,
            noSpk = noSpk,
            tanggal = tanggal,
            jumlah = jumlah,
            kodeAkunTerima = kodeAkunTerima,
            metodeBayar = metodeBayar,
            noRef = noRef,
            keterangan = keterangan,
            userId = userId,
            versi = versi,
            diarsipkan = 0,
            isSynced = isSynced
        )

        // Upserting by jaminanId lets a repeated call overwrite the same record.
        dao.upsert(jaminan)

        // Account seeding runs before the journal is created, and both steps use the
        // connected-account DAO.
        BoProduksiJurnal.seedAccounts(db.connectedAccountDao())

        // The journal takes the raw millisecond date rather than the trimmed string, and entityId
        // ties it back to the guarantee record.
        BoProduksiJurnal.createJaminanTerimaJournal(
            head = db.jurnalHeadDao(),
            detail = db.jurnalDetailDao(),
            connected = db.connectedAccountDao(),
            noSpk = noSpk,
            tanggal = tanggalMs,
            jumlah = jumlah,
            kodeAkunTerima = kodeAkunTerima,
            noRef = noRef,
            userId = userId,
            entityId = jaminanId,
            isSynced = isSynced
        )
    }
}
