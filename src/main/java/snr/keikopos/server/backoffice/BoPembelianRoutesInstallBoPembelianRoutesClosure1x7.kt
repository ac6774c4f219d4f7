/*
 * Answers a request for the full detail of one purchase note, scoped to the store database that
 * belongs to an email taken from the call. The handler resolves that database and loads the note
 * head by noTrx, stopping early if either is missing. It then reads the note's active detail lines
 * once and uses that one list for the subtotal convention, each line item and the note summary.
 * Finally it looks up the supplier and the received units, and sends everything as one response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.penjualan.konvensiSubTotalBeliEntityShared
import snr.keikopos.shared.penjualan.ringkasanNotaBeliEntityShared
import snr.keikopos.shared.penjualan.subTotalBrutoBeliShared

// Detail of one purchase note: head, lines, summary, supplier and the units received with it.
class BoPembelianRoutesInstallBoPembelianRoutesClosure1x7(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    /**
     * Each failure branch returns right after its reply, so the success response at the end is
     * reached only when email, database and head are all present.
     */
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val targetEmail = emailPbDariCall(call)
            if (targetEmail.isBlank()) {
                gagalPb("email wajib diisi")
                return
            }
            // When no database is found for the email, the reply is 404 with a BoAksiResponse
            // whose first value is false.
            val targetDb = tenant(registryService, targetEmail) ?: run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val noTrx = call.parameters["noTrx"].orEmpty()
            val headEntity = targetDb.beliDao().selectHeadByNoTrx(noTrx)
            if (headEntity == null) {
                gagalPb("Nota tidak ditemukan: $noTrx", HttpStatusCode.NotFound)
                return
            }
            // The same line list feeds konvensi, the mapped items and the summary, so all three
            // are computed from one set of lines.
            val detailEntities = targetDb.beliDao().selectDetailsByNoTrxAktif(noTrx)
            // The convention is derived once from all lines, passed into every line's gross
            // subtotal, and its name is sent back with the response.
            val konvensi = konvensiSubTotalBeliEntityShared(detailEntities)
            val detail = detailEntities.map { entity ->
                val konv = entity.konversi?.takeIf { value -> value > 0 } ?: 1.0
                // konv falls back to 1.0 when konversi is null or not positive, so the division
                // below never uses zero. For example, qty 24 with konversi 12 gives unitQty 2.0,
                // and hpp 1500 gives unitHpp 18000. A blank lokasi becomes "TK".
                BoPembelianDetailItem(
                    id = entity.id,
                    idx = entity.idx,
                    kodeBarang = entity.kodeBarang.orEmpty(),
                    namaBarang = entity.namaBarang.orEmpty(),
                    qty = entity.qty.nPb(),
                    hpp = entity.hpp.nPb(),
                    discount = entity.discount.nPb(),
                    subDiscount = entity.subDiscount.nPb(),
                    subTotal = subTotalBrutoBeliShared(
                        subTotal = entity.subTotal,
                        subDiscount = entity.subDiscount,
                        konvensi = konvensi,
                    ),
                    satuan = entity.satuan,
                    satuan2 = entity.satuan2,
                    konversi = konv,
                    lokasi = entity.lokasi.orEmpty().ifBlank { "TK" },
                    bkp = entity.bkp,
                    varianId = entity.varianId,
                    noBatch = entity.noBatch,
                    tglExpired = entity.tglExpired,
                    biayaPerolehan = entity.biayaPerolehan.nPb(),
                    unitQty = boPbRound2(entity.qty.nPb() / konv),
                    unitHpp = boPbRound2(entity.hpp.nPb() * konv),
                )
            }
            val ringkasan = ringkasanNotaBeliEntityShared(headEntity, detailEntities)
            // A null or blank supplier code skips the lookup, which leaves supplier null in the
            // response.
            val supplierKode = headEntity.supplier?.trim()?.takeIf(String::isNotBlank)
            // The code is tried as an id first and then as a kode. If neither lookup matches,
            // supplierRef stays null.
            val supplierRef = supplierKode?.let { kode ->
                val s = targetDb.supplierDao().selectById(kode) ?: targetDb.supplierDao().selectByKode(kode)
                s?.let { BoPembelianSupplierRef(kode = it.kode, nama = it.nama, alamat = it.alamat, telepon = it.telepon, saldo = it.saldo.nPb(), kurangBayar = it.kurangBayar.nPb()) }
            }
            // Units are matched to this note by its noTrx, and only rows with isDeleted equal to 0
            // are kept.
            val units = targetDb.barangUnitDao().selectByNoTrxBeli(noTrx).filter { it.isDeleted == 0 }.map {
                BoPembelianUnit(id = it.id, kodeBarang = it.kodeBarang, barcode = it.barcode, nama = it.nama, stok = it.stok, harga = it.harga, status = it.status, lokasi = it.lokasi, noDo = it.noDo, noTrxBeli = it.noTrxBeli)
            }
            call.respond(
                BoPembelianDetailResponse(
                    head = headEntity.toModel(),
                    details = detail,
                    konvensi = konvensi.name,
                    ringkasanTotalBruto = ringkasan.totalBruto,
                    ringkasanPotonganItem = ringkasan.potonganItem,
                    ringkasanPotonganAkhir = ringkasan.potonganAkhir,
                    ringkasanTotalNetto = ringkasan.totalNetto,
                    supplier = supplierRef,
                    units = units,
                ),
            )
        }
    }
}
