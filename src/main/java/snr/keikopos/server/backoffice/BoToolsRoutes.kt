/*
 * Registers the back-office tools endpoints under /api/bo/tools: store settings, database info,
 * backup, vacuum and reindex, data repairs, danger-zone resets, period closing, audits and sync
 * status. Each endpoint is handed to a separate handler object built from the same
 * RegistryService, so every handler gets its data through that one service. Many paths are
 * registered twice, once for GET and once for POST, and Ktor tells them apart by HTTP method
 * alone. The top-level values and helpers are internal, so other code in the same module can share
 * the setting codes, the secret-setting set, the counted tables and the date helpers.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.time.LocalDate
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService

/**
 * BoToolsRoutes.kt — Halaman BACK OFFICE → TOOLS: setting toko, info/backup/vacuum
 * database, perbaikan data, zona bahaya, tutup-buku, audit, dan status sinkronisasi.
 */

// Kode setting toko yang dapat dibaca/disimpan lewat panel BO.
// Setting kunci akses server (ppob.serverKodeAkses) sengaja TIDAK ada.
internal val KODE_SETTING_WEB = listOf(
    "hpp.metode", "resto.pajakDaerahPersen", "resto.servicePersen", "resto.ppnPersen",
    "point.konversi", "nomor.prefixCustomer", "nomor.prefixSupplier", "tampilan.stokPencarian",
    "ppob.serverAlamat", "ppob.serverKodeAgen", "ppob.serverEmail", "ppob.serverKodeAkses",
    "ppob.upsellPulsa", "ppob.upsellPostpaid", "ppob.upsellPln",
    "ppob.upsellEtoll", "ppob.upsellData", "ppob.upsellGame",
    "ppob.upsellVoucher", "ppob.upsellPgn", "ppob.upsellEmeterai",
    "ppob.upsellOther", "ppob.saringKategori", "ppob.saringZona"
)

// Setting yang nilainya rahasia (kunci akses API server); tidak dipull ke back office.
internal val KODE_SETTING_RAHASIA = setOf("ppob.serverKodeAkses", "ppob.serverTokenKlaim", "ppob.iakApiKey")

// Tabel bisnis yang dihitung baris-nya di halaman info database.
internal val TABEL_DIHITUNG = listOf(
    "Barang", "BarangUnit", "Stock", "Customer", "Supplier",
    "JualHead", "JualDetail", "BeliHead", "BeliDetail",
    "JurnalHead", "JurnalDetail", "SettingToko"
)

// Tanggal dari klien (format yyyy-MM-dd); selain itu pakai tanggal bawaan.
internal fun tanggalKirim(nilai: String?, bawaan: LocalDate): String =
    nilai?.trim()?.takeIf { Regex("\\d{4}-\\d{2}-\\d{2}").matches(it) } ?: bawaan.toString()

// (bulan, tahun) berikutnya; Desember berlanjut ke Januari tahun berikutnya.
internal fun bulanBerikutnya(bulan: Int, tahun: Int): Pair<Int, Int> =
    if (bulan >= 12) 1 to tahun + 1 else bulan + 1 to tahun

/**
 * Must be called inside a Ktor routing block. Each handler is constructed once, at install time,
 * and the same registryService instance is passed to all of them.
 */
