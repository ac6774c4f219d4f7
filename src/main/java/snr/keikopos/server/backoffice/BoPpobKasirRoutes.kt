/*
 * Reloads the local PPOB prepaid and postpaid catalogues from a ServerPulsaPpobProvider and mounts
 * the back-office PPOB routes under /api/bo/ppob. Each reload snapshots the old catalogue codes,
 * wipes the table, and inserts the provider's products. It then passes the old and new code lists
 * to remapHargaPpobKeKodeBaru so stored price keys follow changed codes. Prepaid reloads also
 * reapply special prices afterwards. A failed remap is printed and counted as zero moved keys
 * instead of aborting the reload.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.MoPulPriceListDao
import snr.keikopos.db.dao.SettingTokoDao
import snr.keikopos.db.entities.MoPulPriceListEntity
import snr.keikopos.db.entities.MopulPricelistPostpaidEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.network.IAKResponse
import snr.keikopos.shared.ppob.KodeKatalogPpob
import snr.keikopos.shared.ppob.KredensialPpob
import snr.keikopos.shared.ppob.KredensialServerPulsa
import snr.keikopos.shared.ppob.ServerPulsaPpobProvider
import snr.keikopos.shared.ppob.hitungHargaJualPpob
import snr.keikopos.shared.ppob.remapHargaPpobKeKodeBaru
import snr.keikopos.shared.ppob.terapkanHargaKhususKeKatalog

internal suspend fun muatPrabayarDariPenyedia(
    provider: ServerPulsaPpobProvider,
    db: KeikoDatabase,
    settingDao: SettingTokoDao,
    upsells: Map<String, Double>,
    upsellLainnyaPersen: Double,
): HasilMuatPricelist {
    val katalogDao = db.moPulPriceListDao()
    val products = provider.getPriceList()
    // An empty provider list returns before deleteAll, so the existing catalogue is kept rather
    // than wiped.
    if (products.isEmpty()) {
        return HasilMuatPricelist(0, 0)
    }
    // This snapshot must be taken before deleteAll because it is the old side of the price-key
    // remap.
    val katalogLama = katalogDao.selectAllList().map {
        KodeKatalogPpob(it.kode, it.nama, it.tipe, it.operator)
    }
    katalogDao.deleteAll()
    // Product types that are never stored in the local catalogue.
    val excludedTypes = setOf("esiminternational", "malaysia", "singapore", "thailand", "philipines")
    // Types are lowercased and trimmed before the check, so " Malaysia " is excluded too, while
    // products with a null type are kept.
    val filteredProducts = products.filter { p ->
        val type = p.pulsa_type?.lowercase(Locale.ROOT)?.trim()
        !(type != null && excludedTypes.contains(type))
    }
    filteredProducts.forEach { p ->
        val code = p.pulsa_code ?: return@forEach
        val typeVal = p.pulsa_type?.lowercase(Locale.ROOT)?.trim()
        // A missing cost price becomes 0.0 and is used both as the stored pulsaPrice and as the
        // base for the selling price.
        val pulsaPrice = p.pulsa_price ?: 0.0
        val hargaJual = hitungHargaJualPpob(pulsaPrice, typeVal, upsells, upsellLainnyaPersen)
        // The provider code fills both of the first two constructor arguments, and every row
        // starts with status 0.
        katalogDao.upsert(
            MoPulPriceListEntity(
                code,
                code,
                p.pulsa_op,
                // Blank names and descriptions are stored as null.
                p.pulsa_nama?.takeIf { it.isNotBlank() },
                p.pulsa_nominal,
                p.pulsa_deskripsi?.takeIf { it.isNotBlank() },
                hargaJual,
                typeVal,
                p.masaaktif,
                pulsaPrice = pulsaPrice,
                status = 0L,
            ),
        )
    }
    val kunciDipindah = remapDanTerapkanMarginPrabayar(katalogDao, settingDao, katalogLama, upsells, upsellLainnyaPersen)
    // For example, 120 products with 10 of an excluded type and 2 without a code give a first
    // value of 110, while 108 rows are stored.
    return HasilMuatPricelist(filteredProducts.size, kunciDipindah)
}

internal suspend fun muatPascabayarDariPenyedia(
    provider: ServerPulsaPpobProvider,
    db: KeikoDatabase,
    settingDao: SettingTokoDao,
): HasilMuatPricelist {
    val dao = db.mopulPricelistPostpaidDao()
    val products = provider.getPostpaidPriceList()
    if (products.isEmpty()) {
        return HasilMuatPricelist(0, 0)
    }
    // Postpaid rows carry no operator, so null is used on both the old and new sides of the remap.
    val katalogLama = dao.selectAllList().map {
        KodeKatalogPpob(it.code, it.nama, it.type, null)
    }
    dao.deleteAll()
    // Unlike the prepaid path, no type filter is applied and no selling price is computed here.
    products.forEach { p ->
        val code = p.code ?: return@forEach
        dao.upsert(
            MopulPricelistPostpaidEntity(code, code, p.name, p.type?.lowercase(Locale.ROOT)?.trim(), 0L),
        )
    }
    // The new code list is read back from the table after the inserts rather than built from the
    // provider response.
    val katalogBaru = dao.selectAllList().map {
        KodeKatalogPpob(it.code, it.nama, it.type, null)
    }
    val hasil = try {
        remapHargaPpobKeKodeBaru(settingDao, katalogLama, katalogBaru, "bo-pricelist")
    } catch (e: Exception) {
        println("[BoPpobReload] gagal memindahkan kunci harga pascabayar: ${e.message}")
        null
    }
    // The first count is every provider product, including those skipped for a missing code.
    return HasilMuatPricelist(products.size, hasil?.dipindah?.size ?: 0)
}

private suspend fun remapDanTerapkanMarginPrabayar(
    katalogDao: MoPulPriceListDao,
    settingDao: SettingTokoDao,
    katalogLama: List<KodeKatalogPpob>,
    upsells: Map<String, Double>,
    upsellLainnyaPersen: Double,
): Int {
    val katalogBaru = katalogDao.selectAllList().map {
        KodeKatalogPpob(it.kode, it.nama, it.tipe, it.operator)
    }
    val hasil = try {
        remapHargaPpobKeKodeBaru(settingDao, katalogLama, katalogBaru, "bo-pricelist")
    } catch (e: Exception) {
        println("[BoPpobReload] gagal memindahkan kunci harga PPOB: ${e.message}")
        null
    }
    // Special prices are applied after the remap has run, and also when it threw.
    terapkanHargaKhususKeKatalog(katalogDao, settingDao, upsells, upsellLainnyaPersen)
    return hasil?.dipindah?.size ?: 0
}

/**
 * Uses the JVM's default time zone, zero-padded, in 24-hour form, to the second.
 */
