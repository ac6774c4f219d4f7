/*
 * Handles one back-office cashier PPOB sale end to end. It reads the posted form and resolves the
 * store database from the email. It then checks that PPOB credentials exist and are verified, and
 * picks a ref id. Postpaid products are inquired and then paid at once; other products are topped
 * up. Each provider result is stored locally and turned into a single cart line priced with the
 * store's special price and upsell settings. Every failure is reported as a
 * BoPpobKasirTransaksiResponse rather than thrown, and only the final respond call sends the
 * success status.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import snr.keikopos.db.entities.MopulPostpaidResponseEntity
import snr.keikopos.db.entities.MopulPrepaidEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.ppob.KredensialPpob
import snr.keikopos.shared.ppob.ServerPulsaPpobProvider
import snr.keikopos.shared.ppob.bacaHargaKhususSatuPpob
import snr.keikopos.shared.ppob.hitungHargaPascabayarPpob
import snr.keikopos.shared.ppob.hitungHargaProdukPpob
import snr.keikopos.shared.ppob.upsellKategoriDariSetting

/**
 * Implements a suspend function over RoutingContext, so an instance can serve directly as a route
 * body; registryService is used only to find the tenant database.
 */
class BoPpobKasirRoutesInstallBoPpobKasirRoutesClosure1x5(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(post: RoutingContext) {
        // Any body that cannot be deserialized into the form ends the request with 400, so later
        // steps can rely on form being present.
        val form = try {
            post.call.receive<BoPpobKasirTransaksiForm>()
        } catch (e: Exception) {
            post.call.respond(HttpStatusCode.BadRequest, BoPpobKasirTransaksiResponse(false, "Payload transaksi tidak terbaca"))
            return
        }
        // A null tenant means no store database matches the email, which gives 404 before any
        // provider work.
        val db = tenant(registryService, form.email)
            ?: return post.call.respond(HttpStatusCode.NotFound, BoPpobKasirTransaksiResponse(false, "Database toko tidak ditemukan"))
        val kred = kredensial(db)
        // Credentials must be present and verified before a provider is built, because the
        // provider is constructed from them.
        if (kred == null || !kred.terverifikasi) {
            post.call.respond(HttpStatusCode.BadRequest, BoPpobKasirTransaksiResponse(false, "PPOB belum diaktifkan \u2014 tekan \u201cAktifkan PPOB\u201d di Pengaturan"))
            return
        }
        if (form.kodeProduk.isBlank()) {
            post.call.respond(HttpStatusCode.BadRequest, BoPpobKasirTransaksiResponse(false, "Kode produk PPOB wajib diisi"))
            return
        }
        val provider = ServerPulsaPpobProvider(kred)
        // pakai ref id dari kasir bila dikirim; bila tidak, generate baru
        val refId = form.refId?.takeIf { it.isNotBlank() }
            ?: KredensialPpob.berikutnyaRefId(kred.kodeAgen, perangkat = "web-bo", settingDao = db.settingTokoDao())
        // The special price is read once here and reused by both the postpaid and prepaid
        // branches.
        val settingDao = db.settingTokoDao()
        val hargaKhusus = bacaHargaKhususSatuPpob(settingDao, form.kodeProduk)
        val hasil = try {
            // The comparison ignores case, and any other jenis value, including an empty one,
            // falls through to the prepaid topup.
            if (form.jenis.equals("PASCABAYAR", true)) {
                // pascabayar: inquiry tagihan → pay langsung
                val tagihan = provider.inquiryPostpaid(form.kodeProduk, form.noHp, refId)
                // The inquiry id is taken from the top-level tr_id first, then from iakData; with
                // neither, nothing is paid and the inquiry message is returned.
                val trIdTagihan = tagihan.tr_id ?: tagihan.iakData?.tr_id
                if (trIdTagihan.isNullOrBlank()) {
                    BoPpobKasirTransaksiResponse(false, tagihan.message ?: "Tagihan tidak terbaca dari penyedia")
                } else {
                    val bayar = provider.payPostpaid(trIdTagihan)
                    // Provider code "00" counts as success and "39" as pending; both make the
                    // response ok, and any other code is a failure.
                    val sukses = bayar.rc == "00"
                    val pending = bayar.rc == "39"
                    // For example, if bayar.price is null and tagihan.price is 52000, then 52000
                    // becomes the cost and the input to the selling price; 0.0 is used only when
                    // both are missing.
                    val totalBayar = bayar.price ?: tagihan.price ?: 0.0
                    val hargaJual = hitungHargaPascabayarPpob(totalBayar, hargaKhusus)
                    // The pay result is stored under a fresh random UUID on every call, whatever
                    // its status.
                    db.mopulPostpaidResponseDao().upsert(MopulPostpaidResponseEntity(
                        UUID.randomUUID().toString(),
                        form.kodeProduk,
                        bayar.formattedResult,
                        statusPenyedia(bayar),
                        System.currentTimeMillis(),
                    ))
                    // The provider's own message is preferred; the local text is used only when it
                    // is null.
                    BoPpobKasirTransaksiResponse(
                        ok = sukses || pending,
                        message = bayar.message ?: if (sukses) "Tagihan berhasil dibayar"
                            else "Transaksi ${statusPenyedia(bayar)}",
                        cartItem = BoPpobKasirCartItem(
                            id = "1", namaProduk = "PPOB ${form.kodeProduk} - ${form.noHp}",
                            satuan = "TRX", barcode = "TRX", jumlah = 1.0, multiplier = 1.0,
                            hargaProdukSatuan = hargaJual, hpp = totalBayar,
                            hargaProduk = hargaJual, hppTotal = totalBayar,
                            discountTotal = 0.0, refund = 0.0,
                            keteranganTransaksi = refId, snTransaksi = bayar.effectiveSn,
                            ppobStatus = statusPenyedia(bayar), kategoriHarga = "TK",
                        ),
                        pending = pending,
                    )
                }
            } else {
                // prepaid: topup
                val response = provider.topup(refId, form.noHp, form.kodeProduk)
                val sukses = response.rc == "00"
                val pending = response.rc == "39"
                if (sukses || pending) {
                    // telusur HPP dari pricelist lokal; nominal jual dihitung lewat hitungHargaProdukPpob
                    val item = db.moPulPriceListDao().selectAllList().find { it.kode == form.kodeProduk }
                    // Without a matching price-list entry, form.nominal serves as both cost and
                    // selling price, so no markup applies.
                    val hpp = item?.hpp ?: form.nominal
                    val hargaProduk = if (item != null) {
                        val (upsells, upsellLainnya) = upsellKategoriDariSetting(settingDao)
                        hitungHargaProdukPpob(item.hpp, hargaKhusus, item.tipe, upsells, upsellLainnya.toDouble())
                    } else form.nominal
                    // refId fills both the first and third fields, and the provider tr_id falls
                    // back to an empty string.
                    db.mopulPrepaidDao().upsert(MopulPrepaidEntity(
                        refId, response.tr_id ?: "", refId,
                        form.noHp, form.kodeProduk, statusPenyedia(response),
                        response.message, response.effectiveSn,
                        response.balance, boPpobSekarang(),
                        "PPOB-WEB", System.currentTimeMillis(),
                    ))
                    // Pending topups are still ok and carry a cart item, while the message tells
                    // the cashier that the SN arrives later.
                    BoPpobKasirTransaksiResponse(
                        ok = true,
                        message = if (sukses) "Transaksi PPOB berhasil diproses"
                            else "Transaksi PENDING \u2014 bukti (SN) menyusul, pantau lewat Cek Status",
                        cartItem = BoPpobKasirCartItem(
                            id = "1", namaProduk = "PPOB ${form.kodeProduk} - ${form.noHp}",
                            satuan = "TRX", barcode = "TRX", jumlah = 1.0, multiplier = 1.0,
                            hargaProdukSatuan = hargaProduk, hpp = hpp,
                            hargaProduk = hargaProduk, hppTotal = hpp,
                            discountTotal = 0.0, refund = 0.0,
                            keteranganTransaksi = refId, snTransaksi = response.effectiveSn,
                            ppobStatus = statusPenyedia(response), kategoriHarga = "TK",
                        ),
                        pending = pending,
                    )
                } else {
                    // Rejected topups are still recorded, with status fixed to "Gagal" instead of
                    // the provider status.
                    db.mopulPrepaidDao().upsert(MopulPrepaidEntity(
                        refId, response.tr_id ?: "", refId,
                        form.noHp, form.kodeProduk, "Gagal",
                        response.message, response.effectiveSn,
                        response.balance, boPpobSekarang(),
                        "PPOB-WEB", System.currentTimeMillis(),
                    ))
                    BoPpobKasirTransaksiResponse(false, response.message ?: "Transaksi ditolak penyedia")
                }
            }
        } catch (e: Exception) {
            // Exceptions from the provider or the DAOs become a failed response carrying the
            // exception message.
            BoPpobKasirTransaksiResponse(false, e.message ?: "Transaksi PPOB gagal")
        }
        // ok responses, pending ones included, get 200; everything else gets 400.
        post.call.respond(if (hasil.ok) HttpStatusCode.OK else HttpStatusCode.BadRequest, hasil)
    }
}