fun Route.installBoToolsRoutes(registryService: RegistryService) {
    suspend fun tenant(email: String): KeikoDatabase? = registryService.getTenantDb(email.trim())

    // Every path below is relative to this prefix, so "/db/vacuum" is served at
    // /api/bo/tools/db/vacuum.
    route("/api/bo/tools") {
        get("/setting", BoToolsRoutesInstallBoToolsRoutesClosure1x1(registryService))
        // Saving settings uses POST on a separate "/save" path rather than POST on "/setting".
        post("/setting/save", BoToolsRoutesInstallBoToolsRoutesClosure1x2(registryService))
        // Company data has only a save endpoint here and no GET of its own.
        post("/perusahaan/save", BoToolsRoutesInstallBoToolsRoutesClosure1x3(registryService))
        get("/database/info", BoToolsRoutesInstallBoToolsRoutesClosure1x4(registryService))
        get("/database/backup", BoToolsRoutesInstallBoToolsRoutesClosure1x5(registryService))
        // Vacuum and reindex are POST-only, so a plain GET to these paths matches no handler in
        // this block.
        post("/db/vacuum", BoToolsRoutesInstallBoToolsRoutesClosure1x6(registryService))
        post("/db/reindex", BoToolsRoutesInstallBoToolsRoutesClosure1x7(registryService))

        get("/db/tombstone", BoToolsRoutesInstallBoToolsRoutesClosure1x8(registryService))
        // Unlike the other entries, this one is an inline lambda that runs handleTombstoneCleanup
        // on the current call. The GET on the same path is served by its own handler object.
        post("/db/tombstone") { handleTombstoneCleanup(registryService) }
        get("/point/hitung-ulang", BoToolsRoutesInstallBoToolsRoutesClosure1x10(registryService))
        // GET and POST share this path and differ only by method.
        post("/point/hitung-ulang", BoToolsRoutesInstallBoToolsRoutesClosure1x11(registryService))
        get("/minus/pratinjau", BoToolsRoutesInstallBoToolsRoutesClosure1x12(registryService))
        // The preview and the fix use different path names, "pratinjau" and "perbaiki", instead of
        // one path with two methods.
        post("/minus/perbaiki", BoToolsRoutesInstallBoToolsRoutesClosure1x13(registryService))
        get("/bahaya/stok", BoToolsRoutesInstallBoToolsRoutesClosure1x14(registryService))
        // Each danger-zone entry from here through the payment-method one pairs a GET with a POST
        // on the same path.
        post("/bahaya/stok", BoToolsRoutesInstallBoToolsRoutesClosure1x15(registryService))
        get("/bahaya/opname", BoToolsRoutesInstallBoToolsRoutesClosure1x16(registryService))
        post("/bahaya/opname", BoToolsRoutesInstallBoToolsRoutesClosure1x17(registryService))
        get("/bahaya/point-dorman", BoToolsRoutesInstallBoToolsRoutesClosure1x18(registryService))
        post("/bahaya/point-dorman", BoToolsRoutesInstallBoToolsRoutesClosure1x19(registryService))
        get("/bahaya/metode-bayar", BoToolsRoutesInstallBoToolsRoutesClosure1x20(registryService))
        post("/bahaya/metode-bayar", BoToolsRoutesInstallBoToolsRoutesClosure1x21(registryService))
        // The two reset entries are POST-only and have no GET counterpart in this block.
        post("/bahaya/reset-point", BoToolsRoutesInstallBoToolsRoutesClosure1x22(registryService))
        post("/bahaya/reset-transaksi", BoToolsRoutesInstallBoToolsRoutesClosure1x23(registryService))
        get("/saldo/nota", BoToolsRoutesInstallBoToolsRoutesClosure1x24(registryService))
        // The correction is posted to a sub-path of the GET "/saldo/nota" listing rather than to
        // the same path.
        post("/saldo/nota/koreksi", BoToolsRoutesInstallBoToolsRoutesClosure1x25(registryService))
        get("/stok/selisih", BoToolsRoutesInstallBoToolsRoutesClosure1x26(registryService))
        // The stock fix is posted to "perbaiki", while its listing is read from "selisih".
        post("/stok/perbaiki", BoToolsRoutesInstallBoToolsRoutesClosure1x27(registryService))
        get("/tutupbuku/status", BoToolsRoutesInstallBoToolsRoutesClosure1x28(registryService))
        // Close and reopen are separate POST paths next to the GET "/tutupbuku/status".
        post("/tutupbuku/close", BoToolsRoutesInstallBoToolsRoutesClosure1x29(registryService))
        post("/tutupbuku/reopen", BoToolsRoutesInstallBoToolsRoutesClosure1x30(registryService))
        get("/tutupbuku/penutup", BoToolsRoutesInstallBoToolsRoutesClosure1x31(registryService))
        // "penutup" is registered for both GET and POST.
        post("/tutupbuku/penutup", BoToolsRoutesInstallBoToolsRoutesClosure1x32(registryService))
        get("/audit/jurnal", BoToolsRoutesInstallBoToolsRoutesClosure1x33(registryService))
        get("/audit/saldo", BoToolsRoutesInstallBoToolsRoutesClosure1x34(registryService))
        get("/sync/status", BoToolsRoutesInstallBoToolsRoutesClosure1x35(registryService))
    }
}
