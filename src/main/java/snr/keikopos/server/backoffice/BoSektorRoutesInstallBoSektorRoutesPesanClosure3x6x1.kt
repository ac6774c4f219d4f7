/*
 * Accepts a full replacement of an OPEN SPK's material list. It checks every code before writing,
 * builds the new rows, and marks absent old rows as deleted unless they have been shipped. Deleted
 * and new rows go in one upsert, and then the SPK row is rewritten with the new version.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity

/**
 * Simpan daftar bahan SPK yang belum dimulai: baris dari permintaan ditulis, baris lama yang tidak
 * ada lagi ditandai terhapus. Stok belum bergerak di sini (bahan keluar saat SPK dimulai atau
 * dikirim). Hasil: pesan galat, atau null bila tersimpan.
 */
internal class BoSektorRoutesInstallBoSektorRoutesPesanClosure3x6x1(
    private val req: BoSektorSpkSerahBahanRequest,
    private val db: KeikoDatabase,
    private val noSpk: String,
    private val spk: ProductionOrderEntity,
    private val versi: Long,
    private val isSynced: Int,
    private val userId: String,
) : suspend () -> String? {

    override suspend fun invoke(): String? {
        // Only OPEN SPKs are edited here; once running, materials go through the hand-over path.
        if (spk.status != "OPEN") return "SPK $noSpk sudah berjalan; bahan tambahan lewat serah bahan"
        // All codes are checked before any row is built or written; `return` leaves invoke because
        // forEachIndexed is inline.
        req.bahan.forEachIndexed { i, b ->
            if (b.kodeBahan.sektorBersih().isEmpty()) return "Bahan baris ${i + 1} belum berkode"
        }
        val dao = db.productionMaterialUseDao()
        // Qty is floored at 0, and the location falls back to spk.lokasi only, which may be null.
        // A zero idx takes the list position, e.g. idx 0 at position 2 becomes 2.
        val baru = req.bahan.mapIndexed { i, b ->
            ProductionMaterialUseEntity(
                id = b.id.sektorBersih().ifBlank { sektorUuid() }, noSpk = noSpk,
                kodeBahan = b.kodeBahan.sektorBersih(), qty = b.qty.coerceAtLeast(0.0),
                satuan = b.satuan.sektorBersih().ifBlank { null },
                kodeLokasi = b.kodeLokasi.sektorBersih().ifBlank { spk.lokasi },
                tanggal = b.tanggal.sektorBersih().ifBlank { sektorHariIni() }, userId = userId,
                idx = if (b.idx != 0) b.idx else i,
                varianId = b.varianId.sektorBersih().ifBlank { null },
                kodeProduk = b.kodeProduk.sektorBersih().ifBlank { null },
                qtyDikirim = b.qtyDikirim, hargaSerah = b.hargaSerah, qtySisa = b.qtySisa,
                kodeProduksi = b.kodeProduksi.sektorBersih().ifBlank { null },
                noBatch = b.noBatch.sektorBersih().ifBlank { null },
                unitId = b.unitId.sektorBersih().ifBlank { null },
                rowVersion = versi, isDeleted = 0, isSynced = isSynced,
            )
        }
        // Old rows are matched by id only, so a line resent without an id gets a new uuid, and its
        // old row counts as dropped.
        val lama = dao.selectByNoSpk(noSpk).filter { l -> baru.none { it.id == l.id } }
        // A row already shipped to the rekanan has moved stock; dropping it here would lose that.
        lama.firstOrNull { it.qtyDikirim > 0.0 }?.let { return "Bahan ${it.kodeBahan} sudah dikirim ke rekanan dan tidak bisa dihapus" }
        // Dropped rows are marked isDeleted = 1 and written in the same call as the new rows.
        dao.upsert(lama.map { it.copy(rowVersion = versi, isDeleted = 1, isSynced = isSynced) } + baru)
        // The SPK is rewritten only to carry the new rowVersion and isSynced.
        db.productionOrderDao().upsert(spk.copy(rowVersion = versi, isSynced = isSynced))
        return null
    }
}
