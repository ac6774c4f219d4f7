/*
 * Adds or updates a customer record for the store found by the trimmed request email, merging the
 * submitted form over the existing row. Each check answers with a BoAksiResponse and returns
 * early, in this order: tenant database lookup (404), empty kode (400), kode conflict (409). Only
 * after all three pass is the row upserted and success reported.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.server.RegistryService
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Tambah / ubah master customer via backoffice. Saldo digeser sebesar selisih saldoAwal baru terhadap yang lama.
 * Gagal (409) bila kode sudah dipakai customer lain yang belum dihapus.
 */
internal class BoPihakRoutesInstallBoPihakRoutesClosure1x6(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val req = call.receive<BoPihakForm>()
        val email = req.email.trim()
        // A null from tenantDatabase ends the request before the body is checked further.
        val db = tenantDatabase(registryService, email) ?: run {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Database toko tidak ditemukan")); return
        }
        val kode = req.kode.trim()
        if (kode.isEmpty()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(BoAksiResponse(false, "Kode customer wajib diisi")); return
        }
        // Gagal kalau kode dipakai customer (non-hapus) lain.
        val lama = req.id?.takeIf { it.isNotBlank() }?.let { db.customerDao().selectById(it) }
        val pegang = db.customerDao().selectByKode(kode)
        // The holder is compared with the loaded row's id, or with the raw request id when no row
        // loaded, or with an empty string when there is no id at all, so a brand-new customer
        // conflicts with any non-deleted holder of the kode. Editing a customer that keeps its own
        // kode passes, because pegang.id equals lama.id.
        if (pegang != null && pegang.isDeleted == 0 && pegang.id != (lama?.id ?: req.id.orEmpty())) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(BoAksiResponse(false, "Kode customer $kode sudah dipakai")); return
        }
        val sekarang = System.currentTimeMillis()
        val wkt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        val dao = db.customerDao()
        // Example: old saldoAwal 100, old saldo 250, new saldoAwal 150 gives a delta of 50 and a
        // saldo of 300. With no saldoAwal sent, the delta is 0.
        val saldoDelta = (req.saldoAwal ?: lama?.saldoAwal ?: 0.0) - (lama?.saldoAwal ?: 0.0)
        // An id that is sent but matches no row still gets a fresh UUID. Balance and point fields
        // absent from the form come only from the old row, so they are null for a new customer.
        dao.upsert(
            CustomerEntity(
                id = lama?.id ?: UUID.randomUUID().toString(),
                kode = kode,
                nama = req.nama.trim(),
                // Kosong / tak dikirim: pakai nilai lama, kecuali alamat dan tlp yang jadi NULL.
                alamat = req.alamat?.trim()?.ifEmpty { null },
                region = req.region?.trim()?.ifEmpty { null } ?: lama?.region,
                telepon = req.tlp?.trim()?.ifEmpty { null },
                email = req.emailKontak?.trim()?.ifEmpty { null } ?: lama?.email,
                npwp = req.npwp?.trim()?.ifEmpty { null } ?: lama?.npwp,
                nonPoint = req.nonPoint ?: lama?.nonPoint,
                tipeHarga = req.tipeHarga?.trim()?.ifEmpty { null } ?: lama?.tipeHarga,
                saldoAwal = req.saldoAwal ?: lama?.saldoAwal,
                kurangBayar = lama?.kurangBayar,
                bayar = lama?.bayar,
                saldo = (lama?.saldo ?: 0.0) + saldoDelta,
                limitPiutang = req.limitPiutang ?: lama?.limitPiutang,
                point = lama?.point,
                pointAwal = lama?.pointAwal,
                pointKonversi = req.pointKonversi ?: lama?.pointKonversi,
                pointExpired = req.pointExpired?.trim()?.ifEmpty { null } ?: lama?.pointExpired,
                pointJoined = lama?.pointJoined,
                registered = lama?.registered ?: wkt,
                wkt,
                userId = lama?.userId,
                rowVersion = maxOf(sekarang, (lama?.rowVersion ?: 0L) + 1), // selalu di atas versi lama
                isDeleted = 0,
                0,
            )
        )
        // Replies with the default status, since none is set on this path.
        call.respond(BoAksiResponse(true, "Customer '$kode' tersimpan"))
    }
}
