/*
 * Saves store settings sent from the web back office as a suspend route handler. It reads the
 * request body, finds the tenant database from the request email, then validates every item before
 * writing anything. Each surviving setting is then upserted through settingTokoDao. Because
 * validation finishes before the first write, one bad item rejects the whole request and nothing
 * is written. Every outcome is answered with a BoAksiResponse carrying a success flag and a
 * message.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.SettingTokoEntity
import snr.keikopos.server.RegistryService

/**
 * Simpan setting toko dari web back-office.
 * Body: [BoSettingSaveRequest] berisi email toko dan daftar setting.
 *
 * Aturan:
 *  - Hanya kode di [KODE_SETTING_WEB] yang boleh disimpan.
 *  - Kode rahasia dengan nilai kosong di-skip (nilai lama dipertahankan).
 *  - rowVersion dimajukan melampaui nilai lama.
 */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val req = call.receive<BoSettingSaveRequest>()
            // When no tenant database matches the email, the handler answers 404 and the return
            // inside the inline run leaves invoke entirely.
            val database = installBoToolsRoutesTenant(registryService, req.email)
                ?: run {
                    call.response.status(HttpStatusCode.NotFound)
                    call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                    return
                }

            // Validasi dulu — semua kode harus ada di whitelist.
            val bersih = req.items.map { item ->
                val kode = item.kode.trim()
                // map is inline, so this return ends invoke itself rather than the lambda. A
                // single non-whitelisted code aborts the request with 400, and items that already
                // passed are discarded.
                if (kode !in KODE_SETTING_WEB) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(BoAksiResponse(false, "Setting '$kode' tidak boleh diubah dari web"))
                    return
                }
                val nilai = item.nilai.trim()
                // Rahasia: kosong berarti "biarkan", bukan "hapus".
                if (kode in KODE_SETTING_RAHASIA && nilai.isEmpty()) return@map null

                // Only the listed codes get extra checks; any other whitelisted code passes
                // through with its trimmed value.
                when {
                    kode == "hpp.metode" && nilai !in setOf(
                        "RATA_RATA",
                        "HARGA_BELI_TERAKHIR"
                    ) -> {
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond(
                            BoAksiResponse(false, "Metode HPP harus RATA_RATA atau HARGA_BELI_TERAKHIR")
                        )
                        return
                    }
                    kode == "tampilan.stokPencarian" && nilai !in setOf("true", "false") -> {
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond(BoAksiResponse(false, "Tampilkan stok harus true atau false"))
                        return
                    }
                    // Prefixes are stored upper-cased, so "cst" is saved as "CST". The early
                    // return skips the generic pair built at the end of the lambda.
                    kode in setOf("nomor.prefixCustomer", "nomor.prefixSupplier") -> {
                        val prefix = nilai.uppercase()
                        return@map kode to prefix
                    }
                    kode.endsWith("Persen") -> {
                        // A value that does not parse becomes -1.0 and so fails the range check:
                        // "abc" is rejected while "12.5" passes. The trimmed string is stored, not
                        // the parsed number.
                        val persen = nilai.toDoubleOrNull() ?: -1.0
                        if (persen !in 0.0..100.0) {
                            call.response.status(HttpStatusCode.BadRequest)
                            call.respond(BoAksiResponse(false, "Persen harus 0–100"))
                            return
                        }
                    }
                }
                kode to nilai
            }.filterNotNull()

            // Tulis — rowVersion dipasang waktu upsert.
            val sekarang = System.currentTimeMillis()
            bersih.forEach { (kode, nilai) ->
                val lama = database.settingTokoDao().selectByKodeIncludeDeleted(kode)
                // rowVersion is the later of now and the old value plus one: with now 1000 and an
                // old rowVersion of 1500, the row gets 1501.
                database.settingTokoDao().upsert(
                    SettingTokoEntity(
                        // ID lama dipakai; kalau belum ada, kode jadi ID.
                        lama?.id ?: kode,
                        kode,
                        nilai,
                        lama?.keterangan,
                        "web-bo",
                        // Maju melampaui rowVersion lama.
                        maxOf(sekarang, (lama?.rowVersion ?: 0L) + 1),
                        0,
                        1
                    )
                )
            }

            // The count leaves out skipped blank secrets, so three items with one blank secret
            // report 2.
            call.respond(BoAksiResponse(true, "${bersih.size} pengaturan tersimpan"))
        }
    }
}
