/*
 * Adds or updates one bill-of-materials row in a store's own database. The handler reads the form,
 * finds the store's database from the trimmed email, and checks product, material and quantity. It
 * then merges the form with any existing row and upserts it with a new row version.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import snr.keikopos.db.entities.BillOfMaterialsEntity
import snr.keikopos.server.RegistryService

/** Tambah/ubah satu baris Bill of Materials produk jadi. */
internal class BoBomRoutesInstallBoBomRoutesClosure1x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val req = call.receive<BoBomForm>()
        val email = req.email.trim()
        // The store is looked up before the fields are checked, so an unknown email returns 404
        // even when the fields are empty.
        val db = installBoBomRoutesTenant(registryService, email) ?: return call.respond(
            HttpStatusCode.NotFound,
            BoAksiResponse(false, "Database toko tidak ditemukan"),
        )
        val produkJadi = req.produkJadi.trim()
        val kodeBahan = req.kodeBahan.trim()
        if (produkJadi.isEmpty() || kodeBahan.isEmpty()) {
            return call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Produk jadi dan bahan wajib diisi"))
        }
        if (req.qty <= 0.0) {
            return call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Qty harus lebih dari 0"))
        }
        val dao = db.billOfMaterialsDao()
        val idDiminta = req.id?.takeIf { it.isNotBlank() }
        val lama = if (idDiminta != null) dao.selectById(idDiminta) else null
        // If the requested id matches no row, it is still used as the new row's id; a random UUID
        // is used only when no id is sent.
        val id = lama?.id ?: idDiminta ?: UUID.randomUUID().toString()
        // The new version is one above the table's highest, for example 41 becomes 42, or 1 for an
        // empty table.
        val rv = (dao.getMaxRowVersion() ?: 0L) + 1L
        // Blank optional fields keep the existing row's values, while urutanProses always comes
        // from the request. Setting isDeleted to 0 brings back a deleted row.
        dao.upsert(
            BillOfMaterialsEntity(
                id = id,
                produkJadi = produkJadi,
                kodeBahan = kodeBahan,
                qty = req.qty,
                satuan = req.satuan?.takeIf { it.isNotBlank() } ?: lama?.satuan,
                urutanProses = req.urutanProses,
                namaProses = req.namaProses?.takeIf { it.isNotBlank() } ?: lama?.namaProses,
                lokasi = req.lokasi?.takeIf { it.isNotBlank() } ?: lama?.lokasi,
                varianId = req.varianId?.takeIf { it.isNotBlank() } ?: lama?.varianId,
                tipeBom = req.tipeBom?.takeIf { it.isNotBlank() } ?: lama?.tipeBom ?: "PRODUKSI",
                rowVersion = rv,
                isDeleted = 0,
                syncStatus = 1,
            ),
        )
        call.respond(BoAksiResponse(true, "BOM tersimpan"))
    }
}
