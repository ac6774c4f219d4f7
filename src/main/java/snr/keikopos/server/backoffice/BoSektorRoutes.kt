/*
 * Serves the back-office "sektor" HTTP API in three route groups (servis, resep and spk) and holds
 * the helpers they share. List endpoints pick the tenant database by email, load all rows, then
 * filter and page them in memory. Every list response carries success, message, total, page and
 * pageSize, whether it succeeds or fails. SPK actions decode a JSON body and check email, SPK
 * number and status rules in a fixed order, then write inside one write transaction before sending
 * a save response. Every failure sets the HTTP status first and then sends a body with success
 * false.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.ServiceTicketDao
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis
import snr.keikopos.util.DateTimeUtils

/**
 * Endpoint baca daftar "Sektor Servis". Hanya `GET`, tanpa mutasi.
 */

private suspend fun RoutingContext.gagal(page: Int, pageSize: Int, message: String, http: HttpStatusCode) {
    // The status is set before respond, so the error body goes out with this code.
    call.response.status(http)
    call.respond(BoSektorServisListResponse(success = false, message = message, total = 0, page = page, pageSize = pageSize, items = emptyList()))
}

/**
 * Lists service tickets for one store, joining each ticket to its device and the device's customer
 * through in-memory maps.
 */
internal suspend fun RoutingContext.boSektorServisList(registryService: RegistryService) {
    // GET requests have no body here, so the email can only come from the request header.
    val email = emailSektor(call, null)
    val q = call.request.queryParameters["q"]?.trim().orEmpty()
    val status = call.request.queryParameters["status"]?.trim().orEmpty()
    // A missing, non-numeric or below-1 page becomes 1. A missing pageSize becomes 50, and any
    // given pageSize is clamped to 1..200.
    val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50

    if (email.isBlank()) { gagal(page, pageSize, "email wajib diisi", HttpStatusCode.BadRequest); return }
    // An unknown store yields 404, and the handler stops before any DAO is touched.
    val db = tenant(registryService, email) ?: run {
        gagal(page, pageSize, "Database toko tidak ditemukan", HttpStatusCode.NotFound); return
    }

    // All history rows, devices and customers are loaded once. associateBy keeps the last row when
    // two share an id or kode.
    val semua = db.serviceTicketDao().selectRiwayat()
    val deviceById = db.deviceCustomerDao().selectAll().associateBy { it.id }
    val pelangganByKode = db.customerDao().selectAllList().associateBy { it.kode }

    // The status filter is an exact, case-insensitive match. The q filter is a substring match
    // over ticket fields and, when the device exists, over device fields and the customer name. A
    // ticket whose device is missing can match only on its own fields.
    val tersaring = semua.filter { t ->
        if (status.isNotBlank() && !t.status.equals(status, ignoreCase = true)) return@filter false
        if (q.isBlank()) return@filter true
        val d = deviceById[t.deviceId]
        t.noTicket.contains(q, ignoreCase = true) ||
            sektorBersih(t.catatan).contains(q, ignoreCase = true) ||
            sektorBersih(t.teknisi).contains(q, ignoreCase = true) ||
            (d != null && (
                sektorBersih(d.merek).contains(q, ignoreCase = true) ||
                sektorBersih(d.model).contains(q, ignoreCase = true) ||
                sektorBersih(d.serialNumber).contains(q, ignoreCase = true) ||
                sektorBersih(d.noPolisi).contains(q, ignoreCase = true) ||
                pelangganByKode[d.customerKode]?.nama?.contains(q, ignoreCase = true) == true
            ))
    }

    // The total is taken before paging, so it counts every match rather than only the rows on this
    // page.
    val total = tersaring.size
    // Offset example: page 2 with pageSize 50 starts at index 50.
    val dari = ((page - 1) * pageSize).coerceAtLeast(0)
    // A page past the end gives an empty list with the real total, not an error.
    val halaman = if (dari >= tersaring.size) emptyList()
        else tersaring.subList(dari, minOf(dari + pageSize, tersaring.size))

    // For perangkat, a blank merek or model is dropped and the rest are joined with a space, so
    // merek "Honda" with a blank model gives "Honda". If both are blank, tipeDevice is used
    // instead. A null estimasiBiaya is reported as 0.0.
    val list = halaman.map { t ->
        val d = deviceById[t.deviceId]
        BoSektorServisRow(
            id = t.id, noTicket = t.noTicket, deviceId = sektorBersih(t.deviceId),
            pelanggan = d?.let { pelangganByKode[it.customerKode]?.nama }.orEmpty(),
            perangkat = listOfNotNull(d?.merek?.ifBlank { null }, d?.model?.ifBlank { null })
                .joinToString(" ").ifBlank { sektorBersih(d?.tipeDevice) },
            noPolisi = sektorBersih(d?.noPolisi),
            status = t.status,
            estimasiBiaya = t.estimasiBiaya ?: 0.0,
            estimasiSelesai = sektorBersih(t.estimasiSelesai),
            totalPart = t.totalPart, totalJasa = t.totalJasa, totalBiaya = t.totalBiaya,
            teknisi = sektorBersih(t.teknisi), catatan = sektorBersih(t.catatan),
            tglMasuk = sektorBersih(t.tglMasuk), tglSelesai = sektorBersih(t.tglSelesai),
            noTrx = sektorBersih(t.noTrx), mekanikId = sektorBersih(t.mekanikId),
            isDeleted = t.isDeleted,
        )
    }
    // success is true even when the list is empty.
    call.respond(BoSektorServisListResponse(success = true, message = "", total = total, page = page, pageSize = pageSize, items = list))
}

