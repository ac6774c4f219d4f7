/*
 * Handles a POST that pushes one Perusahaan record into the tenant database chosen by the email
 * path parameter. After an auth check and a tenant lookup, the body is read once as text so that
 * it can be decoded twice: first as PerusahaanModel, then, if that fails, as
 * CreatePerusahaanRequest mapped onto a PerusahaanEntity. Both paths pass the entity through
 * siapkanEntitiesAmanDenganLaporan keyed on naPer, upsert only the accepted rows, and reply with
 * respondBatchPush counts.
 */
package snr.keikopos.server

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readBuffer
import kotlinx.serialization.json.Json
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.models.CreatePerusahaanRequest
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.models.toEntity
import kotlin.text.Charsets

/**
 * Used as the route handler; its only state is the injected registryService.
 */
internal class RoutesInstallRoutesClosure8x3x32(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        context.handlePerusahaanPost()
    }

    private suspend fun RoutingContext.handlePerusahaanPost() {
        // A missing email parameter throws NullPointerException here instead of giving a 4xx
        // reply.
        val email = call.parameters["email"]!!
        if (!requireValidAuth(call, email)) {
            call.respond(HttpStatusCode.Unauthorized); return
        }

        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            call.respond(HttpStatusCode.NotFound); return
        }

        // Body dibaca sebagai teks dengan charset dari Content-Type (default UTF-8).
        val charset = try { call.request.contentCharset() ?: Charsets.UTF_8 } catch (cause: BadContentTypeFormatException) { throw BadRequestException("Illegal Content-Type format: ${call.request.headers["Content-Type"]}", cause) }
        // The body is kept as one string so that both decoders below work from the same text.
        val rawBody = call.receive<ByteReadChannel>().readBuffer().readText(charset)

        // Coba parse sebagai PerusahaanModel
        val model = try {
            Json { ignoreUnknownKeys = true; isLenient = true }
                .decodeFromString<PerusahaanModel>(rawBody)
        } catch (e: Exception) {
            // Any decode failure, not only a shape mismatch, sends the request to the fallback
            // path.
            null
        }
        if (model != null) {
            // A row that matches an existing one by naPer takes the existing id, so the upsert
            // overwrites it instead of adding a duplicate. isDeleted is reset to 0 in that case.
            val report = tenantDb.siapkanEntitiesAmanDenganLaporan(
                tabel = "Perusahaan",
                entities = listOf(model.toEntity()),
                kunci = { listOf("naPer" to it.naPer) },
                idDari = { it.id },
                salinDariTombstone = { d, baris -> d.copy(id = baris.id, isDeleted = 0) },
                versiDari = { it.rowVersion }
            )
            // One timestamp is shared by every accepted row and replaces whatever rowVersion the
            // client sent.
            val sekarang = System.currentTimeMillis()
            report.diterima.forEach { item ->
                tenantDb.perusahaanDao().upsert(
                    item.copy(rowVersion = sekarang, isSynced = RegistryService.isSyncedMasukHost(email))
                )
            }
            // Returning here keeps the fallback decoder from running on a body that already
            // parsed.
            call.respondBatchPush(diterima = report.diterima.size, ditolak = report.ditolak)
            return
        }

        // Fallback ke CreatePerusahaanRequest
        val req = Json { ignoreUnknownKeys = true; isLenient = true }
            .decodeFromString<CreatePerusahaanRequest>(rawBody)

        // If the fallback decode also fails, its exception leaves the handler. npwp and promo are
        // always written empty, and pkp true is stored as 1, false as 0.
        val entity = PerusahaanEntity(
            id              = req.id,
            naPer           = req.nama,
            npwp            = "",
            deskripsi       = req.slogan,
            alamat          = req.alamat,
            tlp             = req.tlp,
            promo           = "",
            pkp             = if (req.pkp) 1 else 0,
            ppnVal          = req.ppnVal,
            resetFaktur     = req.resetFaktur,
            rowVersion      = System.currentTimeMillis(),
            isSynced        = RegistryService.isSyncedMasukHost(email)
        )
        // No versiDari is passed here, unlike the PerusahaanModel path.
        val report = tenantDb.siapkanEntitiesAmanDenganLaporan(
            tabel = "Perusahaan",
            entities = listOf(entity),
            kunci = { listOf("naPer" to it.naPer) },
            idDari = { it.id },
            salinDariTombstone = { d, baris -> d.copy(id = baris.id) }
        )
        // Unlike the model path, rows are upserted as built, keeping the rowVersion and isSynced
        // set on the entity above.
        report.diterima.forEach { tenantDb.perusahaanDao().upsert(it) }
        call.respondBatchPush(diterima = report.diterima.size, ditolak = report.ditolak)
    }
}
