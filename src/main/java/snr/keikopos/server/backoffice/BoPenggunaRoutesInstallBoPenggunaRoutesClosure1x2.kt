/*
 * Handles a back-office request that adds or edits a user in a shop's tenant database, chosen by
 * the form's email. The form's user ID and name are checked, and a user ID already held by another
 * live user is rejected. The user is then upserted with a higher row version, and every response
 * carries a BoAksiResponse with a flag and a message.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.server.RegistryService

/**
 * Tambah/ubah user back office. Password kosong dari form saat KOREKSI =
 * pertahankan password lama; saat TAMBAH wajib diisi.
 */
class BoPenggunaRoutesInstallBoPenggunaRoutesClosure1x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoUsersForm>()
            val db = tenant(registryService, req.email.trim())
                ?: return call.respond(
                    HttpStatusCode.NotFound,
                    BoAksiResponse(false, "Database toko tidak ditemukan")
                )
            val userId = req.userId.trim()
            val userName = req.userName.trim()
            if (userId.isEmpty() || userName.isEmpty()) {
                return call.respond(
                    HttpStatusCode.BadRequest,
                    BoAksiResponse(false, "User ID dan nama user wajib diisi")
                )
            }
            val lain = db.userDao().getUserByUserId(userId)
            // A null request id compares as "", so for a new user any live row with this user ID
            // is a conflict.
            if (lain != null && lain.isDeleted == 0 && lain.id != (req.id ?: "")) {
                return call.respond(
                    HttpStatusCode.Conflict,
                    BoAksiResponse(false, "User ID '$userId' sudah dipakai")
                )
            }
            // When this runs, lain is null, deleted or the same user, so reusing its id revives a
            // deleted row instead of adding a duplicate.
            val id = req.id?.takeIf { it.isNotBlank() } ?: lain?.id ?: UUID.randomUUID().toString()
            val lama = db.userDao().selectById(id)
            // An empty form password keeps the stored one; with no stored user it stays empty and
            // is rejected below.
            val password = req.password.orEmpty().ifEmpty { lama?.password } ?: ""
            if (lama == null && password.isEmpty()) {
                return call.respond(
                    HttpStatusCode.BadRequest,
                    BoAksiResponse(false, "Password wajib diisi untuk user baru")
                )
            }
            // The row version always rises, even if the clock lags: old 5000 and now 4000 gives
            // 5001.
            db.userDao().upsert(
                UserEntity(
                    id = id,
                    userId = userId,
                    userName = userName,
                    password = password,
                    level = req.level?.trim()?.takeIf { it.isNotEmpty() },
                    rowVersion = maxOf(System.currentTimeMillis(), (lama?.rowVersion ?: 0L) + 1L),
                    isDeleted = 0,
                    isSynced = 1
                )
            )
            call.respond(BoAksiResponse(true, "User '$userName' tersimpan"))
        }
    }
}
