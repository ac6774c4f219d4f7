/*
 * Mounts five retur-beli routes, each handled by a closure class that receives the registry, and
 * holds the helpers those handlers share. The helpers cover lenient JSON parsing, rounding,
 * timestamps, nota numbering, the hutang effect on a supplier nota, and failure replies.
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
import snr.keikopos.db.entities.ReturBeliHeadEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.repository.hitungSisaNotaPotong
import snr.keikopos.shared.repository.metodePotongNota
import snr.keikopos.shared.repository.nilaiPotongUntukRestore

/**
 * Modul Retur Beli Backoffice: route di bawah `/api/bo/retur-beli`, beserta
 * helper potong nota hutang ke supplier.
 */
internal val boRbJson = Json { ignoreUnknownKeys = true }
/**
 * Treats a null amount as 0.0.
 */
internal fun nRb(v: Double?): Double = v ?: 0.0
/**
 * Math.rint rounds halves to even, e.g. 12.3456 becomes 12.35, but 0.125 gives 12.5, which rounds
 * to 12 and so to 0.12.
 */
internal fun boRbRound2(v: Double): Double = Math.rint(v * 100.0) / 100.0
/**
 * Server local time, to the second.
 */
internal fun boRbSekarang(): String =
    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

/** Tarif untuk mengeluarkan PPN dari retur non-PKP: tarif isian, atau tarif umum PPN 11% bila kosong. */
internal fun tarifPotongPpnRb(rate: Double): Double = if (rate > 0.0) rate else 11.0

/** Nomor nota retur beli otomatis: `XX` + `yyMMdd` + urut 4 digit (XX = 2 digit awal id terminal). */
internal suspend fun KeikoDatabase.nomorNotaReturBeliBerikutnya(terminalId: String): String {
    // Uses the server's default time zone, so the date part follows the server clock.
    val now = LocalDate.now()
    // A terminal id "7" is padded to "70", then two digits each of year, month and day follow,
    // giving an 8-character prefix.
    val prefix = terminalId.take(2).padEnd(2, '0') + "%02d%02d%02d".format(now.year % 100, now.monthValue, now.dayOfMonth)
    // The highest existing number with this prefix decides the next sequence.
    val maks = returBeliDao().getMaxNoTrxWithPrefix(prefix)
    // A tail of "0041" parses to 41 and gives 42; a missing maximum, a short one or a non-numeric
    // tail restarts at 1. padStart never truncates, so sequences past 9999 get five digits.
    val seq = if (maks != null && maks.length >= prefix.length + 4)
        (maks.substring(prefix.length).toIntOrNull() ?: 0) + 1 else 1
    return prefix + seq.toString().padStart(4, '0')
}

/**
 * Terapkan efek HUTANG retur beli [head] berbayar potong nota: `kurangi=true` memotong sisa nota
 * beli `noFakturPotong` sebesar total retur, `kurangi=false` mengembalikan potongan tercatat.
 * Mengembalikan besar perubahan sisa nota, atau null bila tidak ada nota yang tersentuh.
 */
internal suspend fun terapkanHutangReturBeliRb(
    db: KeikoDatabase, email: String, head: ReturBeliHeadEntity, kurangi: Boolean
): Double? {
    // Only payment methods that metodePotongNota accepts touch a supplier nota.
    if (!metodePotongNota(head.metodeBayar)) return null
    val nominal = head.total ?: 0.0
    if (nominal == 0.0) return null
    val noFaktur = head.noFakturPotong?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Restoring uses nilaiPotongUntukRestore on the total and the recorded nominalPotong instead
    // of the plain total.
    val nilai = if (kurangi) nominal else nilaiPotongUntukRestore(nominal, head.nominalPotong)
    // A missing nota is logged and skipped, with no write and no balance update.
    val nota = db.beliDao().selectHeadByNoTrx(noFaktur) ?: run {
        println("[ReturBeli][BO] potong nota: nota $noFaktur tidak ditemukan, potongan dilewati")
        return null
    }
    // The earlier remainder prefers sisaFaktur, then sisa, then 0.
    val lama = nota.sisaFaktur ?: (nota.sisa ?: 0.0)
    val target = hitungSisaNotaPotong(nota.sisa, nota.sisaFaktur, nilai, kurangi)
    // rowVersion is at least one past the old value even if the clock is behind, and isSynced = 0
    // queues the row for sync.
    db.beliDao().upsertHead(
        nota.copy(
            sisa = target.sisa,
            sisaFaktur = target.sisaFaktur,
            lunas = target.lunas,
            rowVersion = maxOf(System.currentTimeMillis(), nota.rowVersion + 1),
            isSynced = 0,
        )
    )
    // The supplier balance is recomputed after the nota write so it sees the new remainder.
    perbaruiSaldoSupplier(db, email, nota.supplier)
    // The result is always the size of the change, e.g. lama 500000 and target 350000 when
    // reducing gives 150000.
    return boRbRound2(if (kurangi) lama - target.sisaFaktur else target.sisaFaktur - lama)
}

fun Route.installBoReturBeliRoutes(registryService: RegistryService) {
    route("/api/bo/retur-beli") {
        get("/init", BoReturBeliRoutesInstallBoReturBeliRoutesClosure1x1(registryService))
        get("/lookup-barang", BoReturBeliRoutesInstallBoReturBeliRoutesClosure1x2(registryService))
        get("/faktur-belum-lunas", BoReturBeliRoutesInstallBoReturBeliRoutesClosure1x3(registryService))
        get("/faktur-detail/{noTrx}", BoReturBeliRoutesInstallBoReturBeliRoutesClosure1x4(registryService))
        post("/simpan", BoReturBeliRoutesInstallBoReturBeliRoutesClosure1x5(registryService))
    }
}

/**
 * The status is set before the body is sent, so the reply carries both; the default status is 400.
 */
internal suspend fun RoutingContext.gagalRb(message: String, status: HttpStatusCode = HttpStatusCode.BadRequest) {
    call.response.status(status)
    call.respond(BoAksiResponse(false, message))
}

/**
 * An extension compiles to a static method that takes the receiver first, which would clash with
 * this function's JVM signature; the JvmName keeps both.
 */
@JvmName("gagalRbDari")
internal suspend fun gagalRb(ctx: RoutingContext, message: String, status: HttpStatusCode = HttpStatusCode.BadRequest) =
    ctx.gagalRb(message, status)
