/*
 * Serves back-office pharmacy report endpoints under one route prefix, each reading from the
 * tenant database that the registry service resolves. Most paths go to handler objects built with
 * the registry service. The patient report runs inline: it checks the query, finds the tenant
 * database by email, selects records for a day-bounded period, optionally narrows them to one item
 * and answers with column titles plus string rows. Small helpers give section order, section
 * titles and category labels.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import snr.keikopos.server.RegistryService

fun Route.installBoLaporanFarmasiRoutes(registryService: RegistryService) {
    route("/api/bo/laporan") {
        get("/pembelian-supplier-batch",               BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesClosure1x1(registryService))
        get("/stok-kategori",                          BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesClosure1x2(registryService))
        get("/stok-batch",                              BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesClosure1x3(registryService))
        get("/kartu-stok-batch",                        BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesClosure1x4(registryService))
        get("/segera-kadaluarsa",                       BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesClosure1x5(registryService))
        get("/kadaluarsa",                              BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesClosure1x6(registryService))
        get("/resep-periode",                           BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesClosure1x7(registryService))
        get("/penjualan-kategori-obat",                 BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesClosure1x8(registryService))
        get("/rekap-narkotika",                         BoLaporanFarmasiRoutesInstallBoLaporanFarmasiRoutesClosure1x9(registryService))

        // ── Pasien Nafza (SIPNAP) ────────────────────────────────────────────────
        get("/pasien-nafza") {
            // A missing parameter becomes an empty string, so the blank check below rejects both
            // absent and whitespace-only values.
            val email   = call.request.queryParameters["email"]?.trim().orEmpty()
            val dari    = call.request.queryParameters["dari"]?.trim().orEmpty()
            val sampai  = call.request.queryParameters["sampai"]?.trim().orEmpty()
            // barang is optional and is not part of the required check.
            val barang  = call.request.queryParameters["barang"]?.trim().orEmpty()
            if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
                // The status is set before responding so that the failure body is sent with 400.
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(gagal("email, dari, dan sampai wajib diisi"))
                return@get
            }
            // A null result means no tenant is known for this email, so the request gets 404.
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(gagal("Database toko tidak ditemukan"))
                return@get
            }
            // Start- and end-of-day times are added, so a dari equal to sampai still covers that
            // whole day.
            val rec = db.sipnapDao().selectByPeriod("$dari 00:00:00", "$sampai 23:59:59")
                .filter { barang.isBlank() || it.kodeBarang == barang }
            // Each row has ten cells in header order; nulls show "-", except a missing qty formats
            // as 0.0 and a missing satuan stays empty. tanggal keeps only its first 16 characters.
            val rows = rec.map { r ->
                listOf(
                    r.tanggal?.take(16) ?: "-",
                    r.noTrx,
                    r.namaBarang ?: "-",
                    r.noBatch ?: "-",
                    fmtRep(r.qty ?: 0.0),
                    r.satuan ?: "",
                    r.pasienNama ?: "-",
                    r.pasienNIK ?: "-",
                    r.dokterNama ?: "-",
                    r.asalResep ?: "-",
                )
            }
            call.respond(BoRepData(true, "", "LAPORAN PASIEN NAFZA (SIPNAP)", "Periode: $dari s/d $sampai",
                listOf("Tgl","No Jual","Obat","Batch","Qty","Sat","Pasien","NIK","Dokter","Asal Resep"), rows = rows))
        }
    }
}

/** Helper: peringkat urut section stok per tipe produk (BAHAN_BAKU dulu). */
internal fun peringkatTipeProduk(tipe: String): Int = when (tipe) {
    "BAHAN_BAKU" -> 0
    "BARANG_JADI" -> 1
    "PERSEDIAAN" -> 2
    else -> 3
}

/** Helper: judul section jenis, dengan nama jenis bila ada dan berbeda dari kodenya. */
internal fun judulJenisRep(kodeJenis: String, namaJenis: Map<String, String>): String {
    // For code "A", a name "Analgesik" gives "JENIS : A - Analgesik", while a blank name, the name
    // "A" or no entry gives "JENIS : A".
    val nama = namaJenis[kodeJenis]?.takeIf { it.isNotBlank() && it != kodeJenis }
    return "JENIS : " + kodeJenis + (if (nama != null) " - $nama" else "")
}

/** Label tampilan kategori obat; kategori lain memakai fallback. */
internal fun labelKategoriObat(kategori: String, fallback: String): String = when (kategori) {
    "NARKOTIKA" -> "Narkotika"
    "PSIKOTROPIKA" -> "Psikotropika"
    "OBAT_KERAS" -> "Obat Keras"
    "OBAT_TERBATAS" -> "Obat Terbatas"
    "OBAT_BEBAS" -> "Obat Bebas"
    "OBAT_HERBAL" -> "Obat Herbal"
    else -> fallback
}