/** Daftar resep (head) toko; mendukung pencarian & pagination. */
internal suspend fun RoutingContext.boSektorResepList(registryService: RegistryService) {
    // The header email wins, and there is no body email to fall back on.
    val email = call.emailSektor(null)
    val q = call.request.queryParameters["q"]?.trim().orEmpty()
    // A missing, non-numeric or below-1 page becomes 1, so the offset below cannot start before
    // the first row.
    val page = (call.request.queryParameters["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    // Page size defaults to 50 and is clamped to 1..200, which caps the rows in one response.
    val pageSize = (call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50).coerceIn(1, 200)

    // Failure replies keep the success shape: flag false, total 0, echoing the clamped page and
    // pageSize.
    suspend fun gagal(message: String, http: HttpStatusCode) {
        call.response.status(http)
        // The response type is passed explicitly as TypeInfo instead of being inferred at the call
        // site.
        call.respond(BoSektorResepListResponse(false, message, 0, page, pageSize, emptyList()), typeInfo<BoSektorResepListResponse>())
    }

    // gagal returns Unit, so returning its result ends the handler right after the error is sent.
    if (email.isBlank()) return gagal("email wajib diisi", HttpStatusCode.BadRequest)
    val db = registryService.tenant(email) ?: return gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)

    // Every head from id 0 up is loaded, then filtered and paged in memory, so total counts only
    // the matches.
    val semua = db.resepHeadDao().selectAfter(0L)
    // A blank q keeps every head. noResep is matched as stored, while the other fields are trimmed
    // and null-safe first.
    val tersaring = semua.filter { r ->
        q.isBlank() ||
            r.noResep.contains(q, true) ||
            r.namaPasien.sektorBersih().contains(q, true) ||
            r.namaDokter.sektorBersih().contains(q, true) ||
            r.noTrxJual.sektorBersih().contains(q, true)
    }
    val total = tersaring.size
    // Offset example: page 3 with pageSize 50 starts at row 100. A negative product is clamped to
    // 0.
    val dari = ((page - 1) * pageSize).coerceAtLeast(0)
    // A page past the end returns an empty list with the real total, not an error.
    val items = if (dari >= tersaring.size) emptyList()
    else tersaring.subList(dari, minOf(dari + pageSize, tersaring.size))

    // Each page row is mapped field by field, and nullable text fields become trimmed, never-null
    // strings.
    call.respond(
        BoSektorResepListResponse(
            true, "", total, page, pageSize,
            items.map { r ->
                BoSektorResepRow(
                    id = r.id, noResep = r.noResep,
                    tglResep = r.tglResep.sektorBersih(), namaDokter = r.namaDokter.sektorBersih(),
                    sipDokter = r.sipDokter.sektorBersih(), alamatDokter = r.alamatDokter.sektorBersih(),
                    namaPasien = r.namaPasien.sektorBersih(), umurPasien = r.umurPasien.sektorBersih(),
                    alamatPasien = r.alamatPasien.sektorBersih(), teleponPasien = r.teleponPasien.sektorBersih(),
                    status = r.status, iter = r.iter, maxIter = r.maxIter,
                    noTrxJual = r.noTrxJual.sektorBersih(), keterangan = r.keterangan.sektorBersih(),
                    isDeleted = r.isDeleted,
                )
            },
        ),
        typeInfo<BoSektorResepListResponse>(),
    )
}

/**
 * Records a payment on a TITIP SPK. Checks run in order: body, email, noSpk, a positive amount,
 * store, SPK exists, not voided, type TITIP. Each failed check stops with its own message.
 */
private suspend fun RoutingContext.bayarSektor(registryService: RegistryService) {
    // An empty or undecodable body becomes null here, and the handler answers 400.
    val body = call.bodySektor { boSektorJson.decodeFromString<BoSektorSpkAksiRequest>(it) }
    if (body == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(BoSektorSimpanResponse(false, "Body bayar tidak valid"))
        return
    }
    val email = call.emailSektor(body.email)
    // This resolves to the RoutingContext gagal overload, whose status defaults to 400.
    if (email.isBlank()) { gagal("email wajib diisi"); return }
    val noSpk = body.noSpk.trim()
    if (noSpk.isEmpty()) { gagal("noSpk wajib diisi"); return }
    // A zero or negative amount is rejected before the database is opened.
    if (body.jumlah <= 0.0) { gagal("Jumlah bayar harus lebih dari 0"); return }

    val db = registryService.tenant(email) ?: run {
        gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
        return
    }
    val spk = db.productionOrderDao().selectByNoSpk(noSpk) ?: run {
        gagal("SPK $noSpk tidak ditemukan", HttpStatusCode.NotFound)
        return
    }
    // Voided SPKs are rejected before any write, so payments attach only to live TITIP orders.
    if (spk.isDeleted != 0) { gagal("SPK $noSpk sudah di-void"); return }
    // The type check is case-sensitive, so only the exact value "TITIP" passes.
    if (spk.tipeProduksi != "TITIP") { gagal("Bayar jasa hanya untuk SPK TITIP"); return }

    // A missing or blank jenis is recorded as CICILAN.
    val jenis = body.jenis.sektorBersih().ifBlank { "CICILAN" }.uppercase()
    // Withholding applies only to non-DP payments and is clamped to 0..jumlah, so net paid never
    // goes negative.
    val pph = if (jenis == "DP") 0.0 else body.pph23.coerceIn(0.0, body.jumlah)
    // The version is at least one above the stored rowVersion even if the clock is behind, so a
    // write never reuses or lowers the version.
    val versi = maxOf(System.currentTimeMillis(), spk.rowVersion + 1)
    // The sync flag is read once, before the transaction, and passed into the write.
    val synced = RegistryService.isSyncedMasukHost(email)
    // A blank or missing userId is recorded as "BO".
    val buatOleh = body.userId.sektorBersih().ifBlank { "BO" }
    // tanggal stays in epoch millis and defaults to the current time.
    val tanggal = body.tanggal ?: System.currentTimeMillis()
    // A client-supplied payment id is kept; a new UUID is made only when it is blank.
    val bayarId = body.idPembayaran.sektorBersih().ifBlank { sektorUuid() }

    // null on success, otherwise the error message to report
    val error = db.dalamTransaksiTulis(
        BoSektorRoutesInstallBoSektorRoutesPesanClosure3x10x1(
            db, bayarId, noSpk, tanggal, body.jumlah, pph, body, jenis, buatOleh, versi, synced, spk,
        ),
    )
    // A non-null result from the transaction becomes a 400 carrying its text. The success message
    // truncates the amount, so 1500.75 shows as 1500.
    if (error != null) gagal(error.toString())
    else call.respond(BoSektorSimpanResponse(true, "Bayar $jenis ${body.jumlah.toLong()} untuk SPK $noSpk", spk.id, noSpk))
}

/**
 * Defaults to 400; callers pass 404 when the tenant or SPK is absent.
 */
private suspend fun RoutingContext.gagal(message: String, http: HttpStatusCode = HttpStatusCode.BadRequest) {
    call.response.status(http)
    call.respond(BoSektorSimpanResponse(false, message))
}

/**
 * Starts an SPK whose status allows it. It follows the same check order as payment (body, email,
 * noSpk, store, SPK) before the status rule is applied.
 */
private suspend fun RoutingContext.boSektorMulai(
    registryService: RegistryService,
) {
    // Binding call once lets each early return use the ApplicationCall gagal overload, which sends
    // with explicit save-response type info.
    val call = call
    // The serializer is given explicitly, so decoding does not depend on reified type inference.
    val body = call.bodySektor { boSektorJson.decodeFromString(BoSektorSpkAksiRequest.serializer(), it) }
        ?: return call.gagal("Body mulai tidak valid")
    val email = call.emailSektor(body.email)
    if (email.isBlank()) return call.gagal("email wajib diisi")
    val noSpk = body.noSpk.trim()
    if (noSpk.isEmpty()) return call.gagal("noSpk wajib diisi")
    val db = registryService.tenant(email)
        ?: return call.gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound)
    val spk = db.productionOrderDao().selectByNoSpk(noSpk)
        ?: return call.gagal("SPK $noSpk tidak ditemukan", HttpStatusCode.NotFound)
    // boSpkBisaMulai accepts only a non-deleted SPK whose status is OPEN.
    if (!boSpkBisaMulai(spk)) return call.gagal("Mulai hanya untuk SPK OPEN")
    // The new row version is the current time, but never at or below the stored one: with
    // rowVersion 2000 and a clock reading 1500, it becomes 2001, so it always grows even if the
    // clock is behind.
    val versi = maxOf(System.currentTimeMillis(), spk.rowVersion + 1L)
    // The sync flag is evaluated before the transaction and passed into it.
    val synced = RegistryService.isSyncedMasukHost(email)
    // A blank userId falls back to "BO".
    val userId = body.userId.sektorBersih().ifBlank { "BO" }
    // A supplied date that cannot be formatted falls back to the current time, the same as an
    // absent one.
    val tanggal = body.tanggal?.let { millis ->
        DateTimeUtils.millisKeStringTanggal(millis) ?: sektorSekarang()
    } ?: sektorSekarang()
    // The SPK update runs inside one write transaction, and the success response is sent only
    // after it returns.
    db.dalamTransaksiTulis(
        BoSektorRoutesInstallBoSektorRoutesClosure3x14x1(db, spk, noSpk, userId, body, synced, tanggal, versi)
    )
    // spk.id comes from the row read before the update, which the transaction does not reassign
    // here.
    call.respond(
        BoSektorSimpanResponse(true, "SPK $noSpk dimulai", spk.id, noSpk),
        simpanTypeInfo(),
    )
}

