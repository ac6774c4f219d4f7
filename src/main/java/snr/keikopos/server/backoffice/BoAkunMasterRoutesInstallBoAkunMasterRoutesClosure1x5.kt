/*
 * Handles a back-office request to delete one account from a store's chart of accounts. The
 * request body names the store by email and the account by code, and both are trimmed before
 * lookup. Each failure path sends one response and returns, so every request gets exactly one
 * reply. The delete rewrites the existing row through upsert rather than removing it.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import kotlin.math.max

/** Handler hapus akun: soft-delete. `isDeleted=1` + rowVersion dinaikkan.
 *
 *  Soft-delete TERJAGA — 409 Conflict dengan pesan Indo kalau akun masih
 *  dipakai baris HIDUP (jurnal / jual / beli / kas keluar). Baris yang sudah
 *  di-soft-delete tidak menghalangi. */
internal class BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x5(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val req = call.receive<BoCoaHapus>()
        val db = installBoAkunMasterRoutesTenant(registryService, req.email.trim()) ?: run {
            call.respond(
                HttpStatusCode.NotFound,
                BoAksiResponse(false, "Database toko tidak ditemukan"),
            )
            return
        }
        val kode = req.kodeAkun.trim()

        val baris = db.akunDao().selectById(kode) ?: run {
            call.respond(
                HttpStatusCode.NotFound,
                BoAksiResponse(false, "Akun tidak ditemukan"),
            )
            return
        }
        // An already-deleted row gets 409 rather than 404, so a repeated delete can be told apart
        // from an unknown code.
        if (baris.isDeleted != 0) {
            call.respond(
                HttpStatusCode.Conflict,
                BoAksiResponse(false, "Akun '$kode' sudah dihapus"),
            )
            return
        }
        val dao = db.akunDao()

        // Guard referensi: hitung semua referensi hidup — hanya baris hidup
        // yang menghalangi penghapusan.
        val nJurnal = dao.countJurnalHidup(kode)
        val nPenjualan = dao.countJualHidup(kode)
        val nPembelian = dao.countBeliHidup(kode)
        val nKas = dao.countKasKeluarHidup(kode)
        // For example, 2 journal rows and 1 sale give jumlahRef 3. The message lists each count so
        // the user can see which area still uses the account.
        val jumlahRef = nJurnal + nPenjualan + nPembelian + nKas
        if (jumlahRef > 0) {
            call.respond(
                HttpStatusCode.Conflict,
                BoAksiResponse(
                    false,
                    "Akun '$kode' tidak bisa dihapus: dipakai $jumlahRef baris hidup " +
                        "(jurnal $nJurnal, jual $nPenjualan, beli $nPembelian, kas keluar $nKas)",
                ),
            )
            return
        }

        // rowVersion must strictly increase. Taking the max of the clock and the old value plus 1
        // keeps it rising even when the stored version is ahead of the clock: old 5000 with clock
        // 4000 gives 5001. Setting isSynced to 0 flags the change as not yet synced.
        val update = baris.copy(
            rowVersion = max(System.currentTimeMillis(), baris.rowVersion + 1),
            isDeleted = 1,
            isSynced = 0,
        )
        dao.upsert(update)
        // The success reply uses the default status, since no status code is passed.
        call.respond(BoAksiResponse(true, "Akun '$kode' dihapus"))
    }
}
