/*
 * Serves one page of sales history for the back office. It resolves the store database from the
 * caller's email and reads filter, sort and paging query parameters. It then fetches one page of
 * head rows plus the filtered total from jualDao and maps each row to a response row with derived
 * cash and payment-label fields. A blank email or an unknown store ends the request early with a
 * failure response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.penjualan.NotaPembayaranShared
import snr.keikopos.shared.penjualan.caraBayarNotaShared

/** Riwayat penjualan — paginated head rows. */
internal class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x5(
  private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
  override suspend fun invoke(context: RoutingContext) {
    with(context) {
      val email = emailDariCall(this)
      if (email.isBlank()) {
        respondGagal(this, "email wajib diisi")
        return
      }
      // A null tenant lookup answers 404 with success false instead of the plain failure used for
      // a blank email.
      val db = installBoPenjualanRoutesTenant(registryService, email) ?: run {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(BoPenjualanAksiResponse(success = false, message = "Database toko tidak ditemukan"))
        return
      }

      val dari = call.request.queryParameters["dari"]?.takeIf { it.isNotBlank() }
      val sampai = call.request.queryParameters["sampai"]?.takeIf { it.isNotBlank() }
      val q = call.request.queryParameters["q"]?.trim().orEmpty()
      // Both boolean flags are true only for the exact text "true"; any other value or absence
      // counts as false.
      val includeVoid = call.request.queryParameters["includeVoid"] == "true"
      val sortBy = call.request.queryParameters["sortBy"] ?: "noTrx"
      val sortAsc = call.request.queryParameters["sortAsc"] == "true"
      val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 0
      val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50
      // A value of ten characters or fewer is taken as date-only and widened to the start of that
      // day, and sampai to its last second, so both end days are fully included. Longer values
      // pass through unchanged.
      val dariLengkap = dari?.let { if (it.length <= 10) "$it 00:00:00" else it }
      val sampaiLengkap = sampai?.let { if (it.length <= 10) "$it 23:59:59" else it }

      // The offset is page times pageSize, so page 2 with pageSize 50 skips 100 rows.
      val rows = db.jualDao().selectHeadPagedVoid(
        q,
        dariLengkap,
        sampaiLengkap,
        includeVoid,
        pageSize.toLong(),
        (page * pageSize).toLong(),
      )
      // This counts all matching rows, not just this page, so the client can work out how many
      // pages exist.
      val total = db.jualDao().countHeadFilteredVoid(q, dariLengkap, sampaiLengkap, includeVoid)

      var items = rows.map { h ->
        BoPenjualanRiwayatRow(
          noTrx = h.noTrx,
          tanggal = h.tanggal.orEmpty(),
          kodeCustomer = h.customer.orEmpty(),
          namaCustomer = h.namaCustomer.orEmpty(),
          total = h.total.nBo(),
          discount = h.discount.nBo(),
          bayar = h.bayar.nBo(),
          tunai = h.tunai.nBo(),
          nonTunai = h.nonTunai.nBo(),
          pointPay = h.pointPay.nBo(),
          pointGet = h.pointGet.nBo(),
          change = h.change.nBo(),
          sisa = h.sisa.nBo(),
          metodeBayar = h.metodeBayar,
          bank = h.bank,
          charge = h.charge.nBo(),
          dpp = h.dpp.nBo(),
          ppnRate = h.ppnRate.nBo(),
          ppnAmount = h.ppnAmount.nBo(),
          tipePpn = h.tipePpn,
          totalBayar = h.totalBayar.nBo(),
          noOrder = h.noOrder,
          userId = h.userId.orEmpty(),
          isDeleted = h.isDeleted,
          tunaiDiterima = NotaPembayaranShared.tunaiDiterima(h.bayar.nBo(), h.nonTunai.nBo(), h.pointPay.nBo()),
          tunaiMasukLaci = NotaPembayaranShared.tunaiMasukLaci(
            h.bayar.nBo(),
            h.nonTunai.nBo(),
            h.pointPay.nBo(),
            h.change,
          ),
          labelCaraBayar = caraBayarNotaShared(h.metodeBayar, h.bayar.nBo(), h.nonTunai.nBo(), h.pointPay.nBo()).label,
        )
      }

      // Sorting runs after paging, so it reorders only the rows already on this page. An
      // unrecognised sortBy falls back to noTrx.
      items = when (sortBy) {
        "tanggal" -> items.sortedBy { it.tanggal }
        "total" -> items.sortedBy { it.total }
        "customer" -> items.sortedBy { it.kodeCustomer }
        else -> items.sortedBy { it.noTrx }
      }
      // Without sortAsc=true the order is descending.
      if (!sortAsc) items = items.reversed()

      call.respond(
        BoPenjualanRiwayatResponse(
          total = total.toInt(),
          page = page,
          pageSize = pageSize,
          items = items,
        ),
      )
    }
  }
}