/**
 * Sets the status before the body goes out, defaulting to 400 Bad Request.
 */
private suspend fun ApplicationCall.gagal(
    message: String,
    http: HttpStatusCode = HttpStatusCode.BadRequest,
) {
    // The status must be set before respond so the body is sent with it.
    response.status(http)
    respond(BoSektorSimpanResponse(false, message), simpanTypeInfo())
}

/**
 * Shared by every save-style reply so they all serialize as BoSektorSimpanResponse.
 */
private fun simpanTypeInfo(): TypeInfo = typeInfo<BoSektorSimpanResponse>()

private const val SEKTOR_BATAS_PAGE_SIZE = 200

/**
 * With ignoreUnknownKeys, bodies carrying extra fields still decode. A body missing a required
 * field still throws, which bodySektor turns into null.
 */
internal val boSektorJson = Json {
    ignoreUnknownKeys = true
}

// ── Helper bersama ───────────────────────────────────────────────────────────

internal fun sektorSekarang(): String =
    java.time.LocalDateTime.now()
        .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

/**
 * Gives an ISO date in the server's local zone, for example the yyyy-MM-dd form.
 */
internal fun sektorHariIni(): String = java.time.LocalDate.now().toString()

/**
 * A random version-4 UUID string, used when a client gives no id.
 */
