package snr.keikopos.server

import androidx.room.TransactionScope
import java.util.concurrent.atomic.AtomicReference
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.upsertJualDetailsWithTriggers
import snr.keikopos.db.dao.kirimanTanpaRincian
import snr.keikopos.models.JualTransactionDto
import snr.keikopos.models.toEntity

internal class PushTransaksiTerapkanPushJualClosure2x1(
    private val dto: JualTransactionDto,
    private val versiDasar: Long,
    private val isSyncedMasuk: Int,
    private val db: KeikoDatabase,
    private val sisaAwalStore: SisaAwalStore,
    private val email: String,
    private val customerTersentuh: AtomicReference<String?>,
    private val oversellTerdeteksi: MutableList<Triple<String, String, Double>>,
    private val kepalaUntukOversell: AtomicReference<String?>,
    private val waktuOversell: AtomicReference<Long?>,
) : suspend (TransactionScope<Unit>) -> Unit {

    override suspend fun invoke(scope: TransactionScope<Unit>) {
        val headBaru = dto.head.toEntity().copy(
            rowVersion = versiDasar,
            // Selalu ditulis ulang dari argumen.
            isSynced = isSyncedMasuk,
        )
        val jualDao = db.jualDao()
        // Header dan rincian lama dibaca SEBELUM head baru di-upsert.
        val headLama = jualDao.selectHeadByNoTrx(headBaru.noTrx)
        val sebelumnya = jualDao.selectDetailsByNoTrx(headBaru.noTrx)
        // Total pembayaran yang tercatat untuk faktur ini.
        val sumBayar = db.piutangDao().sumBayarPerFaktur(headBaru.noTrx)
        val headKoreksi = koreksiSisaJual(
            headBaru, sumBayar, sisaAwalStore, email,
            potongAktifJual(db, headBaru.noTrx),
        )
        jualDao.upsertHead(headKoreksi)
        // Customer diambil dari head KIRIMAN, bukan dari head yang sudah dikoreksi.
        customerTersentuh.set(headBaru.customer)

        // Laporkan koreksi sisa untuk faktur yang tidak dihapus.
        if (headBaru.isDeleted == 0) {
            // sisaFaktur takes priority and sisa is used only when it is null, so the report
            // compares the amount sent with the corrected amount.
            val hutangAsli = headBaru.sisaFaktur ?: headBaru.sisa
            laporKoreksiSisaPihak(
                db, "POST /Jual ${headBaru.noTrx}",
                hutangAsli, headKoreksi.sisaFaktur, headBaru.customer,
            )
        }

        // Hapus lunak: seluruh rincian lama dilepas lewat trigger, kecuali server sudah
        // memegang faktur ini dalam keadaan terhapus.
        if (headBaru.isDeleted == 1) {
            // Releasing only when the server did not already hold the invoice as deleted keeps a
            // repeated delete push from returning the same stock twice.
            if (headLama == null || headLama.isDeleted == 0) {
                upsertJualDetailsWithTriggers(
                    emptyList(), sebelumnya,
                    jualDao, db.stockDao(), db.barangDao(), db.barangUnitDao()
                )
            }
            // A deleted invoice ends here, so no details are written and no oversell is recorded.
            return
        }

        // Kiriman yang dianggap tanpa rincian diabaikan agar rincian di server tidak terhapus.
        if (kirimanTanpaRincian(dto.details.size, sebelumnya.size)) {
            println("[PushJual] kiriman tanpa rincian diabaikan: ${headBaru.noTrx} " +
                "(server memegang ${sebelumnya.size} baris)")
            return
        }

        // Rincian lama yang tidak ada di kiriman ditandai terhapus, dengan rowVersion di atas
        // versi rincian baru dan di atas versinya sendiri.
        val idBaru = dto.details.map { it.id }.toHashSet()
        // Each discarded old row gets a version above every new detail version and above its own
        // old version. Example: versiDasar 10, 3 incoming rows (11..13), first discarded row
        // becomes max(14, old + 1).
        val dibuang = sebelumnya
            .filter { it.id !in idBaru }
            .mapIndexed { idx, lama ->
                lama.copy(isDeleted = 1, isSynced = 1,
                    rowVersion = maxOf(versiDasar + 1 + dto.details.size + idx, lama.rowVersion + 1))
            }
        if (dibuang.isNotEmpty()) jualDao.upsertDetails(dibuang)

        // rowVersion rincian kiriman ditimpa menjadi versiDasar + 1 + indeks.
        val detailBaru = dto.details.mapIndexed { i, d ->
            d.toEntity().copy(rowVersion = versiDasar + 1 + i)
        }
        upsertJualDetailsWithTriggers(
            detailBaru, sebelumnya,
            jualDao, db.stockDao(), db.barangDao(), db.barangUnitDao()
        )

        // Setelah trigger stok jalan, catat stok negatif per (kode barang, lokasi) yang
        // disentuh rincian aktif push ini.
        val waktuCek = System.currentTimeMillis()
        for (d in detailBaru) {
            if (d.isDeleted != 0) continue
            // Rows with no item code are skipped because they have no stock row to check.
            val kb = d.kodeBarang?.takeIf { it.isNotBlank() } ?: continue
            // A null or blank location falls back to "TK", and the stock id is the item code
            // followed directly by that location.
            val lok = d.lokasi?.ifBlank { "TK" } ?: "TK"
            val st = db.stockDao().selectById("$kb$lok") ?: continue
            if (st.stok < 0.0) oversellTerdeteksi.add(Triple(kb, lok, st.stok))
        }
        // This is set even when no negative stock is found.
        kepalaUntukOversell.set(headBaru.noTrx)
        waktuOversell.set(waktuCek)
    }
}