internal fun boPpobSekarang(): String =
    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

/**
 * Only rc "00" and "39" have their own labels, and null or any other code is reported as failed.
 */
internal fun statusPenyedia(response: IAKResponse): String = when (response.rc) {
    "00" -> "Sukses"
    "39" -> "Pending"
    null -> "Gagal"
    else -> "Gagal"
}

fun Route.installBoPpobKasirRoutes(registryService: RegistryService) {
    // Each handler is a separate closure object, and all but the deposit payment-method handler
    // receive the RegistryService.
    route("/api/bo/ppob") {
        get("/status", BoPpobKasirRoutesInstallBoPpobKasirRoutesClosure1x1(registryService))
        get("/saldo", BoPpobKasirRoutesInstallBoPpobKasirRoutesClosure1x2(registryService))
        post("/pricelist/reload", BoPpobKasirRoutesInstallBoPpobKasirRoutesClosure1x3(registryService))
        get("/katalog", BoPpobKasirRoutesInstallBoPpobKasirRoutesClosure1x4(registryService))
        post("/transaksi", BoPpobKasirRoutesInstallBoPpobKasirRoutesClosure1x5(registryService))
        get("/riwayat/prabayar", BoPpobKasirRoutesInstallBoPpobKasirRoutesClosure1x6(registryService))
        post("/check-status", BoPpobKasirRoutesInstallBoPpobKasirRoutesClosure1x7(registryService))
        get("/deposit/cara-bayar", BoPpobKasirRoutesInstallBoPpobKasirRoutesClosure1x8())
        post("/deposit", BoPpobKasirRoutesInstallBoPpobKasirRoutesClosure1x9(registryService))
    }
}

/**
 * Credentials are loaded from the store settings on every call, with nothing cached here.
 */
internal suspend fun kredensial(db: KeikoDatabase): KredensialServerPulsa =
    KredensialPpob.muat(db.settingTokoDao())