internal fun sektorUuid(): String = java.util.UUID.randomUUID().toString()

/**
 * A null becomes an empty string, and any other value is trimmed. Every "bersih" field in this
 * file passes through here.
 */
internal fun sektorBersih(nilai: String?): String = nilai?.trim().orEmpty()
/**
 * JvmName keeps this extension from clashing with the top-level function, since both would compile
 * to the same static signature.
 */
@JvmName("sektorBersihExt")
internal fun String?.sektorBersih(): String = sektorBersih(this)

// Nomor tiket berikutnya: angka TK- terbesar + 1.
internal suspend fun nomorTiketBerikutnya(dao: ServiceTicketDao): String {
    // All tickets are scanned, and only numbers of the exact form TK-digits count. TK-0009 and
    // TK-12 give 12, so the next number is "TK-0013". With no match the result is "TK-0001". Past
    // 9999 the number simply grows wider, and digit runs too long for Int are skipped.
    val semua = dao.selectAfter(0L)
    val terakhir = semua.mapNotNull {
        Regex("^TK-(\\d+)$").matchEntire(it.noTicket)?.groupValues?.get(1)?.toIntOrNull()
    }.maxOrNull() ?: 0
    return "TK-%04d".format(terakhir + 1)
}

// ── Helper SPK (izin ubah + nomor) ───────────────────────────────────────────

