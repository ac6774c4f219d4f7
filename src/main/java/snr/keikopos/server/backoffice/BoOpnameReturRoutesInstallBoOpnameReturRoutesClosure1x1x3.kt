/*
 * Records a back-office physical stock count for one item at one location, answering every request
 * with a BoOpnameSaveResponse. Input is validated, the tenant database is found by email and an
 * existing stock row is required before any numbers are computed. Unless abaikanCekGanda is set, a
 * match from cariOpnameHariSama ends the request with a prompt instead of saving. Otherwise prior
 * stock, difference and value are derived, and the entity is handed to a closure that runs inside
 * dalamTransaksiTulis.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import snr.keikopos.db.entities.StockOpnameEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Endpoint back-office: catat opname stok fisik.
 *
 * Alur: validasi input → resolve tenant DB → **cek duplikat opname hari sama** (kecuali bypass)
 * → stok sebelum & selisih → HPP dari baris stok lokasi → simpan dalam transaksi tulis.
 */
internal class BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x1x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    /**
     * Each rejection sets its status before respond and then returns, so no later step runs after
     * a reply has been sent.
     */
    override suspend fun invoke(call: RoutingContext) {
        val req = call.call.receive<BoOpnameSaveRequest>()
        val email = req.email.trim()
        if (email.isBlank()) {
            call.call.response.status(HttpStatusCode.BadRequest)
            call.call.respond(BoOpnameSaveResponse(false, "email wajib diisi"))
            return
        }
        req.kodeBarang.trim().also { kodeBarang ->
            if (kodeBarang.isEmpty()) {
                call.call.response.status(HttpStatusCode.BadRequest)
                call.call.respond(BoOpnameSaveResponse(false, "kodeBarang wajib diisi"))
                return
            }
            // Zero passes this check, so a count of zero units is a valid input.
            if (req.stokFisik < 0) {
                call.call.response.status(HttpStatusCode.BadRequest)
                call.call.respond(BoOpnameSaveResponse(false, "stokFisik tidak boleh negatif"))
                return
            }
        }

        val tenantDb = tenant(registryService, email) ?: run {
            call.call.response.status(HttpStatusCode.NotFound)
            call.call.respond(BoOpnameSaveResponse(false, "Database toko tidak ditemukan"))
            return
        }

        val lokasi = lokasiStok(req.lokasi)
        val stockDao = tenantDb.stockDao()
        val kodeTrim = req.kodeBarang.trim()
        // The stock row key is the trimmed item code with the location appended directly, with no
        // separator. This row is mandatory, and its hpp supplies the cost for every count.
        val stok = stockDao.selectById(kodeTrim + lokasi) ?: run {
            call.call.response.status(HttpStatusCode.NotFound)
            call.call.respond(
                BoOpnameSaveResponse(
                    false,
                    "Baris stok ${kodeTrim} di lokasi $lokasi belum ada — opname hanya untuk barang yang sudah punya stok",
                )
            )
            return
        }
        val kodeBarang = kodeTrim

        // A match is not an error: the reply keeps the default status with success true and
        // butuhKonfirmasi set. The client saves only by sending the request again with
        // abaikanCekGanda enabled.
        if (!req.abaikanCekGanda) {
            val duplikat = cariOpnameHariSama(tenantDb, kodeBarang, lokasi, req.id, req.tanggal)
            if (duplikat != null) {
                call.call.respond(
                    BoOpnameSaveResponse(
                        success = true,
                        message = "Barang ini sudah diopname hari ini (${duplikat.noTrx}). Lanjutkan?",
                        butuhKonfirmasi = true,
                        duplikat = duplikat,
                    )
                )
                return
            }
        }

        // A blank or unknown id leaves lama null, so the save creates a new record with a random
        // id rather than editing one.
        val lama = req.id?.takeIf { it.isNotBlank() }?.let { tenantDb.stockOpnameDao().selectById(it) }

        // Basis stok: unit/varian/batch jika dikirim, selain itu stok baris lokasi.
        val stokVarianUnitBatch: Double? = when {
            // Only the first non-blank of unitId, varianId and noBatch is looked up. If that row
            // is missing, the elvis falls back to the location stock row.
            !req.unitId.isNullOrBlank() -> tenantDb.barangUnitDao().selectById(req.unitId!!)?.stok
            !req.varianId.isNullOrBlank() -> tenantDb.barangVarianDao().selectById(req.varianId!!)?.stok
            !req.noBatch.isNullOrBlank() -> tenantDb.batchStockDao()
                .selectByBarcodeAndBatch(kodeBarang, req.noBatch!!, lokasi)?.stok
            else -> null
        }
        val stokSaatIni = stokVarianUnitBatch ?: stok.stok

        // Selisih opname lama yang belum dihapus dilepas dari stok saat ini.
        val selisihLama = lama?.takeIf { it.isDeleted == 0 }?.selisih ?: 0.0
        val stokSebelum = stokSaatIni - selisihLama
        // Example: current stock 12 and an active earlier selisih of -2 give stokSebelum 14. A
        // physical count of 10 then gives selisih -4, and with hpp 5000 nilai is -20000.
        val selisih = req.stokFisik - stokSebelum
        val hpp = stok.hpp
        val nilai = selisih * hpp
        val namaBarang = tenantDb.barangDao().selectByKodeTermasukTerhapus(kodeBarang)?.nama

        // When editing, the existing id and noTrx win over the request. Otherwise noTrx comes from
        // the request or, if that is blank, from nomorOpnameBerikutnya with prefix "BO". A blank
        // variant, batch or unit in the request keeps the earlier record's value.
        val entity = StockOpnameEntity(
            id = lama?.id ?: UUID.randomUUID().toString(),
            noTrx = lama?.noTrx
                ?: req.noTrx?.trim()?.takeIf { it.isNotEmpty() }
                ?: nomorOpnameBerikutnya(tenantDb, "BO"),
            kodeBarang = kodeBarang,
            kodeLokasi = lokasi,
            tanggal = req.tanggal?.trim()?.takeIf { it.isNotEmpty() } ?: sekarangText(),
            namaBarang = namaBarang,
            stokSebelum = stokSebelum,
            stokAktual = req.stokFisik,
            selisih = selisih,
            hpp = hpp,
            nilaiOpname = nilai,
            ket = req.keterangan?.trim()?.takeIf { it.isNotEmpty() },
            userId = req.userId?.trim()?.takeIf { it.isNotEmpty() } ?: "backoffice",
            varianId = req.varianId?.trim()?.takeIf { it.isNotEmpty() } ?: lama?.varianId,
            noBatch = req.noBatch?.trim()?.takeIf { it.isNotEmpty() } ?: lama?.noBatch,
            unitId = req.unitId?.trim()?.takeIf { it.isNotEmpty() } ?: lama?.unitId,
            lastUpdate = System.currentTimeMillis(),
            isDeleted = 0,
            syncedMasuk = RegistryService.isSyncedMasukHost(email),
        )

        // The success reply below is sent only after this call returns, so an exception thrown
        // during the write skips it.
        tenantDb.dalamTransaksiTulis(
            BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x1x3x1(
                entity, tenantDb, stockDao, kodeBarang, lokasi, req,
            )
        )

        // The message embeds selisih as a raw Double, so a difference of 4 reads as 4.0.
        call.call.respond(
            BoOpnameSaveResponse(
                success = true,
                message = "Opname tersimpan (selisih $selisih)",
                id = entity.id,
                noTrx = entity.noTrx,
            )
        )
    }
}
