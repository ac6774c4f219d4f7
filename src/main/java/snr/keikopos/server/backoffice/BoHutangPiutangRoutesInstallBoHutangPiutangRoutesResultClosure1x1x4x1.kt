/*
 * Records a receivable payment entered in the back office and returns either the saved
 * PiutangEntity or an error message, never both. Checks run first. With an invoice number, the
 * invoice must exist, must not be voided, and must have enough remaining balance. Without one, PPh
 * 23 is refused, and so is any payment from a customer who still has unpaid invoices. The entity
 * is then built from the trimmed request, with blanks replaced by generated or default values, and
 * passed to applyPiutangInsertWithTriggers. After that the PPh 23 deduction is applied to the
 * invoice head, and a bilyet giro payment also becomes an outstanding incoming giro.
 */
package snr.keikopos.server.backoffice

import java.util.UUID

import kotlinx.coroutines.flow.first

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.applyPiutangInsertWithTriggers
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.db.entities.PiutangEntity
import snr.keikopos.server.RegistryService

/**
 * Captures all inputs at construction, so invoking it more than once repeats the checks and
 * inserts another record each time.
 */
internal class BoHutangPiutangRoutesInstallBoHutangPiutangRoutesResultClosure1x1x4x1(
    private val fakturNoTrx: String?,
    private val db: KeikoDatabase,
    private val bayar: Double,
    private val pph23: Double,
    private val req: BoHpSimpanRequest,
    private val customer: String,
    private val tunai: Double,
    private val nonTunai: Double,
    private val email: String,
) : suspend () -> Pair<PiutangEntity?, String?> {

    override suspend fun invoke(): Pair<PiutangEntity?, String?> {
        if (fakturNoTrx != null) {
            val jh = db.jualDao().selectHeadByNoTrx(fakturNoTrx)
                ?: return Pair(null, "Faktur $fakturNoTrx tidak ditemukan")
            if (jh.isDeleted != 0) {
                return Pair(null, "Faktur $fakturNoTrx sudah di-void")
            }
            // sisaFaktur takes precedence, and sisa is used only when it is null.
            val sisaFaktur = jh.sisaFaktur ?: jh.sisa
            val sisa = hp(sisaFaktur)
            // The 0.01 tolerance absorbs rounding. With sisa 100 and bayar 95, a pph23 of 5.005
            // totals 100.005 and passes, while 5.02 totals 100.02 and is rejected.
            if (bayar + pph23 > sisa + 0.01) {
                return Pair(null, "Total potongan (bayar + PPh 23) melebihi sisa faktur ($sisa)")
            }
        } else if (pph23 > 0.005) {
            return Pair(null, "PPh 23 hanya untuk pelunasan cicilan — pilih fakturnya dulu")
        } else {
            // Tanpa fakturNoTrx, penerimaan tidak mengurangi sisaFaktur nota mana pun.
            // Tolak jika customer ini masih punya faktur belum lunas.
            val belumLunas = db.jualDao().selectAllHeads().first().count {
                it.customer == customer && it.isDeleted == 0 && hp(it.sisaFaktur ?: it.sisa) > 0.0
            }
            if (belumLunas > 0) {
                return Pair(
                    null,
                    "Pilih fakturnya dulu: customer punya $belumLunas faktur belum lunas. " +
                        "Penerimaan tanpa faktur tidak mengurangi sisa nota."
                )
            }
        }
        // Blank or whitespace request values fall back to a millisecond-based PIU number. The same
        // trim-or-default pattern fills the other fields.
        val noTrx = req.noTrx?.trim()?.takeIf { it.isNotEmpty() }
            ?: "PIU-${System.currentTimeMillis()}"
        // This single timestamp is the rowVersion for both the piutang and any giro row.
        val versi = System.currentTimeMillis()
        val entity = PiutangEntity(
            id = req.id?.trim()?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString(),
            noTrx = noTrx,
            tanggal = req.tanggal?.trim()?.takeIf { it.isNotEmpty() } ?: hpSekarang(),
            customer = customer,
            namaCustomer = req.namaCustomer?.trim()?.takeIf { it.isNotEmpty() },
            bayar = bayar,
            tunai = tunai,
            nonTunai = nonTunai,
            bank = if (nonTunai > 0) req.bank?.trim()?.takeIf { it.isNotEmpty() } else null,
            keterangan = if (pph23 > 0.005) pph23Sisipkan(req.keterangan, pph23) else req.keterangan?.trim()?.takeIf { it.isNotEmpty() },
            jualId = fakturNoTrx,
            userId = req.userId?.trim()?.takeIf { it.isNotEmpty() } ?: "backoffice",
            rowVersion = versi,
            isDeleted = 0,
            synced = RegistryService.isSyncedMasukHost(email),
            metodeBayar = req.metodeBayar?.trim()?.takeIf { it.isNotEmpty() },
            noBG = req.noBG?.trim()?.takeIf { it.isNotEmpty() },
            tglBG = req.tglBG?.trim()?.takeIf { it.isNotEmpty() },
            jatuhTempoBG = req.jatuhTempoBG?.trim()?.takeIf { it.isNotEmpty() },
            bankBG = req.bankBG?.trim()?.takeIf { it.isNotEmpty() },
        )
        // The payment is inserted before the PPh 23 cut, and an error from either call propagates
        // without a result pair.
        applyPiutangInsertWithTriggers(
            piutangList = listOf(entity),
            piutangDao = db.piutangDao(),
            customerDao = db.customerDao(),
            jualDao = db.jualDao()
        )
        // A deduction is applied only when an invoice was named, because the earlier branch
        // rejects pph23 otherwise.
        if (pph23 > 0.005 && fakturNoTrx != null) {
            potongPph23JualHead(db, email, fakturNoTrx, pph23, kurangi = true)
        }
        // Jika metode bayar bilyet giro → tambah otomatis sebagai BG masuk yang beredar
        if (entity.metodeBayar == "bg" && entity.noBG.isNullOrBlank().not()) {
            // A missing giro date or due date falls back to the payment date, and a missing bank
            // becomes an empty string.
            db.bilyetGiroDao().upsert(BilyetGiroEntity(
                id = "BG-$noTrx-${System.currentTimeMillis()}",
                noBG = entity.noBG!!,
                tanggalBG = entity.tglBG ?: entity.tanggal,
                jatuhTempo = entity.jatuhTempoBG ?: entity.tanggal,
                nominal = bayar,
                bank = entity.bankBG ?: "",
                status = "BEREDAR",
                arah = "MASUK",
                sumberTipe = "TERIMA_PIUTANG",
                sumberNoTrx = noTrx,
                userId = entity.userId,
                rowVersion = versi,
                isSynced = RegistryService.isSyncedMasukHost(email),
            ))
        }
        // A null message signals success to the caller.
        return Pair(entity, null)
    }
}