/** Rekanan SPK TITIP tidak boleh diubah bila sudah ada hasil. */
internal fun boSpkBolehUbahRekanan(spk: snr.keikopos.db.entities.ProductionOrderEntity, adaHasil: Boolean): Boolean =
    spk.tipeProduksi != "TITIP" || !adaHasil

/**
 * The prefix holds the current date as yyMMdd, so the sequence starts again each day.
 */
internal suspend fun nomorNotaTitipBerikutnya(dao: snr.keikopos.db.dao.ProductionOrderDao): String {
    val prefix = "NT-${java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("yyMMdd"))}-"
    // The largest stored nota with today's prefix supplies the counter. A suffix of "0007" gives
    // 8, and a missing or non-numeric suffix gives 1.
    val posisi = (dao.getMaxNoNotaWithPrefix(prefix)
        ?.removePrefix(prefix)?.toIntOrNull() ?: 0) + 1
    return "$prefix${posisi.toString().padStart(4, '0')}"
}

/**
 * The prefix is SPK- followed by today's date without hyphens. The number after the last hyphen is
 * incremented, so "...-041" becomes "...-042". With no SPK today it starts at "001".
 */
internal suspend fun nomorSpkBerikutnya(dao: snr.keikopos.db.dao.ProductionOrderDao): String {
    val prefix = "SPK-${sektorHariIni().replace("-", "")}-"
    val terakhir = dao.getMaxNoSpkWithPrefix(prefix)
    val urut = terakhir?.split("-")?.lastOrNull()?.toIntOrNull()?.plus(1) ?: 1
    return "$prefix${urut.toString().padStart(3, '0')}"
}

/** Syarat aksi SPK menurut status. */
internal fun boSpkBisaMulai(spk: snr.keikopos.db.entities.ProductionOrderEntity) =
    spk.isDeleted == 0 && spk.status == "OPEN"

// Selesai tidak berlaku untuk SPK TITIP.
internal fun boSpkBisaSelesai(spk: snr.keikopos.db.entities.ProductionOrderEntity) =
    spk.isDeleted == 0 &&
        spk.status == "IN_PROGRESS" &&
        spk.tipeProduksi != "TITIP"

/**
 * Cancelling is allowed only from OPEN or IN_PROGRESS, and never on a deleted SPK.
 */
internal fun boSpkBisaBatal(spk: snr.keikopos.db.entities.ProductionOrderEntity) =
    spk.isDeleted == 0 &&
        spk.status in setOf(
            "OPEN",
            "IN_PROGRESS"
        )

/**
 * Receiving is allowed for any non-deleted status except CANCELLED.
 */
internal fun boSpkBisaTerima(spk: snr.keikopos.db.entities.ProductionOrderEntity) =
    spk.isDeleted == 0 && spk.status != "CANCELLED"

// ── Entry point ──────────────────────────────────────────────────────────────

