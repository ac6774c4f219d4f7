/*
 * Saves a product variant posted from the back office into the store database found through the
 * request's email, either creating it or overwriting an existing row. The request passes through a
 * tenant lookup, a barcode ownership check and an id lookup before a single upsert, and each
 * failure ends the call early with its own status. Optional text fields are trimmed and stored as
 * null when empty.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.server.RegistryService

/**
 * Handler POST: tambah (id null/blank) atau edit varian barang.
 *
 * Urutan operasi: resolve tenant dari email → validasi barcode dulu, baru baca baris lama.
 */
internal class BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure1x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoVarianForm>()
            // A null result from tenant means no store database exists for that email, so the call
            // answers 404 and stops.
            val db = tenant(registryService, req.email.trim()) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            // A whitespace-only barcode becomes null, which skips the uniqueness check and stores
            // no barcode.
            val barcodeFix = req.barcode?.trim()?.takeIf { it.isNotEmpty() }
            // Barcode tidak boleh dipakai varian lain — dicek dulu agar gagal rapi dengan 409.
            if (barcodeFix != null) {
                val dao = db.barangVarianDao()
                val pegang = dao.selectByBarcode(barcodeFix)
                // A null request id compares as "", so any existing holder of the barcode blocks a
                // new variant, while editing the holder itself under its own id passes.
                if (pegang != null && pegang.id != (req.id ?: "")) {
                    call.response.status(HttpStatusCode.Conflict)
                    call.respond(BoAksiResponse(false, "Barcode $barcodeFix sudah dipakai varian lain"))
                    return
                }
            }
            // A blank id, or one that matches no row, leaves existing null, so a fresh random id
            // is generated below.
            val existing = req.id?.takeIf { it.isNotBlank() }?.let { db.barangVarianDao().selectById(it) }
            val now = System.currentTimeMillis()
            // The rowVersion passed here never moves backwards: an old version of 1000 with a
            // clock reading of 900 gives 1001.
            db.barangVarianDao().upsert(
                BarangVarianEntity(
                    id = existing?.id ?: UUID.randomUUID().toString(),
                    kodeBarang = req.kode.trim(),
                    barcode = barcodeFix,
                    atribut1 = req.atribut1?.trim()?.takeIf { it.isNotEmpty() },
                    nilai1 = req.nilai1?.trim()?.takeIf { it.isNotEmpty() },
                    atribut2 = req.atribut2?.trim()?.takeIf { it.isNotEmpty() },
                    nilai2 = req.nilai2?.trim()?.takeIf { it.isNotEmpty() },
                    atribut3 = req.atribut3?.trim()?.takeIf { it.isNotEmpty() },
                    nilai3 = req.nilai3?.trim()?.takeIf { it.isNotEmpty() },
                    stok = req.stok, hpp = req.hpp, harga = req.harga,
                    rowVersion = maxOf(now, (existing?.rowVersion ?: 0L) + 1L),
                    0, 1
                )
            )
            // This success reply is sent only after the upsert returns.
            call.respond(BoAksiResponse(true, "Varian tersimpan"))
        }
    }
}
