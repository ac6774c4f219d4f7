/*
 * Builds the back-office detail view of one sale for the store found from the caller's email. The
 * request passes through three early exits: a blank email, no store database, and no header for
 * the transaction number. After those, the handler reads the header's line items, recorded
 * receivable payments, customer reference and any matching void record from that store's database.
 * It merges them into a single detail response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel
import snr.keikopos.server.RegistryService

/**
 * Implements a suspending function over RoutingContext, so an instance can be used directly as a
 * route handler; the registry is its only state.
 */
internal class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x6(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailDariCall()
            // A blank email ends the request before any database lookup.
            if (email.isBlank()) return respondGagal("email wajib diisi")

            // A null result means no store database exists for this email, so the handler sets 404
            // explicitly and returns a failure body.
            val db = installBoPenjualanRoutesTenant(registryService, email)
                ?: run {
                    call.response.status(HttpStatusCode.NotFound)
                    return call.respond(
                        BoPenjualanAksiResponse(
                            success = false,
                            message = "Database toko tidak ditemukan",
                        ),
                    )
                }

            // A missing noTrx parameter becomes an empty string, which reaches the header lookup
            // and, if that finds nothing, ends in a 404.
            val noTrx = call.parameters["noTrx"] ?: ""
            val head = db.jualDao().selectHeadByNoTrx(noTrx)
                ?: return respondGagal(
                    "Nota tidak ditemukan: $noTrx",
                    HttpStatusCode.NotFound,
                )

            // Nota terhapus: detail tombstone tetap ikut.
            val details = if (head.isDeleted == 1) {
                // The tombstone-inclusive query is chosen only when isDeleted equals 1, so a
                // deleted sale still shows its lines.
                db.jualDao().selectDetailsByNoTrxTermasukTombstone(noTrx)
            } else {
                db.jualDao().selectDetailsByNoTrx(noTrx)
            }
            // The per-invoice payment sum is passed to the response unchanged.
            val pelunasanTercatat = db.piutangDao().sumBayarPerFaktur(noTrx)
            val customer = pelangganRef(
                head.customer?.let { db.customerDao().selectByKode(it) },
            )
            // Identitas void dicari via jendela hari transaksi.
            val voidInfo = head.tanggal?.let {
                    tgl ->
                val hari = tgl.take(10)
                db.jualVoidDao().selectByPeriod(hari, hari)
                    .firstOrNull { it.noTrx == noTrx }
                    ?.let {
                        BoPenjualanVoidInfo(
                            id = it.id,
                            voidType = it.voidType,
                            voidReason = it.voidReason,
                            userIdVoid = it.userIdVoid,
                            voidAt = it.voidAt,
                        )
                    }
            }

            call.respond(
                BoPenjualanDetailResponse(
                    head = head.toModel(),
                    details = details.map { d ->
                        // Konversi kosong atau tidak positif dianggap 1.
                        val konv = (d.konversi ?: 1.0).let { k ->
                            if (k > 0.0) k else 1.0
                        }
                        // unitQty divides qty by konv and unitHarga multiplies harga by konv
                        // before boRound2; for example, qty 12 and konv 6 give 2.0, and harga 1000
                        // gives 6000.0.
                        BoPenjualanDetailItem(
                            id = d.id,
                            idx = d.idx,
                            kodeBarang = d.kodeBarang ?: "",
                            namaBarang = d.namaBarang ?: "",
                            qty = d.qty.nBo(),
                            harga = d.harga.nBo(),
                            discount = d.discount.nBo(),
                            subDiscount = d.subDiscount.nBo(),
                            subTotal = d.subTotal.nBo(),
                            hpp = d.hpp.nBo(),
                            subHpp = d.subHpp.nBo(),
                            satuan = d.satuan,
                            satuan2 = d.satuan2,
                            konversi = konv,
                            lokasi = d.lokasi?.takeIf {
                                    // A null or blank location falls back to "TK".
                                    it.isNotBlank()
                                } ?: "TK",
                            bkp = d.bkp,
                            pointEnabled = d.pointEnabled,
                            varianId = d.varianId,
                            unitId = d.unitId,
                            noBatch = d.noBatch,
                            tglExpired = d.tglExpired,
                            unitQty = (d.qty.nBo() / konv).boRound2(),
                            unitHarga = (d.harga.nBo() * konv).boRound2(),
                        )
                    },
                    pelunasanTercatat = pelunasanTercatat,
                    customer = customer,
                    voidInfo = voidInfo,
                ),
            )
        }
    }
}
