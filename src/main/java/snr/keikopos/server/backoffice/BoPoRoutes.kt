package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import java.time.LocalDate
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService

// Quantity to order: whatever was sold beyond the current stock.
internal fun poHitungOrder(terjual: Double, stok: Double): Double =
    if (terjual > stok) terjual - stok else 0.0

// Row style class derived from order, stock and sales figures.
internal fun poGayaBaris(order: Double, stok: Double, terjual: Double): String = when {
    // Checked in order, so a negative stock with a pending order wins over the zero-stock case;
    // e.g. order 3, stock -2 gives "danger".
    order > 0.0 && stok < 0.0 -> "danger"
    order > 0.0 && stok == 0.0 -> "warn"
    order > 0.0 -> "ok"
    // Only reached when nothing needs ordering; an item with no stock and no sales is still
    // flagged.
    stok == 0.0 && terjual == 0.0 -> "warn"
    else -> ""
}

// Default period: the last 30 days up to the end of today.
internal fun poPeriodeDefault(): Pair<String, String> {
    val today = LocalDate.now()
    // The start is a bare date while the end carries a time, e.g. today 2-digit day minus 30 days
    // to "today 23:59:59".
    return today.minusDays(30L).toString() to "$today 23:59:59"
}

// Appends the end-of-day time when the date has no time part.
internal fun poSampaiLengkap(sampai: String): String =
    if (sampai.contains(" ")) sampai else "$sampai 23:59:59"

/* GET …/init */
/* GET …/stok */
fun Route.installBoPoRoutes(registryService: RegistryService) {

    route("/api/bo/purchase-order") {
        get("/init") {
            val email = emailPbDariCall(call)
            // A blank email stops here with 400 before any tenant lookup.
            if (email.isBlank()) return@get call.respond(HttpStatusCode.BadRequest, BoPoInitResponse(false, "email wajib diisi"))
            val db = tenantDb(registryService, email)
                ?: return@get call.respond(HttpStatusCode.NotFound, BoPoInitResponse(false, "Database toko tidak ditemukan"))
            // Suppliers without a name sort and display by their code, compared
            // case-insensitively.
            val suppliers = db.supplierDao().selectAllList()
                .sortedBy { (it.nama ?: it.kode).lowercase() }
                .map { BoPoSupplierOption(it.kode, it.nama ?: it.kode) }
            val (dari, sampai) = poPeriodeDefault()
            call.respond(BoPoInitResponse(true, suppliers = suppliers, defaultDari = dari, defaultSampai = sampai))
        }
        get("/stok") { BoPoStokHandler(registryService)(this) }
    }
}

/**
 * The email is trimmed before lookup, so surrounding spaces still find the tenant; null means no
 * store database.
 */
internal suspend fun tenantDb(registryService: RegistryService, email: String): KeikoDatabase? =
    registryService.getTenantDb(email.trim())
