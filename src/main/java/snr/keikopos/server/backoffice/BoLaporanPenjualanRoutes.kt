/*
 * Builds the back-office sales report endpoints and the helpers their handlers share. The helpers
 * format amounts in Indonesian number style, split an invoice head's payment into report columns,
 * parse bank account labels, count days in a month and load a tenant's filtered invoice heads. The
 * route function mounts seven GET handlers, and each receives the same RegistryService.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route

import java.math.BigDecimal
import java.math.RoundingMode

import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.penjualan.caraBayarNotaShared
import snr.keikopos.shared.penjualan.CaraBayarNota
import snr.keikopos.shared.penjualan.NotaPembayaranShared

// Laporan Penjualan BO.

internal val NAMA_BULAN = listOf(
    "Januari",
    "Februari",
    "Maret",
    "April",
    "Mei",
    "Juni",
    "Juli",
    "Agustus",
    "September",
    "Oktober",
    "November",
    "Desember",
)

internal val CARA_BAYAR_HEADERS = listOf(
    "No. Nota",
    "Tanggal",
    "Customer",
    "Tunai",
    "QRIS/Transfer",
    "Kartu Kredit",
    "Charge MDR",
    "Point",
    "Akun",
    "Nama Akun EDC",
    "Total",
    "Sisa",
)

/** Angka ala id-ID, dibulatkan ke 2 desimal: 1.234.567,89 */
fun Double.fmtRep(): String {
    // NaN and infinite values print as "0" rather than failing.
    if (!isFinite()) return "0"
    val neg = this < 0
    // The sign is removed before grouping so that only digits are chunked, and it is added back at
    // the end.
    val abs = kotlin.math.abs(Math.round(this * 100.0) / 100.0)
    val s = BigDecimal.valueOf(abs)
        .setScale(2, RoundingMode.HALF_UP)
        .stripTrailingZeros()
        .toPlainString()
    val parts = s.split(".")
    // Thousands are grouped from the right. "1234567" reverses to "7654321", chunks into
    // 765/432/1, joins as "765.432.1" and reverses to "1.234.567".
    val intPart = parts[0].reversed().chunked(3).joinToString(".").reversed()
    // Trailing zeros are dropped, so 2.50 prints as "2,5" and whole numbers get no comma.
    val dec = parts.getOrElse(1) { "" }.trimEnd('0')
    val out = if (dec.isNotEmpty()) "$intPart,$dec" else intPart
    return if (neg) "-$out" else out
}
/**
 * The extension above and this function both compile to a static fmtRep(double) in the same file
 * class, so a separate JVM name is needed.
 */
@JvmName("fmtRepDari")
internal fun fmtRep(v: Double): String = v.fmtRep()

/**
 * Maps the shared payment category one-to-one onto the report enum. The when is exhaustive, so a
 * new shared category will not compile until it is mapped here.
 */
internal fun JualHeadEntity.kategoriCaraBayarRep(): KategoriCaraBayarRep =
    when (caraBayarNotaShared(metodeBayar, bayar, nonTunai, pointPay)) {
        CaraBayarNota.TUNAI -> KategoriCaraBayarRep.TUNAI
        CaraBayarNota.DEBET_QRIS -> KategoriCaraBayarRep.DEBET_QRIS
        CaraBayarNota.KARTU_KREDIT -> KategoriCaraBayarRep.KARTU_KREDIT
        CaraBayarNota.BG -> KategoriCaraBayarRep.BG
        CaraBayarNota.POINT -> KategoriCaraBayarRep.POINT
        CaraBayarNota.MIX -> KategoriCaraBayarRep.MIX
        CaraBayarNota.PIUTANG -> KategoriCaraBayarRep.PIUTANG
    }

internal fun JualHeadEntity.rincianBayarRep(): RincianBayarRep {
    val tunai = NotaPembayaranShared.tunaiMasukLaci(bayar, nonTunai, pointPay, change)
    val nonTunaiV = nonTunai.nRep()
    val metode = metodeBayar?.trim()?.lowercase()
    // The non-cash amount goes to the credit-card column only for "kartu_kredit". For "bg" it
    // appears in neither column, and any other method puts it in debit/QRIS. For example, " BG "
    // normalizes to "bg", which gives debetQris 0.
    val kartuKredit = if (metode == "kartu_kredit") nonTunaiV else 0.0
    val debetQris = if (kartuKredit > 0) 0.0 else if (metode == "bg") 0.0 else nonTunaiV
    val chargeMdr =
        if (metode == "kartu_kredit") charge.nRep() else 0.0
    return RincianBayarRep(tunai, debetQris, kartuKredit, chargeMdr)
}

/**
 * Splits "code - name" at the first " - ". "A01 - Kas Besar" gives ("A01", "Kas Besar"), and a
 * label without the separator becomes the code with an empty name.
 */
internal fun pisahAkunBankRep(bank: String?): Pair<String, String> {
    val raw = bank?.trim().orEmpty()
    if (raw.isEmpty()) return "" to ""
    val kode = raw.substringBefore(" - ").trim()
    val nama = raw.substringAfter(" - ", "").trim()
    return kode to nama
}

/**
 * Uses the Gregorian leap rule, so 2024 gives 29 and 1900 gives 28. Months outside 1–12 return 30.
 */
internal fun jumlahHariBulanRep(tahun: Int, bulan: Int): Int = when (bulan) {
    1, 3, 5, 7, 8, 10, 12 -> 31
    4, 6, 9, 11 -> 30
    2 -> if (tahun % 4 == 0 && (tahun % 100 != 0 || tahun % 400 == 0)) 29 else 28
    else -> 30
}

fun Route.installBoLaporanPenjualanRoutes(registryService: RegistryService) {
    route("/api/bo/laporan") {
        get("/penjualan-per-user", BoLaporanPenjualanRoutesInstallBoLaporanPenjualanRoutesClosure1x1(registryService))
        get("/penjualan-cara-bayar", BoLaporanPenjualanRoutesInstallBoLaporanPenjualanRoutesClosure1x2(registryService))
        get("/penjualan-tukar-point", BoLaporanPenjualanRoutesInstallBoLaporanPenjualanRoutesClosure1x3(registryService))
        get("/penjualan-bulanan", BoLaporanPenjualanRoutesInstallBoLaporanPenjualanRoutesClosure1x4(registryService))
        get("/penjualan-harian", BoLaporanPenjualanRoutesInstallBoLaporanPenjualanRoutesClosure1x5(registryService))
        get("/penjualan-per-customer", BoLaporanPenjualanRoutesInstallBoLaporanPenjualanRoutesClosure1x6(registryService))
        get("/penjualan-per-supplier", BoLaporanPenjualanRoutesInstallBoLaporanPenjualanRoutesClosure1x7(registryService))
    }
}

internal suspend fun RegistryService.headsTerfilter(
    email: String,
    dari: String,
    sampai: String,
    customer: String,
    user: String,
): List<JualHeadEntity>? {
    // Returns null when the tenant has no database, which is distinct from an empty result.
    val db = getTenantDb(email) ?: return null
    val s = akhirHari(sampai)
    return db.jualDao().selectHeadsByPeriod(dari, s)
        .filter { it.isDeleted == 0 && (customer.isBlank() || it.customer == customer) }
        .filter { user.isBlank() || (it.userId.orEmpty()) == user }
}

/**
 * Builds a failure result that carries only the message.
 */
internal fun gagalData(pesan: String) = BoRepData(false, pesan, "", "")
