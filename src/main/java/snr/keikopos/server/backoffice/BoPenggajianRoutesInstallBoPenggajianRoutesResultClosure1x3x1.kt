/*
 * Saves one payroll list for a period in a fixed order. It resolves the list key and loads any
 * stored head, rejecting a key that has no head or a head that is voided. Totals and status come
 * from HitungGaji over the request rows. The head is written first, and then one batch holds the
 * new detail rows plus deleted markers for the stored rows that were not resubmitted.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.GajiDetailEntity
import snr.keikopos.db.entities.GajiHeadEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.penggajian.HitungGaji

/**
 * Simpan daftar penggajian: head baru/diedit, baris detail baru, dan baris lama yang tak lagi ada ditandai terhapus.
 * Hasil: head tersimpan dan null, atau null dan pesan kesalahan.
 */
internal class BoPenggajianRoutesInstallBoPenggajianRoutesResultClosure1x3x1(
    private val req: BoPenggajianGajiSimpanRequest,
    private val periode: String,
    private val email: String,
    private val db: KeikoDatabase,
) : suspend () -> Pair<GajiHeadEntity?, String?> {

    override suspend fun invoke(): Pair<GajiHeadEntity?, String?> {
        // The id is tried first and the number only when the id is null or blank after trimming;
        // if both are empty, the request is treated as a new list.
        val kunci = req.id?.trim().takeIf { !it.isNullOrEmpty() } ?: req.noTrx?.trim()?.takeIf { it.isNotEmpty() }
        val lama = if (kunci != null) db.gajiDao().selectHeadByNoTrx(kunci) else null
        // A supplied key must match an existing head; it never silently creates a new list.
        if (kunci != null && lama == null) return null to "Daftar gaji tidak ditemukan"
        if (lama != null && lama.isDeleted != 0) return null to "Daftar gaji sudah di-void \u2014 pulihkan dulu sebelum mengedit"
        // A stored head keeps its number, and only new lists are numbered through nomorGajiBaru.
        val noTrx = lama?.noTrx ?: nomorGajiBaru(periode)
        val tgl = req.tanggal.trim().takeIf { it.isNotBlank() }
        val daftarBaris = req.baris.map { HitungGaji.Baris(it.gajiPokok, it.tunjangan, it.potongan, it.pph21) }
        val rekap = HitungGaji.rekap(daftarBaris)
        // Status depends on the net total alone, with the other two arguments passed as 0.0.
        val spStatus = HitungGaji.status(rekap.totalNeto, 0.0, 0.0).name
        val head = GajiHeadEntity(
            idTrx = noTrx, noTrx = noTrx, idPeriode = periode, tglTrx = tgl,
            totalGajiPokok = rekap.totalBruto,          // = total bruto
            totalTunjangan = rekap.totalTunjangan,
            totalPotonganLain = rekap.totalPotongan,
            totalPph21 = rekap.totalPph, totalNeto = rekap.totalNeto,
            sp10 = 0.0, sisaBayar = rekap.totalNeto, status = spStatus,
            apar = null,
            hutangHarian = null,
            ket = req.keterangan.trim().takeIf { it.isNotBlank() },
            userId = req.userId?.trim()?.takeIf { it.isNotEmpty() } ?: lama?.userId,
            rowVersion = versiBaru(lama?.rowVersion ?: 0L), isDeleted = 0,
            syncedMasukHost = RegistryService.isSyncedMasukHost(email),
            serverId = lama?.serverId, syncError = lama?.syncError,
        )
        // The head goes in before its details, so the details are written under a head that
        // already exists.
        db.gajiDao().upsertHead(head)
        // Detail ids depend on position: list G1 with two rows yields G1-0 and G1-1, so
        // resubmitting overwrites those same ids.
        val barisBaru = req.baris.mapIndexed { i, b ->
            val h = HitungGaji.Baris(b.gajiPokok, b.tunjangan, b.potongan, b.pph21)
            GajiDetailEntity(
                id = "$noTrx-$i", noTrx = noTrx, noUrut = i, tglTrx = tgl,
                karyawanId = b.karyawanId.trim(), namaKaryawan = b.nama.trim(), nik = b.nik.trim().takeIf { it.isNotBlank() },
                npwp = b.npwp.trim().takeIf { it.isNotBlank() }, jabatan = b.jabatan.trim().takeIf { it.isNotBlank() },
                gajiPokok = h.gajiPokok, tunjangan = h.tunjangan, potonganLain = h.potongan,
                totalGaji = h.bruto, pph21 = h.pph21, gajiNeto = h.neto,
                sp10 = 0.0, sisaBayar = h.neto, keterangan = b.keterangan.trim().takeIf { it.isNotBlank() },
                rowVersion = versiBaru(0L), isDeleted = 0,
                syncedMasukHost = RegistryService.isSyncedMasukHost(email),
                serverId = null, syncError = null,
            )
        }
        // If the stored list had rows G1-0 to G1-2 and two rows are resubmitted, only G1-2 falls
        // outside this set.
        val idBaru = barisBaru.map { it.id }.toSet()
        // Baris lama yang tak lagi ada → tandai terhapus dengan rowVersion baru.
        val dihapus = db.gajiDao().selectDetailSemuaByNoTrx(noTrx)
            .filter { it.id !in idBaru && it.isDeleted == 0 }
            .map { it.copy(
                rowVersion = versiBaru(it.rowVersion), isDeleted = 1,
                syncedMasukHost = RegistryService.isSyncedMasukHost(email),
            ) }
        // Deleted markers and new rows are written in one call, and a row's rowVersion always
        // advances from its previous value.
        db.gajiDao().upsertDetail(dihapus + barisBaru)
        return head to null
    }
}
