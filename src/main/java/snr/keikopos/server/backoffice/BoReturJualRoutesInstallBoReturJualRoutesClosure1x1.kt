/*
 * Builds the data that opens a sales-return form. It resolves the store database from the caller's
 * email and gathers settings, company tax data, active customers, location codes, the next return
 * note number and the bank list into one success response. A blank email is handed to gagalRj. A
 * missing store database gets a 404 with a failure body before any query runs.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

class BoReturJualRoutesInstallBoReturJualRoutesClosure1x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext): Unit = with(routingContext) {
        val email = emailPbDariCall(call)
        if (email.isBlank()) {
            gagalRj(this, "email wajib diisi")
            return
        }
        // A missing or blank terminalId falls back to "K1", so "  " becomes "K1".
        val terminalId = call.request.queryParameters["terminalId"]?.trim()?.ifBlank { "K1" } ?: "K1"
        val db = registryService.tenant(email) ?: run {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }

        // Null values become empty strings, which orSettingOrDefault then treats as unset. If a
        // kode repeats, the later row wins.
        val setting = db.settingTokoDao().selectAll().associate { it.kode to it.nilai.orEmpty() }
        val perusahaan = db.perusahaanDao().getPerusahaan()
        // Only rows with isDeleted == 0 are sent, so soft-deleted customers never appear on the
        // form.
        val customers = db.customerDao().selectAllList()
            .filter { it.isDeleted == 0 }
            .map {
                BoReturJualCustomerRef(
                    kode = it.kode,
                    nama = it.nama,
                    alamat = it.alamat,
                    telepon = it.telepon,
                    saldo = nRj(it.saldo),
                    kurangBayar = nRj(it.kurangBayar)
                )
            }
        // An empty location table still yields ["TK"], so the form always has one location.
        val lokasiList = db.lokasiDao().selectAllList()
            .map { it.kode }
            .ifEmpty { listOf("TK") }
        val nota = nomorNotaReturJualBerikutnya(db, terminalId)

        // ppnRate is 0.0 when there is no company row or no ppnVal. pkp is true only when the
        // stored flag is exactly 1.
        val settings = BoPembelianSettings(
            ppnRate = perusahaan?.ppnVal?.let { nRj(it) } ?: 0.0,
            pkp = (perusahaan?.pkp ?: 0) == 1,
            tipePpnDefault = setting.orSettingOrDefault("ppn.tipe", "EXCLUDED"),
            metodeHpp = setting.orSettingOrDefault("hpp.metode", "RATA_RATA")
        )
        val bankList = muatBoBankList(db)
        call.respond(
            BoReturJualInitResponse(
                success = true,
                nextNoTrx = nota,
                lokasiList = lokasiList,
                customers = customers,
                settings = settings,
                banks = bankList
            )
        )
    }
}

/**
 * Returns the default when the key is absent or its value is blank.
 */
private fun Map<String, String>.orSettingOrDefault(kode: String, default: String): String =
    this[kode]?.takeIf { it.isNotBlank() } ?: default
