/*
 * Obtains the master tenant record from the request's license token through the registry service
 * and returns it only when the request email matches that record's email. Otherwise it answers 400
 * with a message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.models.RegistrySeedRequest
import snr.keikopos.models.UsersMasterModel

/**
 * Seeding master tenant langsung dari token lisensi; email permintaan harus
 * cocok dengan email pada token. Respons berupa [UsersMasterModel].
 */
internal suspend fun RoutingContext.seedMaster(registryService: RegistryService) {
    val req = call.receive<RegistrySeedRequest>()
    val master = registryService.seedMasterDariToken(req.licenseToken)
    if (master == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(mapOf("message" to "Token lisensi tidak sah"))
        return
    }
    if (!master.email.equals(req.email.trim(), ignoreCase = true)) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(mapOf("message" to "Email tidak cocok dengan token"))
        return
    }
    call.response.status(HttpStatusCode.OK)
    call.respond(master)
}
