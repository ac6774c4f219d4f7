/*
 * These are the back-office sales-return helpers. They round amounts, stamp times, number returns
 * per terminal prefix and day, apply a return's value against one outstanding sales invoice and
 * reconcile customer balances. For a return, terapkanPiutangReturJualRj checks whether the return
 * targets an invoice and picks the amount, then passes it to terapkanPotongNotaJualRj. That
 * function reads the invoice head, gets new balances from hitungSisaNotaPotong and upserts the row
 * as unsynced. The route installer wires five handler classes under one path, and gagalRj sends
 * failure replies.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.ReturJualHeadEntity
import snr.keikopos.db.dao.RekonsiliasiSaldoPihak
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.repository.hitungSisaNotaPotong
import snr.keikopos.shared.repository.metodePotongNota
import snr.keikopos.shared.repository.nilaiPotongUntukRestore

/**
 * Modul Retur Jual Backoffice: route di bawah `/api/bo/retur-jual`, beserta
 * helper potong nota piutang dan rekonsiliasi saldo pelanggan.
 */
internal val boRjJson = Json { ignoreUnknownKeys = true }
internal fun Double?.nRj() = this ?: 0.0
/**
 * The extension nRj compiles to a JVM method with the same signature as this function, so it needs
 * a distinct JVM name to avoid a clash.
 */
@JvmName("nRjNullable")
internal fun nRj(v: Double?): Double = v ?: 0.0
/**
 * Math.rint rounds halves to even: 1.234 gives 123.4, then 123, then 1.23; 0.125 gives 12.5, then
 * 12, then 0.12.
 */
internal fun boRjRound2(v: Double): Double {
    return Math.rint(v * 100.0) / 100.0
}
internal fun boRjSekarang(): String =
    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

/** Nomor nota retur jual otomatis: `XX` + `yyMMdd` + urut 4 digit (XX = 2 digit awal id terminal). */
internal suspend fun nomorNotaReturJualBerikutnya(db: KeikoDatabase, terminalId: String): String {
    val now = LocalDate.now()
    val yyMMdd = "%02d%02d%02d".format(now.year % 100, now.monthValue, now.dayOfMonth)
    // A one-character terminal id is padded with '0', so terminal "7" yields prefix "70" plus
    // yyMMdd.
    val prefix = terminalId.take(2).padEnd(2, '0') + yyMMdd
    val maks = db.returJualDao().getMaxNoTrxWithPrefix(prefix)
    // If the highest existing number is prefix+"0012", the suffix "0012" parses to 12 and the next
    // number is 13. A missing, short or non-numeric maximum restarts the sequence at 1.
    val seq = if (maks != null && maks.length >= prefix.length + 4)
        (maks.substring(prefix.length).toIntOrNull() ?: 0) + 1 else 1
    return prefix + seq.toString().padStart(4, '0')
}

/**
 * Potong (atau kembalikan bila [kurangi]=false) saldo SATU nota piutang
 * terhadap [nilai]. Mengembalikan selisih `sisaFaktur` baru terhadap yang lama,
 * atau null bila nota tidak ditemukan.
 */
suspend fun terapkanPotongNotaJualRj(
    db: KeikoDatabase, email: String, noFaktur: String, nilai: Double, kurangi: Boolean
): Double? {
    val cur = db.jualDao().selectHeadByNoTrx(noFaktur) ?: run {
        println("[ReturJual][BO] potong nota: nota $noFaktur tidak ditemukan, potongan dilewati")
        return null
    }
    // The old balance prefers sisaFaktur, then falls back to sisa, then to 0.
    val lama = cur.sisaFaktur ?: (cur.sisa ?: 0.0)
    val targetPotong = hitungSisaNotaPotong(cur.sisa, cur.sisaFaktur, nilai, kurangi)
    db.jualDao().upsertHead(
        cur.copy(
            sisa = targetPotong.sisa,
            sisaFaktur = targetPotong.sisaFaktur,
            lunas = targetPotong.lunas,
            rowVersion = maxOf(System.currentTimeMillis(), cur.rowVersion + 1),
            isSynced = 0
        )
    )
    // If the old balance is 100 and the new sisaFaktur is 70, this returns -30.
    return targetPotong.sisaFaktur - lama
}

/**
 * Terapkan efek PIUTANG terhadap [head]. `kurangi=true` memotong nota faktur
 * sebesar `nominal`; `kurangi=false` mengembalikan nilai potongan dari
 * `nominal` dan `nominalPotong`.
 */
suspend fun terapkanPiutangReturJualRj(
    db: KeikoDatabase, email: String, head: ReturJualHeadEntity, kurangi: Boolean
) {
    // The function exits without change unless the payment method cuts an invoice, the nominal is
    // non-zero and the invoice number is non-blank after trimming.
    if (!metodePotongNota(head.metodeBayar)) return
    val nominal = head.nominal ?: 0.0
    if (nominal == 0.0) return
    val noFaktur = head.noFakturPotong?.trim()?.takeIf { it.isNotEmpty() } ?: return
    // A restore gets its amount from nilaiPotongUntukRestore using nominal and nominalPotong
    // rather than the raw nominal.
    val nilai = if (kurangi) nominal else nilaiPotongUntukRestore(nominal, head.nominalPotong)
    terapkanPotongNotaJualRj(db, email, noFaktur, nilai, kurangi)
}

/** Rekonsiliasi saldo pelanggan [customer]; dilewati bila kosong atau kode umum "000". */
suspend fun perbaruiSaldoCustomerRj(db: KeikoDatabase, customer: String?) {
    // The code is trimmed first, so " 000 " is also skipped.
    val kode = customer?.trim().orEmpty()
    if (kode.isEmpty() || kode == "000") return
    RekonsiliasiSaldoPihak.pelanggan(db.customerDao(), db.jualDao(), kode)
}

fun Route.installBoReturJualRoutes(registryService: RegistryService) {
    route("/api/bo/retur-jual") {
        get("/init", BoReturJualRoutesInstallBoReturJualRoutesClosure1x1(registryService))
        get("/lookup-barang", BoReturJualRoutesInstallBoReturJualRoutesClosure1x2(registryService))
        get("/faktur-belum-lunas", BoReturJualRoutesInstallBoReturJualRoutesClosure1x3(registryService))
        get("/faktur-detail/{noTrx}", BoReturJualRoutesInstallBoReturJualRoutesClosure1x4(registryService))
        post("/simpan", BoReturJualRoutesInstallBoReturJualRoutesClosure1x5(registryService))
    }
}

internal suspend fun RoutingContext.gagalRj(message: String, status: HttpStatusCode = HttpStatusCode.BadRequest) {
    // The status is set before respond, so the BoAksiResponse(false, message) body goes out with
    // it, defaulting to 400.
    call.response.status(status)
    call.respond(BoAksiResponse(false, message))
}
/**
 * The extension gagalRj compiles to the same JVM signature as this overload, so this one needs its
 * own JVM name.
 */
@JvmName("gagalRjDari")
internal suspend fun gagalRj(ctx: RoutingContext, message: String, status: HttpStatusCode = HttpStatusCode.BadRequest) =
    ctx.gagalRj(message, status)
