/*
 * Builds the initial data for a payroll form: it takes an email from the call, finds that store's
 * database, and responds with active employees, every account and the next document numbers. A
 * blank email ends the request with 400 and a missing database with 404, each before any data is
 * read. The numbering follows the optional "periode" and "tanggal" query parameters.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** GET init form: karyawan aktif, daftar akun, dan nomor berikutnya. */
internal class BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailPbDariCall(call)
            if (email.isBlank()) {
                // The status is set before respond so the error body goes out with 400 instead of
                // the default success status.
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoPenggajianInitResponse(success = false, message = "email wajib diisi"))
                return
            }

            val database = installBoPenggajianRoutesTenant(registryService, email)
            if (database == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoPenggajianInitResponse(success = false, message = "Database toko tidak ditemukan"))
                return
            }
            // An employee whose aktif is null counts as active (1). Null text fields become empty
            // strings and a null salary becomes 0.0, so the rows carry no nulls.
            val karyawan = database.karyawanDao().selectAllList()
                .filter { (it.aktif ?: 1) == 1 }
                .map { k ->
                    BoPenggajianKaryawanRow(
                        id = k.id,
                        nama = k.nama,
                        nik = k.nik.orEmpty(),
                        npwp = k.npwp.orEmpty(),
                        jabatan = k.jabatan.orEmpty(),
                        gajiPokok = k.gajiPokok ?: 0.0,
                        statusPtkp = k.statusPtkp.orEmpty(),
                        aktif = k.aktif ?: 1
                    )
                }
            // Accounts are not filtered; every row is returned with its header id.
            val akun = database.akunDao().selectAllList().map {
                BoPenggajianAkunRow(kodeAkun = it.kodeAkun, nama = it.nama, headerId = it.headerId)
            }

            // A missing, empty or whitespace-only parameter falls back to the current period or
            // today's date.
            val periode = call.request.queryParameters["periode"]?.trim()?.takeIf { it.isNotEmpty() } ?: periodeSekarang()
            val tanggal = call.request.queryParameters["tanggal"]?.trim()?.takeIf { it.isNotEmpty() } ?: penggajianHariIni()
            // Nomor berikutnya untuk gaji (per periode), kas bon dan pembayaran (per tanggal).
            val nextNo = BoPenggajianNextNo(
                gaji = nomorGajiBaru(periode),
                kasbon = nomorKasBonBaru(tanggal),
                bayar = nomorBayarBaru(tanggal)
            )
            call.respond(BoPenggajianInitResponse(success = true, karyawan = karyawan, akun = akun, nextNo = nextNo))
        }
    }
}
