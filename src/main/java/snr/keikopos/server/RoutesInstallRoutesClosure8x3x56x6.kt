/*
 * Handles a batch sales upload. It resolves the tenant database from the email path parameter,
 * reads a list of sales DTOs from the request body and passes each one to terapkanPushJual in
 * order. It replies with a success map, a 500 carrying the exception message, or a 404 if no
 * tenant exists.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.JualTransactionDto

/**
 * Handler batch penjualan: terima daftar DTO penjualan dari client, lalu terapkan setiap DTO
 * ke DB tenant milik `email`. Tenant yang tidak ditemukan dijawab 404.
 */
internal class RoutesInstallRoutesClosure8x3x56x6(
    private val registryService: RegistryService,
    private val sisaAwalStore: SisaAwalStore,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.parameters["email"]!!
        val tenantDb = registryService.getTenantDb(email)

        if (tenantDb != null) {
            try {
                val transactions = call.receive<List<JualTransactionDto>>()

                // If an exception occurs partway through, the earlier DTOs have already been
                // passed to terapkanPushJual before the 500 is sent.
                for (dto in transactions) {
                    // This is queried again before every DTO rather than once for the whole batch.
                    val syncedMasukHost = RegistryService.isSyncedMasukHost(email)
                    terapkanPushJual(tenantDb, dto, syncedMasukHost, sisaAwalStore, email)
                }

                call.response.status(HttpStatusCode.OK)
                call.respond(mapOf("status" to "success"))
            } catch (e: Exception) {
                e.printStackTrace()
                // This catches both body deserialization errors and failures from any single DTO.
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error saving Jual Batch: ${e.message}")
            }
        } else {
            call.respond(HttpStatusCode.NotFound)
        }
    }
}
