/*
 * Handles a back-office POST that records overhead costs against a production order (SPK) for the
 * tenant's store database. The body is decoded and checked step by step: email, order number,
 * tenant database, the order's existence and status, and then a positive total cost. Each failed
 * check sends a failure response and stops. On success it builds one cost entity per kept row, all
 * sharing one row version and one date, and writes them in a single write transaction before
 * answering.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis
import snr.keikopos.util.DateTimeUtils

class BoSektorOverheadPostHandler(private val registryService: RegistryService) {
    suspend operator fun invoke(context: RoutingContext) {
        val req = context.call.bodySektor { text ->
            boSektorJson.decodeFromString(BoSektorSpkAksiRequest.serializer(), text)
        }
        if (req == null) {
            context.call.response.status(HttpStatusCode.BadRequest)
            context.call.respond(BoSektorSimpanResponse(false, "Body overhead tidak valid"))
            return
        }
        val email = context.call.emailSektor(req.email)
        if (email.isBlank()) {
            respondGagal(context, "email wajib diisi")
            return
        }
        val noSpk = req.noSpk.trim()
        if (noSpk.isEmpty()) {
            respondGagal(context, "noSpk wajib diisi")
            return
        }
        val db = registryService.tenant(email) ?: run {
            respondGagal(context, "Database toko tidak ditemukan", HttpStatusCode.NotFound)
            return
        }
        val spk = db.productionOrderDao().selectByNoSpk(noSpk) ?: run {
            respondGagal(context, "SPK $noSpk tidak ditemukan", HttpStatusCode.NotFound)
            return
        }
        // Only orders that are not deleted and still in progress accept overhead, so finished or
        // cancelled orders stay unchanged.
        if (spk.isDeleted != 0 || spk.status != "IN_PROGRESS") {
            respondGagal(context, "Overhead hanya untuk SPK IN_PROGRESS")
            return
        }
        // Rows with neither a name nor a cost are skipped
        val daftar = req.overhead.filter { !(sektorBersih(it.nama).isBlank() && it.biaya == 0.0) }
        if (daftar.isEmpty()) {
            respondGagal(context, "Daftar overhead kosong")
            return
        }
        // Negative costs count as zero, so rows costing -5 and 10 give a total of 10, and a list
        // with only negative costs is rejected.
        val totalBiaya = daftar.sumOf { it.biaya.coerceAtLeast(0.0) }
        if (totalBiaya <= 0.0) {
            respondGagal(context, "Biaya overhead harus lebih dari 0")
            return
        }
        // The row version is the current clock, but at least one above the order's own. With the
        // clock at 1500 and the order at 2000, it becomes 2001.
        val rowVersion = maxOf(System.currentTimeMillis(), spk.rowVersion + 1)
        val syncedMasukHost = RegistryService.isSyncedMasukHost(email)
        val userId = sektorBersih(req.userId).ifBlank { "BO" }
        val waktu = req.tanggal ?: System.currentTimeMillis()

        // A row keeps its given id when it is not blank, otherwise it gets a new one. A nameless
        // second row is named "Overhead 2".
        val entities = daftar.mapIndexed { idx, item ->
            ProductionOverheadCostEntity(
                id = item.id?.trim()?.takeIf { it.isNotEmpty() } ?: sektorUuid(),
                noSpk = noSpk,
                namaOverhead = sektorBersih(item.nama).ifBlank { "Overhead ${idx + 1}" },
                biaya = item.biaya.coerceAtLeast(0.0),
                kodeAkunBayar = sektorBersih(item.kodeAkunBayar),
                tanggal = DateTimeUtils.millisKeStringTanggal(waktu),
                userId = userId,
                rowVersion = rowVersion,
                isDeleted = 0,
                isSynced = syncedMasukHost,
            )
        }

        // The entities and the order's other fields go into one write transaction, and the success
        // response is sent only after it returns.
        db.dalamTransaksiTulis(
            BoSektorRoutesInstallBoSektorRoutesClosure3x15x1(
                db, noSpk, rowVersion, entities, waktu, userId, spk, syncedMasukHost, totalBiaya
            )
        )

        context.call.respond(
            BoSektorSimpanResponse(
                true,
                "${entities.size} overhead dicatat untuk SPK $noSpk",
                spk.id,
                noSpk,
            )
        )
    }

    /**
     * Sets the status first, 400 unless another is given, then sends a failure body with the
     * message.
     */
    private suspend fun respondGagal(
        context: RoutingContext,
        message: String,
        http: HttpStatusCode = HttpStatusCode.BadRequest,
    ) {
        context.call.response.status(http)
        context.call.respond(BoSektorSimpanResponse(false, message))
    }
}
