/*
 * Handles a back-office request to delete one product record from a tenant store's database. The
 * request body is read, the store is found through RegistryService by email, the product is loaded
 * by id, and its transaction rows are counted before anything is written. Each failed check sets a
 * status, sends a failure response and returns early. Only when all checks pass is a tombstone
 * copy upserted and success returned.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Handler hapus master barang.
 *
 * Aturan:
 *  - Barang sudah dipakai di transaksi mana pun? Tolak — sarankan nonaktifkan
 *    (status = "Non Aktif") sebagai metode aman.
 *  - Belum pernah dipakai? Tandai terhapus (`removed=1`) dan naikkan rowVersion
 *    lewat upsert, tanpa menghapus row secara fisik.
 */
internal class BoMasterRoutesInstallBoMasterRoutesClosure1x6(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val req = call.receive<BoBarangHapusRequest>()
            // Trimming keeps leading or trailing spaces in the email from causing a missed store
            // lookup.
            val emailKey = req.email.trim()
            val tenantDb = registryService.getTenantDb(emailKey)
            if (tenantDb == null) {
                // The status is set before responding so the failure body goes out with 404.
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoBarangHapusResponse(false, "Database toko tidak ditemukan"))
                return
            }

            val barang = tenantDb.barangDao().selectEntityById(req.id)
            if (barang == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoBarangHapusResponse(false, "Barang tidak ditemukan"))
                return
            }

            // Usage is counted by the product code, not by the request id.
            val jumlahTx = tenantDb.barangDao().hitungTransaksiBarang(barang.kode)
            if (jumlahTx > 0) {
                call.response.status(HttpStatusCode.Conflict)
                call.respond(BoBarangHapusResponse(
                    false,
                    "Barang ${barang.kode} sudah dipakai $jumlahTx baris transaksi — " +
                        "nonaktifkan saja (status = Non Aktif)"
                ))
                return
            }

            // Soft-delete: tandai removed dan naikkan rowVersion, lalu simpan ulang.
            val sekarang = System.currentTimeMillis()
            // rowVersion must rise strictly, even if the stored value is ahead of the clock. For
            // example, clock 1000 and stored 1500 give 1501, while clock 2000 and stored 1500 give
            // 2000. isSynced is cleared on the copy.
            val tombstone = barang.copy(
                rowVersion = maxOf(sekarang, barang.rowVersion + 1),
                isDeleted = 1,
                isSynced = 0
            )
            // Upserting the copy replaces the existing row rather than deleting it, so the record
            // stays present and marked deleted.
            tenantDb.barangDao().upsert(tombstone)

            call.respond(BoBarangHapusResponse(true, "Barang ${barang.kode} dihapus"))
        }
    }
}
