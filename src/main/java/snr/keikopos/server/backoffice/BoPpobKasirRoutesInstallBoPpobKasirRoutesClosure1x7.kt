/*
 * Checks a PPOB transaction's status for the back office. It reads a BoPpobCheckStatusForm, finds
 * the store database from the email, and requires verified credentials and a non-blank refId
 * before querying ServerPulsaPpobProvider. Each failed check replies early with ok=false and an
 * HTTP status, so later steps can rely on a database, credentials and a refId. For prepaid checks,
 * the stored record is refreshed from the provider reply before the result is returned.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.ppob.ServerPulsaPpobProvider

/**
 * Used as a route handler; registryService is only used to look up the tenant database.
 */
internal class BoPpobKasirRoutesInstallBoPpobKasirRoutesClosure1x7(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // An unreadable body gets a 400 reply instead of the exception propagating.
            val form = try {
                call.receive<BoPpobCheckStatusForm>()
            } catch (e: Exception) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoPpobCheckStatusHasil(
                    ok = false,
                    pesan = "Payload cek status tidak terbaca",
                ))
                return
            }
            val db = tenant(registryService, form.email)
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoPpobCheckStatusHasil(
                    ok = false,
                    pesan = "Database toko tidak ditemukan",
                ))
                return
            }
            val kred = kredensial(db)
            // Missing and unverified credentials get the same 400 reply.
            if (kred == null || !kred.terverifikasi) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoPpobCheckStatusHasil(
                    ok = false,
                    pesan = "PPOB belum aktif",
                ))
                return
            }
            if (form.refId.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoPpobCheckStatusHasil(
                    ok = false,
                    pesan = "refId wajib diisi",
                ))
                return
            }
            val provider = ServerPulsaPpobProvider(kred)
            val hasil = try {
                // The comparison ignores case, so "pascabayar" also selects the postpaid call; any
                // other value, including empty, uses inquiry.
                val isPasca = form.jenis.equals("PASCABAYAR", true)
                val resp = if (isPasca) {
                    provider.checkStatusPostpaid(form.refId)
                } else {
                    provider.inquiry(form.refId)
                }
                // Only rc "00" counts as success and "39" as pending; any other code makes the
                // first result field false.
                val sukses = resp.rc == "00"
                val pending = resp.rc == "39"
                val statusPenyedia = statusPenyedia(resp)
                val sn = resp.effectiveSn
                // A null status becomes empty and so is not treated as ERROR.
                val errorNonAktif = (resp.status ?: "").equals("ERROR", true)
                // Only prepaid transactions are stored locally; an ERROR status leaves the record untouched.
                if (!isPasca && !errorNonAktif) {
                    val dao = db.mopulPrepaidDao()
                    // If no prepaid row with this refId exists, nothing is inserted.
                    val lama = dao.selectById(form.refId)
                    if (lama != null) {
                        dao.upsert(
                            lama.copy(
                                status = statusPenyedia,
                                message = resp.message ?: lama.message,
                                sn = sn ?: lama.sn,
                                tr_id = resp.tr_id ?: lama.tr_id,
                                updatedAt = System.currentTimeMillis(),
                            )
                        )
                    }
                }
                // For example, rc "39" gives a true first field and pending=true with
                // sukses=false. When the reply status is ERROR, the provider status is passed as
                // null.
                BoPpobCheckStatusHasil(
                    sukses || pending,
                    if (!errorNonAktif) statusPenyedia else null,
                    resp.message,
                    sn,
                    pending,
                    sukses,
                )
            } catch (e: Exception) {
                // Provider or database failures become an ok=false result that carries the
                // exception message.
                BoPpobCheckStatusHasil(false, pesan = e.message ?: "Cek status gagal")
            }
            // The HTTP status follows hasil.ok, so pending checks also get 200.
            call.response.status(
                if (hasil.ok) HttpStatusCode.OK else HttpStatusCode.BadRequest
            )
            call.respond(hasil)
        }
    }
}
