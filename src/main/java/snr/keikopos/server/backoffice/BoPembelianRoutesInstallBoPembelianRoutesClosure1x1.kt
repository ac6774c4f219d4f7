/*
 * Answers a back-office purchase-form setup request by finding the shop's database from the
 * caller's email and returning everything the form needs in one response. Email validation and the
 * database lookup come first and end the request early on failure. Only after both pass are
 * settings, company data, active suppliers and expeditions, locations, the next transaction
 * number, an optional draft and banks read and bundled.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.server.RegistryService

/**
 * Query: userId, terminalId (default "K1").
 *   → { nextNoTrx, lokasi[], suppliers[], expedisi[], settings, draft,
 *       bankList[] }.
 *
 * Bundle untuk inisialisasi form pembelian BO. Draft hanya dimuat bila
 * userId diisi; lokasi kosong diganti "TK".
 */
internal class BoPembelianRoutesInstallBoPembelianRoutesClosure1x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = emailPbDariCall(call)
            if (email.isBlank()) {
                gagalPb(this, "email wajib diisi")
                return
            }

            val userId = call.request.queryParameters["userId"]?.trim().orEmpty()
            // A missing or whitespace-only value such as "  " trims to empty and becomes "K1",
            // which then picks the sequence used for the next transaction number.
            val terminalId = call.request.queryParameters["terminalId"]?.trim()
                .orEmpty().ifBlank { "K1" }

            val db = tenant(registryService, email) ?: run {
                // When no shop database is found, the request ends with a 404 and a failure body
                // instead of an empty bundle.
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }

            // Null values are stored as empty strings, so the local set helper treats them like
            // absent keys and returns its default.
            val setting = db.settingTokoDao().selectAll().associate { it.kode to (it.nilai ?: "") }
            val perusahaan = db.perusahaanDao().getPerusahaan()
            // Suppliers whose isDeleted is anything other than 0 are left out, and their saldo and
            // kurangBayar values pass through nPb.
            val suppliers = db.supplierDao().selectAllList()
                .filter { it.isDeleted == 0 }
                .map {
                    BoPembelianSupplierRef(
                        kode = it.kode,
                        nama = it.nama,
                        alamat = it.alamat,
                        telepon = it.telepon,
                        saldo = nPb(it.saldo),
                        kurangBayar = nPb(it.kurangBayar),
                    )
                }
            // Expeditions use the same isDeleted == 0 filter as suppliers.
            val expedisiList = db.expedisiDao().selectAllList()
                .filter { it.isDeleted == 0 }
                .map {
                    BoPembelianExpedisiRef(
                        id = it.id,
                        nama = it.nama,
                        alamat = it.alamat,
                        telepon = it.telepon,
                        npwp = it.npwp,
                    )
                }
            val lokasiList = db.lokasiDao().selectAllList().map { it.kode }.ifEmpty { listOf("TK") }
            val nextNoTrx = nomorNotaBeliBerikutnya(db, terminalId)

            // With a blank userId no draft query runs. Otherwise only the "PEMBELIAN" temp record
            // for that user is read, and the draft is still null when no such record exists.
            val draft = if (userId.isBlank()) null else {
                db.tempTransaksiDao().selectByJenisAndUser("PEMBELIAN", userId)?.let {
                    BoPembelianTempDraft(
                        id = it.id, noTrx = it.noTrx, userId = it.userId,
                        headJson = it.headJson, detailsJson = it.detailsJson,
                        extraJson = it.extraJson, updatedAt = it.updatedAt,
                    )
                }
            }

            // Nilai setting toko; kosong/tidak ada memakai default.
            fun set(kode: String, default: String): String =
                setting[kode]?.takeIf { it.isNotBlank() } ?: default

            // With no company record, ppnRate is 0.0 and pkp is false. pkp is true only when the
            // stored flag equals 1.
            val settings = BoPembelianSettings(
                ppnRate = perusahaan?.ppnVal?.let { nPb(it) } ?: 0.0,
                pkp = (perusahaan?.pkp ?: 0) == 1,
                tipePpnDefault = set("ppn.tipe", "EXCLUDED"),
                metodeHpp = set("hpp.metode", "RATA_RATA"),
            )
            val bankList = muatBoBankList(db)

            call.respond(
                BoPembelianInitResponse(
                    success = true,
                    nextNoTrx = nextNoTrx,
                    lokasiList = lokasiList,
                    suppliers = suppliers,
                    expedisiList = expedisiList,
                    settings = settings,
                    draft = draft,
                    banks = bankList,
                ),
            )
        }
    }
}
