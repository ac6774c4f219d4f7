package snr.keikopos.server

import snr.keikopos.db.entities.PecahStockHeadEntity
import snr.keikopos.models.PecahStockHeadModel

/**
 * Apakah kolom-kolom isi dokumen pecah-stock sama antara [existing] dan
 * [masuk]?
 */
fun isiPecahStockSama(existing: PecahStockHeadEntity, masuk: PecahStockHeadModel): Boolean =
    existing.noTrx == masuk.noTrx &&
        existing.tanggal == masuk.tanggal &&
        existing.lokasi == masuk.lokasi &&
        existing.totalNilai == masuk.totalNilai &&
        existing.totalItem == masuk.totalItem &&
        existing.keterangan == masuk.keterangan &&
        existing.userId == masuk.userId &&
        existing.isDeleted == masuk.isDeleted
