/*
 * Handles a back-office operator login as a Ktor route. The closure class forwards each call to
 * loginOperator, which finds the tenant database from the request email. It then tries
 * username-and-password validation, then two user-id lookups, and finally decodes the operator's
 * permission list. Each failure sets a status and responds early, so only a matched operator
 * reaches the success response, which also carries the company name read from the same tenant
 * database.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.Json
import snr.keikopos.server.RegistryService

/**
 * Holds the registry service so the route can be installed as a plain suspend function value.
 */
internal class BoAuthRoutesInstallBoAuthRoutesClosure1x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        routingContext.loginOperator(registryService)
    }
}

private suspend fun RoutingContext.loginOperator(registryService: RegistryService) {
    val req = call.receive<BoLoginOperatorRequest>()
    
    // 1. Identifikasi Tenant
    val tenantDb = registryService.getTenantDb(req.email.trim()) 
        ?: run {
            // The status is set before respond so this body is sent with 404 instead of the
            // default success status.
            call.response.status(HttpStatusCode.NotFound)
            return call.respond(BoLoginOperatorResponse(false, "Database toko tidak ditemukan. Silakan login master ulang."))
        }

    // 2. AMBIL NAMA PERUSAHAAN (Ambil data asli di DB sebagai sumber utama)
    val realPerusahaan = tenantDb.perusahaanDao().getPerusahaan()
    // Null when the company row is missing or its name is blank, and the response field is then
    // null too.
    val finalPerusahaanNama = realPerusahaan?.naPer?.trim() 
        ?.takeIf { it.isNotBlank() } 
    
    // Buang akhiran " (...)" dari nama user, mis. "Budi (Kasir)" -> "Budi"
    var cleanUsername = req.userName.trim()
    // substringBefore cuts at the first " (", so "A (B) (C)" becomes "A"; a name without a closing
    // ")" at the end stays unchanged.
    if (cleanUsername.contains(" (") && cleanUsername.endsWith(")")) {
        cleanUsername = cleanUsername.substringBefore(" (").trim()
    }
    val inputPass = req.password.trim()

    // ✅ TAHAP 1: CEK VALIDASI PRIMER (Username & Password)
    var operator = tenantDb.userDao().validateUser(cleanUsername, inputPass)

    // ✅ TAHAP 2: VALIDASI CADANGAN (Berdasarkan user_id yang dikirim lewat field username atau userId)
    if (operator == null) {
       // Prioritaskan userId dari field spesifik di JSON
        if (!req.userId.isNullOrBlank()) {
            val userById = tenantDb.userDao().getUserByUserId(req.userId.trim())
            // This fallback compares the trimmed stored password here and rejects any user whose
            // isDeleted is not 0.
            if (userById != null && userById.password.trim() == inputPass && userById.isDeleted == 0) {
                operator = userById
            }
        }
        
        // Jika masih belum ketemu, cek di field 'username'
        if (operator == null) {
            // The cleaned username is also tried as a user id, so a client that sends the id in
            // the username field still matches.
            val userByIdFallback = tenantDb.userDao().getUserByUserId(cleanUsername)
            if (userByIdFallback != null && userByIdFallback.password.trim() == inputPass && userByIdFallback.isDeleted == 0) {
                operator = userByIdFallback
            }
        }
    }

    if (operator == null) {
        call.response.status(HttpStatusCode.Unauthorized)
        return call.respond(BoLoginOperatorResponse(false, "Username atau PIN salah"))
    }

    // ✅ TAHAP 3: AMBIL IZIN AKSES
    val permissions = try {
        // A null level skips the lookup, leaving hakAkses null and the permission list empty.
        val hakAkses = operator.level?.let { tenantDb.hakAksesDao().getHakAksesByLevel(it) }
        if (hakAkses?.permissions.isNullOrBlank()) emptyList() else {
            // Permissions are stored as a JSON array of strings; malformed JSON falls into the
            // catch and yields an empty list rather than failing the login.
            Json.decodeFromString<List<String>>(hakAkses!!.permissions ?: "")
        }
    } catch (e: Exception) { emptyList() }

    // ✅ TAHAP 4: KIRIM RESPONSE
    call.respond(
        BoLoginOperatorResponse(
            success = true,
            message = "Login operator berhasil",
            userId = operator.userId,
            userName = operator.userName,
            level = operator.level,
            token = "op_${operator.userId}_${System.currentTimeMillis()}",
            permissions = permissions,
            perusahaanNama = finalPerusahaanNama
        )
    )
}
