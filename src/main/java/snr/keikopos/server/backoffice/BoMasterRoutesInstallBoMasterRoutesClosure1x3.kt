/*
 * Handles a routing request that takes an item code from the path and a store email from the
 * query, looks up that store's database through RegistryService, and answers with a
 * BoBarangDapatkanResponse. Each failure (blank input, no database, no item) sends its own
 * response and returns at once, so the later DAO calls run only with a valid database and item.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Returns one item of a store's master data, including deleted prices and its stock per location.
 */
internal class BoMasterRoutesInstallBoMasterRoutesClosure1x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext): Unit = with(routingContext) {
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val kode = call.parameters["kode"]?.trim().orEmpty()
        // Both values are trimmed first, so input made only of spaces counts as missing and gets
        // 400.
        if (email.isBlank() || kode.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, mapOf("message" to "Email toko dan kode barang wajib diisi"))
            return
        }
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            call.respond(HttpStatusCode.NotFound, mapOf("message" to "Database toko tidak ditemukan"))
            return
        }
        val barang = tenantDb.barangDao().selectByKodeTermasukTerhapus(kode)
        if (barang == null) {
            call.respond(HttpStatusCode.NotFound, mapOf("message" to "Barang $kode tidak ditemukan"))
            return
        }
        val multiPrices = tenantDb.barangMultiPriceDao().selectByKodeIncludeDeleted(kode)
        val customerTypes = tenantDb.customerTypeDao().selectAllList()
        val tipeNama = customerTypes.associate { it.id to it.nama }
        // A price whose customer type id has no entry in tipeNama uses the id itself as its name,
        // so id "X" with no type row shows namaTipe "X".
        val hargaTipe = tenantDb.barangHargaCustomerDao().selectByBarang(kode).map {
            BoBarangHargaTipeItem(
                customerTypeId = it.customerTypeId,
                namaTipe = tipeNama[it.customerTypeId] ?: it.customerTypeId,
                harga = it.harga
            )
        }
        // Multi prices keep rows with any isDeleted flag, but stock rows are kept only when
        // isDeleted equals 0.
        val response = BoBarangDapatkanResponse(
            barang = barang,
            multiPrices = multiPrices.map {
                BoBarangMultiPriceItem(
                    id = it.id,
                    kode = it.kode,
                    satuan = it.satuan,
                    qty = it.qty,
                    harga = it.harga,
                    hargaGab = it.hargaGab,
                    barcode = it.barcode,
                    isDeleted = it.isDeleted
                )
            },
            hargaTipeCustomer = hargaTipe,
            stokPerLokasi = tenantDb.stockDao().selectByKode(kode).filter { it.isDeleted == 0 }.map {
                BoStokLokasiItem(lokasi = it.lokasi, stok = it.stok, awal = it.awal, hpp = it.hpp)
            }
        )
        // Sent without an explicit status, so Ktor answers 200 OK.
        call.respond(response)
    }
}
