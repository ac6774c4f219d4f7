/*
 * Saves one salary payment for one employee and returns either the saved record with a null
 * message or a null record with an error message. It checks the requested cash-advance deduction
 * against the employee's remaining advance balance. When an existing payment is edited, it first
 * takes that payment's old amount back off the salary slips. It then spreads the new amount over
 * unpaid slip rows, oldest order first. Every slip it changes is written back before the payment
 * record itself is upserted.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.GajiBayarEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.penggajian.HitungGaji

/** Simpan pembayaran gaji: cek sisa kas bon, alokasikan jumlah bayar ke slip gaji, lalu upsert pembayaran. */
internal class BoPenggajianRoutesInstallBoPenggajianRoutesResultClosure1x11x1(
    private val req: BoPenggajianBayarSimpanRequest,
    private val db: KeikoDatabase,
    private val karyawanId: String,
    private val email: String,
    private val metode: String,
) : suspend () -> Pair<GajiBayarEntity?, String?> {

    override suspend fun invoke(): Pair<GajiBayarEntity?, String?> {
        val lama = req.id?.trim()?.takeIf { it.isNotEmpty() }?.let { db.gajiBayarDao().selectById(it) }
        // A non-blank id that matches no stored payment is rejected rather than silently saved as
        // a new payment.
        if (req.id != null && req.id.isNotBlank() && lama == null) {
            return Pair(null, "Pembayaran gaji tidak ditemukan")
        }
        lama?.let { if (it.isDeleted != 0) return Pair(null, "Pembayaran gaji sudah di-void — pulihkan dulu sebelum mengedit") }

        // The payment being edited is excluded, so its own old deduction does not count against
        // the balance it is being checked against.
        val potongLain = db.gajiBayarDao()
            .selectAllList()
            .filter { it.karyawanId == karyawanId && it.id != lama?.id && it.isDeleted == 0 }
            .sumOf { it.potongBon ?: 0.0 }
        val totalBon = db.kasBonDao().selectByKaryawan(karyawanId).sumOf { it.jumlah ?: 0.0 }
        val sisaBon = HitungGaji.sisaKasBon(totalBon, potongLain)
        // A 0.01 tolerance absorbs rounding: with sisaBon 200000, a potongBon of 200000.01 passes
        // and 200000.02 is rejected.
        if (req.potongBon > sisaBon + 0.01) {
            val nama = req.namaKaryawan.trim().ifBlank {
                db.karyawanDao().selectById(karyawanId)?.nama.orEmpty()
            }
            return Pair(null, "Kas bon $nama hanya tersisa Rp $sisaBon.")
        }

        val tanggal = req.tanggal.trim().ifBlank { penggajianHariIni() }
        val nama = req.namaKaryawan.trim().ifBlank {
            db.karyawanDao().selectById(karyawanId)?.nama.orEmpty()
        }

        // An edit first takes its old amount back off its employee's slips, latest period first,
        // so the allocation below does not pay the slips a second time.
        var kembali = lama?.jumlah ?: 0.0
        db.gajiDao().selectAllList()
            .sortedWith(BoPenggajianRoutesInstallBoPenggajianRoutesResultInvokeSuspendInlinedSortedByClosure1x11x1x1())
            .asReversed()
            .forEach { head ->
                if (kembali <= 0.01 || head.isDeleted != 0) return@forEach
                val detail = db.gajiDao().selectDetailByNoTrx(head.noTrx)
                // Matching uses the old record's karyawanId, not the current one.
                if (detail.none { it.karyawanId == lama?.karyawanId && (it.dibayar ?: 0.0) > 0.0 }) return@forEach
                val detailBaru = detail.map { d ->
                    val dibayar = d.dibayar ?: 0.0
                    if (d.karyawanId != lama?.karyawanId || dibayar <= 0.0 || kembali <= 0.01) return@map d
                    // Example: a row with dibayar 300000 and kembali 500000 releases 300000,
                    // leaving 200000 to take from the next slip.
                    val lepas = minOf(dibayar, kembali)
                    kembali -= lepas
                    d.copy(
                        dibayar = dibayar - lepas,
                        sisa = HitungGaji.sisaGaji(d.neto ?: 0.0, dibayar - lepas, 0.0),
                        rowVersion = versiBaru(d.rowVersion),
                        syncedMasukHost = RegistryService.isSyncedMasukHost(email),
                    )
                }
                val totalDibayarBaru = detailBaru.sumOf { it.dibayar ?: 0.0 }
                // A null head totalNeto falls back to the sum of the rows' neto.
                val totalNeto = head.totalNeto ?: detailBaru.sumOf { it.neto ?: 0.0 }
                // Unlike the allocation pass below, any slip that reaches this point is rewritten,
                // even if no row was actually changed.
                db.gajiDao().upsertHead(
                    head.copy(
                        totalDibayar = totalDibayarBaru,
                        sisa = HitungGaji.sisaGaji(totalNeto, totalDibayarBaru, 0.0),
                        status = HitungGaji.status(totalNeto, totalDibayarBaru, 0.0).name,
                        rowVersion = versiBaru(head.rowVersion),
                        syncedMasukHost = RegistryService.isSyncedMasukHost(email),
                    ),
                )
                db.gajiDao().upsertDetail(detailBaru)
            }

        // Alokasikan jumlah bayar ke sisa gaji karyawan per slip
        var sisaBayar = req.jumlah
        // Here the slips are taken in the comparator's ascending order, the opposite of the
        // reversal pass above.
        db.gajiDao().selectAllList()
            .sortedWith(BoPenggajianRoutesInstallBoPenggajianRoutesResultInvokeSuspendInlinedSortedByClosure1x11x1x1())
            .forEach { head ->
                if (sisaBayar <= 0.01) return@forEach
                if (head.isDeleted != 0) return@forEach
                val detail = db.gajiDao().selectDetailByNoTrx(head.noTrx)
                if (detail.none { it.karyawanId == karyawanId }) return@forEach
                var adaPerubahan = false
                val detailBaru = detail.map { d ->
                    if (d.karyawanId != karyawanId || sisaBayar <= 0.01) return@map d
                    val neto = d.neto ?: 0.0
                    val dibayar = d.dibayar ?: 0.0
                    val sisaBaris = HitungGaji.sisaGaji(neto, dibayar, 0.0)
                    // Fully paid rows, within 0.01, are left unchanged.
                    if (sisaBaris <= 0.01) return@map d
                    // Example: sisaBaris 150000 and sisaBayar 400000 give ambil 150000, leaving
                    // 250000 for later rows.
                    val ambil = minOf(sisaBaris, sisaBayar)
                    sisaBayar -= ambil
                    adaPerubahan = true
                    d.copy(
                        dibayar = dibayar + ambil,
                        sisa = HitungGaji.sisaGaji(neto, dibayar + ambil, 0.0),
                        rowVersion = versiBaru(d.rowVersion),
                        syncedMasukHost = RegistryService.isSyncedMasukHost(email),
                    )
                }
                // Slips where no row received money are not rewritten.
                if (adaPerubahan) {
                    val totalDibayarBaru = detailBaru.sumOf { it.dibayar ?: 0.0 }
                    val totalNeto = head.totalNeto ?: detailBaru.sumOf { it.neto ?: 0.0 }
                    db.gajiDao().upsertHead(
                        head.copy(
                            totalDibayar = totalDibayarBaru,
                            sisa = HitungGaji.sisaGaji(totalNeto, totalDibayarBaru, 0.0),
                            status = HitungGaji.status(totalNeto, totalDibayarBaru, 0.0).name,
                            rowVersion = versiBaru(head.rowVersion),
                            syncedMasukHost = RegistryService.isSyncedMasukHost(email),
                        ),
                    )
                    db.gajiDao().upsertDetail(detailBaru)
                }
            }

        // Any sisaBayar still left after all slips goes nowhere else; the record below stores the
        // full req.jumlah.
        val cap = System.currentTimeMillis()
        // An edit keeps its id and noTrx, and a new payment gets an id built from the employee id
        // and the current time in milliseconds.
        val id = lama?.id ?: "GB-$karyawanId-$cap"
        val noTrx = lama?.noTrx ?: nomorBayarBaru(tanggal)
        val metodeFinal = metode.ifBlank { "KAS" }
        val bank = req.bank.trim().takeIf { it.isNotBlank() }
        val keterangan = req.keterangan.trim().takeIf { it.isNotBlank() }
        // A blank userId in the request keeps the old record's user.
        val userId = req.userId?.trim()?.takeIf { it.isNotEmpty() } ?: lama?.userId

        // Saving always clears isDeleted and carries over the old serverId and syncError.
        val record = GajiBayarEntity(
            id = id,
            noTrx = noTrx,
            tanggal = tanggal,
            karyawanId = karyawanId,
            namaKaryawan = nama,
            jumlah = req.jumlah,
            potongBon = req.potongBon,
            metode = metodeFinal,
            bank = bank,
            keterangan = keterangan,
            userId = userId,
            rowVersion = versiBaru(lama?.rowVersion ?: 0L),
            isDeleted = 0,
            syncedMasukHost = RegistryService.isSyncedMasukHost(email),
            serverId = lama?.serverId,
            syncError = lama?.syncError,
        )
        db.gajiBayarDao().upsert(record)
        return Pair(record, null)
    }
}