fun Route.installBoSektorRoutes(registryService: RegistryService) {
    // The servis and resep groups share the same shape: init, riwayat, detail, simpan, hapus and
    // undelete.
    route("/api/bo/sektor/servis") {
        get("/init", BoSektorRoutesInstallBoSektorRoutesClosure1x1(registryService))
        get("/riwayat") { boSektorServisList(registryService) }
        get("/detail/{id}", BoSektorRoutesInstallBoSektorRoutesClosure1x3(registryService))
        post("/simpan") { boSektorSimpan(registryService) }
        post("/hapus", BoSektorRoutesInstallBoSektorRoutesClosure1x5(registryService))
        post("/undelete/{id}", BoSektorRoutesInstallBoSektorRoutesClosure1x6(registryService))
    }
    // riwayat here is served by boSektorResepList, above.
    route("/api/bo/sektor/resep") {
        get("/init", BoSektorRoutesInstallBoSektorRoutesClosure2x1(registryService))
        get("/riwayat") { boSektorResepList(registryService) }
        get("/detail/{id}", BoSektorRoutesInstallBoSektorRoutesClosure2x3(registryService))
        post("/simpan") { simpanResep(registryService) }
        post("/hapus", BoSektorRoutesInstallBoSektorRoutesClosure2x5(registryService))
        post("/undelete/{id}", BoSektorRoutesInstallBoSektorRoutesClosure2x6(registryService))
    }
    // Besides the same basic routes, the SPK group carries the workflow actions (materials,
    // receiving, payment, start, finish, cancel, ship) that the boSpkBisa checks guard.
    route("/api/bo/sektor/spk") {
        get("/init", BoSektorRoutesInstallBoSektorRoutesClosure3x1(registryService))
        get("/riwayat", BoSektorRoutesInstallBoSektorRoutesClosure3x2(registryService))
        get("/detail/{id}", BoSektorRoutesInstallBoSektorRoutesClosure3x3(registryService))
        post("/simpan") { boSektorSimpanHandler(registryService, this) }
        post("/edit") { BoSektorSpkEditRoute(registryService)(this) }
        post("/bahan") { boSektorSpkSerahBahan(registryService) }
        post("/serah-bahan") { handleSpkSerahBahan(registryService) }
        post("/terima-hasil") { BoSektorSpkTerimaHandler(registryService).handle(this) }
        post("/tutup", BoSektorRoutesInstallBoSektorRoutesClosure3x9(registryService))
        // Handled by bayarSektor in this file.
        post("/bayar") { bayarSektor(registryService) }
        post("/batal-bayar") { batalBayar(registryService) }
        post("/jaminan") { handleBoSektorSpkAksi(registryService) }
        post("/retur") { BoSektorSpkReturHandler(registryService).handle(this) }
        // Handled by boSektorMulai in this file.
        post("/mulai") { boSektorMulai(registryService) }
        post("/overhead") { BoSektorOverheadPostHandler(registryService)(this) }
        post("/selesai") { selesaiSpk(registryService) }
        post("/batal", boSektorSpkBatalRoute(registryService))
        post("/kirim", BoSektorInstall3Lambda18(registryService))
        post("/terima") { terimaSpk(registryService) }
        post("/koreksi-terima") { boSektorKoreksiTerima(registryService) }
        post("/batal-terima") { batalTerima(registryService) }
        post("/hapus", BoSektorRoutesInstallBoSektorRoutesClosure3x22(registryService))
        post("/undelete/{id}", BoSektorRoutesInstallBoSektorRoutesClosure3x23(registryService))
    }

    // Trims the email before asking the registry for the tenant database, so surrounding spaces do
    // not cause a missed lookup.
    suspend fun tenant(email: String): KeikoDatabase? =
        registryService.getTenantDb(email.trim())
}

/**
 * JvmName keeps this from clashing with the top-level emailSektor(RoutingCall, String?), which
 * compiles to the same static signature.
 */
@JvmName("emailSektorCall")
internal fun RoutingCall.emailSektor(bodyEmail: String?): String {
    // A non-blank header email always wins over the body email.
    val headerEmail = emailPbDariCall()
    // The body email is used only when the header is blank, and it is trimmed. If both are missing
    // the result is empty, which callers answer with 400.
    return if (headerEmail.isNotBlank()) headerEmail else sektorBersih(bodyEmail)
}

/**
 * Plain-function form of the extension above.
 */
internal fun emailSektor(call: RoutingCall, bodyEmail: String?): String = call.emailSektor(bodyEmail)

// Body kosong atau gagal dibaca/diurai menghasilkan null.
@JvmName("bodySektorCall")
internal suspend fun <T> RoutingCall.bodySektor(parser: (String) -> T): T? =
    try {
        // The whole body is read as text before parsing.
        val text = receiveText()
        // A blank body returns null without calling the parser.
        if (text.isBlank()) null else parser(text)
    } catch (_: Exception) {
        // Any exception from reading or from the parser also gives null, so callers handle a
        // single null case.
        null
    }

/**
 * Plain-function form of the extension above.
 */
internal suspend fun <T> bodySektor(call: RoutingCall, parser: (String) -> T): T? = call.bodySektor(parser)
