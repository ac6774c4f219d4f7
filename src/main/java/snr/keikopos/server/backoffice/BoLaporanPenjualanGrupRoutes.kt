package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.server.RegistryService

fun Route.installBoLaporanPenjualanGrupRoutes(registryService: RegistryService) {
    route("/api/bo/laporan") {
        get("/penjualan-rekap-barang", BoLaporanPenjualanGrupRoutesInstallBoLaporanPenjualanGrupRoutesClosure1x1(registryService))
        get("/penjualan-rekap-customer", BoLaporanPenjualanGrupRoutesInstallBoLaporanPenjualanGrupRoutesClosure1x2(registryService))
        get("/penjualan-top-sales", BoLaporanPenjualanGrupRoutesInstallBoLaporanPenjualanGrupRoutesClosure1x3(registryService))
        get("/penjualan-sales-stok", BoLaporanPenjualanGrupRoutesInstallBoLaporanPenjualanGrupRoutesClosure1x4(registryService))
    }
}

/**
 * Failure result: the flag is false, the message is pesan, and the other two fields are empty.
 */
internal fun gagal(pesan: String) = BoRepData(false, pesan, "", "")

/**
 * A value of ten characters or fewer is taken as a bare date and widened to the last second of
 * that day, so "2024-03-31" becomes "2024-03-31 23:59:59". Anything longer passes through
 * unchanged.
 */
private fun akhirHari(tanggal: String): String =
    if (tanggal.length <= 10) "$tanggal 23:59:59" else tanggal

internal suspend fun dataTerfilter(
    tenantDb: KeikoDatabase,
    dari: String,
    sampai: String,
    customer: String,
    userId: String,
    barang: String,
    jenis: String = "",
    lokasi: String = ""
): Pair<List<JualHeadEntity>, List<JualDetailEntity>> {
    val akhir = akhirHari(sampai)
    // Both lists keep only rows whose isDeleted() is 0. Heads and details are loaded separately
    // for the same period.
    val td = tenantDb.jualDao().selectHeadsByPeriod(dari, akhir).filter { it.isDeleted() == 0 }
    val dd = tenantDb.jualDao().selectDetailsByPeriod(dari, akhir).filter { it.isDeleted() == 0 }
    val fHead = td.filter { h ->
        (customer.isBlank() || h.customer == customer) &&
        (userId.isBlank() || (h.userId ?: "") == userId)
    }
    val vNoTrx = fHead.map { it.noTrx }.toSet()
    val fDet = dd.filter { d ->
        if (barang.isNotBlank() && d.kodeBarang != barang) return@filter false
        // A null jenis or lokasi counts as empty, so it never matches a non-blank filter.
        if (jenis.isNotBlank() && (d.jenis ?: "") != jenis) return@filter false
        if (lokasi.isNotBlank() && (d.lokasi ?: "") != lokasi) return@filter false
        // Details are tied to the filtered heads only when a customer or user filter is set.
        // Otherwise every detail in the period that passes the item filters is kept.
        if (customer.isNotBlank() || userId.isNotBlank()) {
            d.noTrx in vNoTrx
        } else {
            true
        }
    }
    return fHead to fDet
}
