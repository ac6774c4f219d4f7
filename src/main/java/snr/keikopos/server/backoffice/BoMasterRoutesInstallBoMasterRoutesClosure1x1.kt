/*
 * Serves a paged back-office list of items for one store tenant, chosen by the email query
 * parameter. Search, status, deleted-item, sort and paging parameters are normalized first. The
 * same filters then feed one paged query and two count queries. Each returned row gets a supplier
 * name, a margin percentage and a stock figure that may come from the book stock map. A missing
 * email gets a 400 response and an unknown tenant gets a 404, each with a message map.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.bacaStokBukuSemua
import snr.keikopos.server.RegistryService

/**
 * Daftar barang BO dengan paginasi di DB.
 */
internal class BoMasterRoutesInstallBoMasterRoutesClosure1x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext): Unit = with(context) {
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        if (email.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, mapOf("message" to "Email toko wajib diisi"))
            return
        }
        val tenant = registryService.getTenantDb(email)
        if (tenant == null) {
            call.respond(HttpStatusCode.NotFound, mapOf("message" to "Database toko tidak ditemukan"))
            return
        }

        val q = call.request.queryParameters["q"]?.trim().orEmpty()
        // The search text is split on whitespace into at most four non-empty keywords, so "  kopi
        // susu " gives kopi and susu, w3 and w4 become empty strings, and any words after the
        // fourth are dropped.
        val kataKunci = q.split(Regex("\\s+")).map { it.trim() }.filter { it.isNotEmpty() }.take(4)
        val w1 = kataKunci.getOrElse(0) { "" }
        val w2 = kataKunci.getOrElse(1) { "" }
        val w3 = kataKunci.getOrElse(2) { "" }
        val w4 = kataKunci.getOrElse(3) { "" }
        val status = call.request.queryParameters["status"]?.trim()?.lowercase().orEmpty()
        // Only "aktif" or "nonaktif" are passed on, and any other value becomes an empty string.
        val statusSql = when (status) {
            "aktif", "nonaktif" -> status
            else -> ""
        }
        // Only the exact value "1" sets the flag, so "true" or "yes" give 0.
        val semua = if (call.request.queryParameters["termasukTerhapus"] == "1") 1 else 0
        val sortIn = call.request.queryParameters["sort"]?.trim()?.lowercase().orEmpty()
        // Sort keys are whitelisted, and an unknown or missing key falls back to "nama".
        val sortKey = when (sortIn) {
            "kode", "nama", "supplier", "harga", "stok", "margin", "status" -> sortIn
            else -> "nama"
        }
        // The direction flag is -1 only for "desc" in any letter case, and 1 otherwise.
        val arah = if (call.request.queryParameters["arah"]?.trim()?.lowercase() == "desc") -1 else 1
        // A missing or non-numeric page gives 1, and zero or negative values are raised to 1.
        val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        // The default is 50, clamped to 10..200, so 5 becomes 10 and 500 becomes 200.
        val pageSize = (call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50).coerceIn(10, 200)
        // The offset is computed as a Long, so page 3 with size 50 gives 100.
        val offset = ((page - 1).toLong() * pageSize.toLong())

        val dao = tenant.barangDao()
        val rows = dao.selectBarangBoPaged(
            w1 = w1,
            w2 = w2,
            w3 = w3,
            w4 = w4,
            statusSql = statusSql,
            semua = semua,
            sortKey = sortKey,
            arah = arah,
            limit = pageSize.toLong(),
            offset = offset,
        )
        // Both counts use the same filters without sort or paging, so they cover every matching
        // row, not just this page.
        val total = dao.hitungBarangBo(w1 = w1, w2 = w2, w3 = w3, w4 = w4, statusSql = statusSql, semua = semua)
        val habis = dao.hitungBarangBoHabis(w1 = w1, w2 = w2, w3 = w3, w4 = w4, statusSql = statusSql, semua = semua)

        val suppliers = tenant.supplierDao().selectAllList().associateBy { it.kode }
        val stokBuku = bacaStokBukuSemua(tenant)
        // Only codes on the current page are checked for variants. Deleted variants and null codes
        // are ignored.
        val kodeBarangDenganVarian = if (rows.isEmpty()) emptySet() else {
            val varianDao = tenant.barangVarianDao()
            varianDao.selectByKodeList(rows.map { it.kode })
                .filter { it.isDeleted == 0 }
                .mapNotNull { it.kodeBarang }
                .toSet()
        }

        val items = rows.map { b ->
            val namaSupplier = b.supplier?.let { suppliers[it]?.nama } ?: b.supplier
            // Margin is a percentage of price: harga 10000 and hpp 7500 give 25.0. A null hpp
            // counts as 0 and gives 100. A null or non-positive price gives 0.0, which avoids
            // dividing by zero.
            val margin = if ((b.harga ?: 0.0) > 0.0) {
                ((b.harga ?: 0.0) - (b.hpp ?: 0.0)) / (b.harga ?: 1.0) * 100.0
            } else {
                0.0
            }
            // Book stock replaces stokTotal only when the map exists, the item has no live variant
            // and it has exactly one location. A code missing from the map falls back to
            // stokTotal.
            val stokDotNet = if (stokBuku != null && b.kode !in kodeBarangDenganVarian && b.jumlahLokasi == 1) {
                stokBuku[b.kode] ?: b.stokTotal
            } else {
                b.stokTotal
            }
            BoBarangBaris(
                id = b.id,
                kode = b.kode,
                nama = b.nama,
                jenis = b.jenis,
                satuan = b.satuan,
                hpp = b.hpp,
                harga = b.harga,
                disc = b.disc,
                status = b.status,
                stocked = b.stocked,
                bkp = b.bkp,
                pointEnabled = b.pointEnabled,
                tipeProduk = b.tipeProduk,
                lastHpp = b.lastHpp,
                isDeleted = b.isDeleted,
                rowVersion = b.rowVersion,
                supplier = b.supplier,
                namaSupplier = namaSupplier,
                margin = margin,
                stokTotal = stokDotNet,
                jumlahLokasi = b.jumlahLokasi,
            )
        }

        // The response echoes the normalized page and pageSize, not the raw parameters.
        call.respond(BoBarangListResponse(total = total, totalHabis = habis, page = page, pageSize = pageSize, items = items))
    }
}
