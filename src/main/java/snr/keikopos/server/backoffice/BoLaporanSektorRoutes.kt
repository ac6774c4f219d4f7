package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.SettingTokoEntity
import snr.keikopos.server.RegistryService

// ═══════════════════════════════════════════════════════════════════
// BO LAPORAN — 13 JENIS LAPORAN PER SEKTOR
// ═══════════════════════════════════════════════════════════════════
//   Resto:  penjualan-meja, penjualan-tipe-order, penjualan-pelayan,
//           menu-terlaris, penggunaan-stok
//   Servis: servis-perangkat, spare-part-terpakai, produktivitas-teknisi,
//           servis-status
//   HR:     daftar-gaji, bukti-potong-pph21
//   Tax:    ppn-keluaran, ppn-masukan
// ═══════════════════════════════════════════════════════════════════

/**
 * Pasang semua endpoint `/api/bo/laporan/...` ke sub-route `/api/bo/laporan`.
 */
fun Route.installBoLaporanSektorRoutes(registryService: RegistryService) {
    route("/api/bo/laporan") {

        // Index 0 is January, so a month number m maps to index m - 1.
        val namaBulanIndonesia = listOf(
            "Januari", "Februari", "Maret", "April", "Mei", "Juni",
            "Juli", "Agustus", "September", "Oktober", "November", "Desember"
        )


        // ════════════════════════════════════════════════════════════
        // RESTO
        // ════════════════════════════════════════════════════════════
        get("/penjualan-meja", BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x1(registryService))
        get("/penjualan-tipe-order", BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x2(registryService))
        get("/penjualan-pelayan", BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x3(registryService))
        get("/menu-terlaris", BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x4(registryService))
        get("/penggunaan-stok", BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x5(registryService))

        // ════════════════════════════════════════════════════════════
        // SERVIS
        // ════════════════════════════════════════════════════════════
        get("/servis-perangkat", BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x6(registryService))
        get("/spare-part-terpakai", BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x7(registryService))
        get("/produktivitas-teknisi", BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x8(registryService))
        get("/servis-status", BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x9(registryService))

        // ════════════════════════════════════════════════════════════
        // HR
        // ════════════════════════════════════════════════════════════
        get("/daftar-gaji", BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x10(registryService))
        get(
            "/bukti-potong-pph21",
            BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x11(registryService, namaBulanIndonesia)
        )

        // ════════════════════════════════════════════════════════════
        // TAX
        // ════════════════════════════════════════════════════════════
        get("/ppn-keluaran", BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x12(registryService))
        get("/ppn-masukan", BoLaporanSektorRoutesInstallBoLaporanSektorRoutesClosure1x13(registryService))

    }
}

/**
 * Baca rate persen dari setting dengan `kode` tertentu. Fallback ke
 * `default` kalau belum di-set atau nilai non-numerik.
 */
private fun List<SettingTokoEntity>.rateFromSetting(kode: String, default: Double): Double {
    // If several settings share a code, the first in list order wins.
    val raw = this.firstOrNull { it.kode == kode }?.nilai
    // Unparseable text such as "10%" or "" falls back to the default instead of failing the
    // report.
    return raw?.toDoubleOrNull() ?: default
}

/**
 * Rate pajak daerah & service resto (persen) dari setting `resto.*`.
 * Default: pajak daerah 10%, service 5%.
 */
suspend fun restoRate(db: KeikoDatabase): Pair<Double, Double> {
    val s = db.settingTokoDao().selectByKodePrefix("resto.")
    val pajak = s.rateFromSetting("resto.pajakDaerahPersen", 10.0)
    val service = s.rateFromSetting("resto.servicePersen", 5.0)
    return pajak to service
}

/**
 * Parse angka berformat ribuan ("1.234.567" / "1,234,567") ke Long.
 * Gagal parse → 0.
 */
internal fun angkaFmt(s: String): Long =
    s.replace(".", "").replace(",", "").toLongOrNull() ?: 0L

/**
 * Parse tanggal ISO ke label bulan. Accept "YYYY-MM-DD" atau "YYYY-MM"
 * (yang diambil substring awal). Output "Mei 2026".
 */
internal fun labelPeriodeGaji(namaBulanIndonesia: List<String>, tanggal: String?): String? {
    // Only the first 7 characters are kept, so "2026-05-17" becomes "2026-05" and gives "Mei
    // 2026".
    val yyyymm = tanggal?.trim()?.takeIf { it.isNotEmpty() }?.take(7)
    val parts = yyyymm?.split("-")
    // If the value has no single dash (say "2026" or "20260515"), the trimmed prefix comes back
    // unchanged; a blank input returns the original string, and null returns "".
    if (parts == null || parts.size != 2) return yyyymm ?: tanggal ?: ""
    // A non-numeric month such as "2026-xx" returns the raw "2026-xx" instead of a label.
    val bulan = parts[1].toIntOrNull() ?: return yyyymm
    // Assumes the month is 1..12; "2026-00" or "2026-13" would throw an index error here, not fall
    // back.
    return "${namaBulanIndonesia[bulan - 1]} ${parts[0]}"
}

/**
 * Filter date-range di layer Kotlin.
 * Compare ISO `YYYY-MM-DD` lexicographic. Null tglMasuk skip filter (entri
 * tetap masuk).
 */
internal fun dalamPeriodeServis(tglMasuk: String?, dari: String, sampai: String): Boolean {
    // Only the date part counts, so "2026-05-17 14:30" is compared as "2026-05-17" and a time
    // never pushes a row outside the last day.
    val tgl = tglMasuk?.take(10) ?: return true  // null → defensive include
    // A blank bound is open, and with both blank every row passes; the string comparison is only
    // correct for zero-padded ISO dates.
    if (dari.isNotBlank() && tgl < dari) return false
    if (sampai.isNotBlank() && tgl > sampai) return false
    return true
}
