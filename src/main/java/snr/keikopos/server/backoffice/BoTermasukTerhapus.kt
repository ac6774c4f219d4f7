package snr.keikopos.server.backoffice

import io.ktor.server.application.ApplicationCall

/** Baca flag "termasukTerhapus" dari query param. Default = false (exclude soft-deleted). */
fun ApplicationCall.termasukTerhapus(): Boolean {
  // Only exact "1" or "true" in any case count as true; "yes", "0" or an empty value all give
  // false.
  val v = request.queryParameters["termasukTerhapus"] ?: return false
  return v == "1" || v.equals("true", ignoreCase = true)
}
@JvmName("termasukTerhapusDari")
internal fun termasukTerhapus(call: ApplicationCall): Boolean = call.termasukTerhapus()
