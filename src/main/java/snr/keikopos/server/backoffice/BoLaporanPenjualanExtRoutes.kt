/*
 * Registers the back-office sales report GET endpoints under /api/bo/laporan and binds each one to
 * a handler built with the registry service. It also holds the helpers used to load report data.
 * dataTerfilter loads sales heads and lines for a period, drops deleted rows and applies the
 * optional filters. loadOrders loads sales order heads with their lines grouped by order number.
 * daysBetween counts the days from an order date to a delivery date.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route

import java.time.LocalDate

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.JualOrderDetailEntity
import snr.keikopos.db.entities.JualOrderHeadEntity
import snr.keikopos.server.RegistryService

// ── Null-safe Double default ──────────────────────────────────────────────────
internal fun Double?.nRep(): Double = this ?: 0.0
/**
 * The JvmName is needed because the extension and this function both compile to a static
 * nRep(Double) in the same JVM class, and their signatures would otherwise clash.
 */
@JvmName("nRepNullable")
internal fun nRep(v: Double?): Double = v ?: 0.0

// ── Laporan Penjualan extended routes ─────────────────────────────────────────
fun Route.installBoLaporanPenjualanExtRoutes(registryService: RegistryService) {
    route("/api/bo/laporan") {
        get("/penjualan-summary", BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesClosure1x1(registryService))
        get("/penjualan-tanpa-detail", BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesClosure1x2(registryService))
        get("/penjualan-dengan-detail", BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesClosure1x3(registryService))
        get("/sales-sumaries-item", BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesClosure1x4(registryService))
        // Three sales order handlers receive the same label, so they all use one placeholder text.
        val noSalesman = "(tanpa salesman)"
        get("/so-daftar", BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesClosure1x5(registryService, noSalesman))
        get("/so-belum-terkirim", BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesClosure1x6(registryService, noSalesman))
        get("/so-salesman") { rekapSalesOrderPerSalesman(registryService, noSalesman) }
        get("/daftar-produk", BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesClosure1x8(registryService))
        get("/daftar-supplier", BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesClosure1x9(registryService))
    }
}

/**
 * Any code that is not listed passes through unchanged.
 */
internal fun labelTipeProduk(tipe: String): String = when (tipe) {
    "BAHAN_BAKU"  -> "BAHAN BAKU"
    "BARANG_JADI" -> "BARANG JADI"
    "PERSEDIAAN"  -> "PERSEDIAAN"
    else -> tipe
}

// ── Pengambil data bersama: filter header + detail ───────────────────────────
internal suspend fun dataTerfilter(
    tenantDb: KeikoDatabase, dari: String, sampai: String,
    customer: String, userId: String, barang: String, jenis: String = "", lokasi: String = ""
): Pair<List<JualHeadEntity>, List<JualDetailEntity>> {
    // The end bound is computed once, so the head query and the line query use the same window.
    val akhir = akhirHari(sampai)
    val hs = tenantDb.jualDao().selectHeadsByPeriod(awalHari(dari), akhir)
        .filter { it.isDeleted == 0 }
    val dts = tenantDb.jualDao().selectDetailsByPeriod(awalHari(dari), akhir)
        .filter { it.isDeleted == 0 }

    // A blank filter means no restriction. A null userId is compared as an empty string, so it
    // never matches a non-blank filter.
    val fHeads = hs.filter { h ->
        (customer.isBlank() || h.customer == customer) &&
        (userId.isBlank()   || (h.userId ?: "") == userId)
    }
    // The item, jenis and lokasi filters narrow only the lines. A head stays in the result even
    // when none of its lines match.
    val vNoTrx = fHeads.map { it.noTrx }.toSet()
    // Detail hanya dibatasi ke transaksi terpilih bila ada filter customer/user
    val fDet = dts.filter { d ->
        (barang.isBlank() || d.kodeBarang == barang) &&
        (jenis.isBlank()  || (d.jenis ?: "") == jenis) &&
        (lokasi.isBlank() || (d.lokasi ?: "") == lokasi) &&
        (customer.isBlank() && userId.isBlank() || d.noTrx in vNoTrx)
    }
    // && binds tighter than ||, so lines are limited to the selected transactions only when a
    // customer or user filter is set.
    return fHeads to fDet
}

// ── Pengambil data Sales Order ────────────────────────────────────────────────
internal suspend fun loadOrders(tenantDb: KeikoDatabase, dari: String, sampai: String):
        Pair<List<JualOrderHeadEntity>, Map<String, List<JualOrderDetailEntity>>> {
    val heads = tenantDb.jualOrderHeadDao().selectFiltered("", dari, akhirHari(sampai), null, 0)
    val dts = tenantDb.jualOrderDetailDao().selectDetailsByPeriod(dari, akhirHari(sampai))
    // Heads with no lines have no entry in the map.
    return heads to dts.groupBy { it.noOrder }
}

internal fun daysBetween(orderDate: String?, deliveryDate: String, today: java.time.LocalDate): Long? {
    if (orderDate == null) return null
    // The first 10 characters are taken, and a shorter value gives null.
    val o = orderDate.take(10).takeIf { it.length == 10 } ?: return null
    // A blank or short delivery date falls back to today. Dividing by epoch days then gives the
    // days the order has stayed open so far.
    val d = deliveryDate.take(10).takeIf { it.length == 10 } ?: today.toString()
    return try {
        // The result is negative when delivery comes before the order. A parse failure returns
        // null.
        java.time.LocalDate.parse(d).toEpochDay() - java.time.LocalDate.parse(o).toEpochDay()
    } catch (_: Exception) { null }
}
