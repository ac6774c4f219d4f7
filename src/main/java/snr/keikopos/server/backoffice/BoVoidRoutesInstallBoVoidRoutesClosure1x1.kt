/*
 * Voids a sale note, identified by the noTrx path parameter, in the store database chosen by the
 * caller's email. The body is read once as text and reused for two purposes: as a fallback source
 * for the email and as the void payload. A missing database or note answers 404. An
 * already-deleted note answers success without changing anything. Otherwise the write work is
 * handed to dalamTransaksiTulis.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readBuffer
import io.ktor.utils.io.core.readText

import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Handler POST void nota: membaca body, menentukan email dan payload,
 * lalu menandai nota sebagai void di database toko.
 */
internal class BoVoidRoutesInstallBoVoidRoutesClosure1x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend operator fun invoke(call: RoutingContext) {
    // A missing noTrx becomes an empty string instead of failing here, so the head lookup below
    // decides the outcome.
    val noTrx = call.call.parameters["noTrx"]?.trim().orEmpty()
    // A malformed Content-Type becomes a 400 via BadRequestException, and a header without a
    // charset falls back to UTF-8.
    val charset = try {
        call.call.request.contentCharset() ?: Charsets.UTF_8
    } catch (ex: BadContentTypeFormatException) {
        throw BadRequestException(
            "Illegal Content-Type format: ${call.call.request.headers["Content-Type"]}",
            ex,
        )
    }
    // The body is read once and kept as text so that both decodes below can use it.
    val teksBody = call.call.receive<ByteReadChannel>()
        .readBuffer()
        .readText(charset)
    // The email query parameter takes precedence over the X-User-Email header, and a blank value
    // counts as absent.
    val emailParam = (call.call.request.queryParameters["email"]
        ?: call.call.request.headers["X-User-Email"]).orEmpty().trim()
    val email = if (emailParam.isNotBlank()) {
        emailParam
    } else {
        // The body's email is consulted only when neither the query nor the header gave one, and a
        // parse failure yields an empty email instead of an error.
        try {
            boVoidJson.decodeFromString(BoVoidRequest.serializer(), teksBody).email
                .trim()
        } catch (_: Exception) {
            ""
        }
    }
    // A blank or unparsable body falls back to a default BoVoidJualPayload, so the void still
    // proceeds.
    val payload = if (teksBody.isBlank()) {
        BoVoidJualPayload()
    } else {
        try {
            boVoidJson.decodeFromString(
                BoVoidJualPayload.serializer(),
                teksBody,
            )
        } catch (_: Exception) {
            BoVoidJualPayload()
        }
    }
    // resolve tenant DB via RegistryService
    val db = tenant(registryService,email)
    if (db == null) {
        call.call.response.status(HttpStatusCode.NotFound)
        call.call.respond(
            BoAksiResponse(
                success = false,
                message = "Database toko tidak ditemukan",
            ),
        )
        return
    }
    val head = db.jualDao().selectHeadByNoTrx(noTrx)
    if (head == null) {
        call.call.response.status(HttpStatusCode.NotFound)
        call.call.respond(
            BoAksiResponse(
                success = false,
                message = "Nota tidak ditemukan: $noTrx",
            ),
        )
        return
    }
    // A repeated void request gets a success reply and no second write.
    if (head.isDeleted == 1) {
        call.call.respond(
            BoAksiResponse(
                success = true,
                message = "Nota sudah di-void: $noTrx",
            ),
        )
        return
    }
    val isSyncedHost = RegistryService.isSyncedMasukHost(email)
    val now = System.currentTimeMillis()
    // Both timestamps are taken once and passed in, so everything done inside the write shares the
    // same time.
    val nowIso = voidSekarang()
    dalamTransaksiTulis(
        db,
        BoVoidRoutesInstallBoVoidRoutesClosure1x1x1(db, now, head, isSyncedHost, noTrx, payload, nowIso, email),
    )
    // This reply is sent only if dalamTransaksiTulis returns without throwing.
    call.call.respond(
        BoAksiResponse(
            success = true,
            message = "Nota $noTrx di-void",
        ),
    )
} }
