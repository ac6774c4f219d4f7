/*
 * Records a back-office payment of debt to a supplier, then updates that supplier's balance. The
 * request body is decoded and checked in order: email, supplier name, a positive payment, and a
 * non-cash part no larger than the total. Each failed check responds 400 and returns. The tenant
 * database is found by email (404 if missing), and the payment is written through
 * dalamTransaksiTulis. Only a successful write leads to the supplier balance being reconciled and
 * the new id and transaction number being returned.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.RekonsiliasiSaldoPihak
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Simpan pembayaran hutang ke supplier, lalu rekonsiliasi saldo supplier tersebut.
 */
internal suspend fun RoutingContext.boHpSimpan(registryService: RegistryService) {
    val req = bodyHp(call) { boHpJson.decodeFromString(BoHpSimpanRequest.serializer(), it) } ?: run {
        call.respond(HttpStatusCode.BadRequest, BoHpSimpanResponse(false, "Payload simpan tidak lengkap"))
        return
    }
    val email = emailHp(call, req.email)
    if (email.isBlank()) {
        call.respond(HttpStatusCode.BadRequest, BoHpSimpanResponse(false, "email wajib diisi"))
        return
    }
    val supplier = req.supplier?.trim().orEmpty()
    if (supplier.isEmpty()) {
        call.respond(HttpStatusCode.BadRequest, BoHpSimpanResponse(false, "Pilih Supplier terlebih dahulu"))
        return
    }
    // Negative amounts are clamped to 0, and anything up to 0.005 counts as zero, so a payment of
    // 0.004 is rejected.
    val bayar = req.bayar.coerceAtLeast(0.0)
    if (bayar <= 0.005) {
        call.respond(HttpStatusCode.BadRequest, BoHpSimpanResponse(false, "Nominal bayar harus lebih besar dari 0"))
        return
    }
    val tunai = req.tunai.coerceAtLeast(0.0)
    val nonTunai = req.nonTunai.coerceAtLeast(0.0)
    // The same 0.005 tolerance applies here, so nonTunai 100.004 with bayar 100 is accepted. tunai
    // is only clamped and not checked against bayar.
    if (nonTunai > bayar + 0.005) {
        call.respond(HttpStatusCode.BadRequest, BoHpSimpanResponse(false, "Nominal non-tunai tidak boleh lebih besar dari total bayar"))
        return
    }

    val db = tenant(registryService, email)
    if (db == null) {
        call.respond(HttpStatusCode.NotFound, BoHpSimpanResponse(false, "Database toko tidak ditemukan"))
        return
    }

    // Nomor faktur diambil dari beliId, atau noFaktur bila beliId kosong.
    val fakturNoTrx = (req.beliId?.trim()?.takeIf { it.isNotEmpty() }
        ?: req.noFaktur?.trim()?.takeIf { it.isNotEmpty() })

    // The call returns a pair: the saved entity and an error message.
    val (entity, gagalSimpan) = dalamTransaksiTulis(
        db,
        BoHutangPiutangRoutesInstallBoHutangPiutangRoutesResultClosure1x2x4x1(
            fakturNoTrx,
            db,
            bayar,
            req,
            supplier,
            tunai,
            nonTunai,
            email,
        ),
    )
    // A null entity with no message falls back to the generic failure text.
    if (entity == null || gagalSimpan != null) {
        call.respond(
            HttpStatusCode.BadRequest,
            BoHpSimpanResponse(false, gagalSimpan ?: "Gagal menyimpan pembayaran"),
        )
        return
    }

    // This runs after dalamTransaksiTulis has returned, as a separate step.
    RekonsiliasiSaldoPihak.supplier(db.supplierDao(), db.beliDao(), supplier)

    call.respond(
        BoHpSimpanResponse(
            true,
            "Pembayaran ${entity.noTrx} tersimpan",
            entity.id,
            entity.noTrx,
        ),
    )
}
