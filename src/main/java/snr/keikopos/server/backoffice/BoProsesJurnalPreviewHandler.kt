/*
 * Serves an HTTP preview of journal processing for one date period in a store's database. It
 * validates the email and period, then collects the auto journal heads already stored in the
 * range, each with debit and credit totals summed from that period's detail rows. It also counts
 * and sums, per source kind, the live transactions whose id is not yet the sourceId of any journal
 * head. The draft journal rows come from bangunJurnalPeriode using the same exclusion set, and
 * everything is returned in one BoProsesJurnalPreviewResponse. Any validation failure responds
 * early through gagal.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.StockOpnameEntity
import snr.keikopos.server.RegistryService

/**
 * Preview proses jurnal periode: SUDAH (jurnal auto di DB) vs AKAN DIPROSES
 * (sumber transaksi hidup yang belum punya jurnal), lengkap jumlah, nominal, dan
 * debet/kredit, per jenis sumber.
 */
class BoProsesJurnalPreviewHandler(
    private val registryService: RegistryService
) {
    suspend operator fun invoke(call: ApplicationCall) {
        val email = emailPbDariCall(call)
        // Parameters are trimmed and cut to their first 10 characters, so a value like
        // "yyyy-MM-ddTHH:mm" keeps only the date part. A missing parameter becomes an empty
        // string.
        val dari = call.request.queryParameters["dari"]?.trim()?.take(10).orEmpty()
        val sampai = call.request.queryParameters["sampai"]?.trim()?.take(10).orEmpty()

        if (email.isBlank()) {
            gagal(call, "email wajib diisi", HttpStatusCode.BadRequest); return
        }
        // Both dates must pass pjTanggal10, and this is checked before any database lookup. An
        // empty or malformed date gives a 400 response.
        if (pjTanggal10(dari) == null || pjTanggal10(sampai) == null) {
            gagal(call, "periode dari–sampai wajib diisi (yyyy-MM-dd)", HttpStatusCode.BadRequest); return
        }

        // If no database is found for the email, the request ends here with a 404.
        val db = tenant(registryService, email) ?: run {
            gagal(call, "Database toko tidak ditemukan", HttpStatusCode.NotFound); return
        }

        // Appending the end-of-day time makes string comparisons on date-time columns include
        // every row of the last day. The head query below still uses the bare sampai.
        val sampaiAkhir = "$sampai 23:59:59"

        // ---- SUDAH: jurnal auto yang sudah tersimpan ----
        val headAuto = db.jurnalHeadDao().selectAutoByDateRange(dari, sampai)
        // Detail rows are fetched once for the whole period and grouped by headId. A head with no
        // matching rows gets zero totals and a jumlahBaris of 0.
        val detailAktif = db.jurnalDetailDao().selectPeriode(dari, sampaiAkhir)
        val detailPerHead = detailAktif.groupBy { it.headId }

        val sudah = headAuto.map { h ->
            val rows = detailPerHead[h.id].orEmpty()
            BoProsesJurnalHeadRow(
                id = h.id, tanggal = h.tanggal, jenisTrx = h.jenisTrx,
                nominal = h.nominal, keterangan = h.keterangan, sourceId = h.sourceId,
                totalDebet = rows.sumOf { it.debet }, totalKredit = rows.sumOf { it.kredit },
                jumlahBaris = rows.size
            )
        }

        // ---- AKAN DIPROSES: transaksi hidup yang belum punya jurnal ----
        val existingSourceIds = db.jurnalHeadDao().selectAllHeadList().map { it.sourceId }.toSet()

        // Membership is checked against every journal head, whatever its date or type. A source
        // already journaled in another period is therefore left out here.
        fun belum(id: String) = id !in existingSourceIds

        fun nominalJual(h: JualHeadEntity): Double = h.total

        // A null purchase total counts as zero.
        fun nominalBeli(h: BeliHeadEntity): Double = h.total ?: 0.0

        val jualHidup = db.jualDao().selectHeadsByPeriod(dari, sampaiAkhir).filter { belum(it.id) }
        val beliHidup = db.beliDao().selectHeadsByPeriod(dari, sampaiAkhir).filter { belum(it.id) }
        // Each paged source is read as a single page of up to 100000 rows starting at offset 0.
        val biayaHidup = db.biayaOperasionalDao().selectPagedAktif("", dari, sampaiAkhir, 100000L, 0L)
            .filter { belum(it.id) }
        val kasKeluarHidup = db.kasKeluarDao().selectPaged("", dari, sampaiAkhir, 100000, 0)
            .filter { belum(it.id) }
        val kasMasukHidup = db.kasMasukDao().selectPaged("", dari, sampaiAkhir, 100000, 0)
            .filter { belum(it.id) }
        val hutangHidup = db.hutangDao().selectPaged("", dari, sampaiAkhir, false, 100000L, 0L)
            .filter { belum(it.id) }
        val piutangHidup = db.piutangDao().selectPaged("", dari, sampaiAkhir, false, 100000L, 0L)
            .filter { belum(it.id) }
        // Expedisi rows are loaded in full and filtered in memory. A row is kept only if it is not
        // deleted and its date falls between dari and sampai inclusive. A date that pjTanggal10
        // cannot read becomes "", which sorts below any valid dari and is excluded.
        val bayarExpedisiHidup = db.hutangExpedisiDao().selectAllList()
            .filter { it.isDeleted == 0 }
            .filter {
                val t = pjTanggal10(it.tanggal) ?: ""
                t >= dari && t <= sampai
            }
            .filter { belum(it.id) }
        val returJualHidup = db.returJualDao().selectHeadsByPeriod(dari, sampaiAkhir).filter { belum(it.id) }
        val returBeliHidup = db.returBeliDao().selectHeadsByPeriod(dari, sampaiAkhir).filter { belum(it.id) }
        val uangMukaHidup = db.uangMukaSupplierDao().selectAllList()
            .filter { it.isDeleted == 0 && it.tanggal >= dari && it.tanggal <= sampai }
            .filter { belum(it.id) }
        val opnameHidup = db.stockOpnameDao().selectPaged("", dari, sampaiAkhir, false, 100000L, 0L)
            .filter { belum(it.id) }

        // Nilai opname: subTotal bila tidak nol, selain itu selisih × hpp.
        val nilaiOpname: (StockOpnameEntity) -> Double = {
            (it.subTotal ?: 0.0).takeIf { v -> v != 0.0 } ?: ((it.selisih ?: 0.0) * (it.hpp ?: 0.0))
        }

        // Each kind label maps to a pair of count and total. For example, two opname rows with
        // subTotal 50000, and with subTotal 0, selisih -3 and hpp 2000, give a count of 2 and a
        // total of 50000 + (-6000) = 44000.
        val hitungan: Map<String, Pair<Int, Double>> = mapOf(
            "Penjualan" to (jualHidup.size to jualHidup.sumOf { nominalJual(it) }),
            "Pembelian" to (beliHidup.size to beliHidup.sumOf { nominalBeli(it) }),
            "Biaya Operasional" to (biayaHidup.size to biayaHidup.sumOf { it.jumlah ?: 0.0 }),
            "Kas Keluar" to (kasKeluarHidup.size to kasKeluarHidup.sumOf { it.jumlah }),
            "Kas Masuk" to (kasMasukHidup.size to kasMasukHidup.sumOf { it.jumlah }),
            "Hutang" to (hutangHidup.size to hutangHidup.sumOf { it.bayar ?: 0.0 }),
            "Hutang Expedisi" to (bayarExpedisiHidup.size to bayarExpedisiHidup.sumOf { it.jumlah }),
            "Piutang" to (piutangHidup.size to piutangHidup.sumOf { it.bayar ?: 0.0 }),
            "Retur Jual" to (returJualHidup.size to returJualHidup.sumOf { it.nominal ?: 0.0 }),
            "Retur Beli" to (returBeliHidup.size to returBeliHidup.sumOf { it.total ?: 0.0 }),
            "Uang Muka Supplier" to (uangMukaHidup.size to uangMukaHidup.sumOf { it.jumlah }),
            "Stock Opname" to (opnameHidup.size to opnameHidup.sumOf { nilaiOpname(it) })
        )

        // The rows follow the order of JENIS_PROSES_JURNAL. A code with no entry in hitungan gets
        // a count of 0 and a total of 0.0.
        val akan = JENIS_PROSES_JURNAL.map { (kode, nama) ->
            val (jml, ttl) = hitungan[kode] ?: (0 to 0.0)
            BoProsesJurnalAkanRow(kode, nama, jml, ttl)
        }

        // ---- Pratinjau jurnal periode ----
        // Bangun baris jurnal untuk sumber yang belum punya jurnal di periode ini.
        val (jurnalSiap, errorBangun, pemetaanHilang) =
            bangunJurnalPeriode(db, dari, sampai, existingSourceIds)

        // Build errors are joined with "; " into the message, which is empty when there are none.
        // totalSudah counts stored heads, while totalAkan sums the pending transaction counts
        // across all kinds.
        call.respond(
            BoProsesJurnalPreviewResponse(
                success = true,
                message = errorBangun.joinToString("; ").takeIf { it.isNotEmpty() } ?: "",
                dari = dari,
                sampai = sampai,
                sudahDijurnal = sudah,
                akanDijurnal = akan,
                totalSudah = sudah.size,
                totalAkan = akan.sumOf { it.jumlah },
                jurnal = jurnalSiap
            )
        )
    }

    /**
     * The status is set before responding, so the failure body, which carries only success and
     * message, is sent with that status.
     */
    private suspend fun gagal(call: ApplicationCall, msg: String, status: HttpStatusCode) {
        call.response.status(status)
        call.respond(BoProsesJurnalPreviewResponse(success = false, message = msg))
    }
}
