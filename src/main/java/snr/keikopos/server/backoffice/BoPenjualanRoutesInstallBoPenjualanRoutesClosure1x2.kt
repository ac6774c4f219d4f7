/*
 * Saves the sales settings posted as BoPenjualanSettings. After the email, tenant and payload
 * checks, metodeHpp must be one of two allowed values. The settings are then flattened into
 * key–value pairs, and each pair is upserted into the SettingToko table inside one
 * dalamTransaksiTulis block. Booleans are stored as "1"/"0" and numbers via toString. The reply
 * echoes the received settings object rather than re-reading the table.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.SettingTokoEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Simpan pengaturan penjualan (body [BoPenjualanSettings]) ke SettingToko, dengan kode setelan yang
 * sama yang dibaca `/init`; balasannya memuat pengaturan yang tersimpan.
 */
internal class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x2(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailDariCall(this)
            if (email.isBlank()) return respondGagal("email wajib diisi")
            val db = tenant(registryService, email)
                ?: return call.respond(HttpStatusCode.NotFound, BoPenjualanAksiResponse(false, "Database toko tidak ditemukan"))
            val s = bodyAtauDefault<BoPenjualanSettings>() ?: return respondGagal("Payload pengaturan tidak lengkap")
            if (s.metodeHpp !in setOf("RATA_RATA", "HARGA_BELI_TERAKHIR")) {
                return respondGagal("Metode HPP harus RATA_RATA atau HARGA_BELI_TERAKHIR")
            }
            fun bendera(v: Boolean) = if (v) "1" else "0"
            // linkedMapOf keeps insertion order, so the rows are written in the order listed.
            val nilai = linkedMapOf(
                "ppn.tipe" to s.tipePpn,
                "hpp.metode" to s.metodeHpp,
                "point.konversi" to s.pointKonversi.toString(),
                "tampilan.stokPencarian" to s.stokPencarian,
                "penjualan.wajibSalesOrder" to bendera(s.wajibSalesOrder),
                "pos.autoQty" to bendera(s.autoQty),
                "pos.autoSatuan" to bendera(s.autoSatuan),
                "pos.autoDisc" to bendera(s.autoDisc),
                "pos.manualPrice" to bendera(s.manualPrice),
                "pos.flexiblePrice" to bendera(s.flexiblePrice),
                "pos.sellBelowLowest" to bendera(s.sellBelowLowest),
                "pos.jualStokKosong" to bendera(s.jualStokKosong),
                "pos.multiLokasi" to bendera(s.multiLokasi),
                "pos.voidSupervisorLimit" to s.voidSupervisorLimit.toString(),
                "pos.peringatanPiutang" to bendera(s.peringatanPiutang),
                "struk.footer" to s.strukFooter,
            )
            // One timestamp is taken for all keys, so every key that is new in this save gets the
            // same rowVersion.
            val sekarang = System.currentTimeMillis()
            dalamTransaksiTulis(db) {
                val dao = db.settingTokoDao()
                nilai.forEach { (kode, isi) ->
                    val lama = dao.selectByKodeIncludeDeleted(kode)
                    dao.upsert(
                        SettingTokoEntity(
                            lama?.id ?: kode, kode, isi, lama?.keterangan, "web-bo",
                            maxOf(sekarang, (lama?.rowVersion ?: 0L) + 1), 0, 1,
                        )
                    )
                }
            }
            call.respond(BoPenjualanSimpanSettingsResponse(settings = s))
        }
    }
}
