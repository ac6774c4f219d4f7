/*
 * Registers the Ktor routes for tenant action logs. A tenant-facing POST parses newline-delimited
 * AksiEntry JSON and stores it through AksiLogStore. Admin GETs read back actions, the latest
 * snapshots and the differences for a time window. All three GETs take the email and window from
 * parameterJendela, and a blank email yields 400. The POST checks the tenant through
 * RegistryService before reading the body.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import snr.keikopos.shared.repository.AksiEntry

// Endpoint log aksi TENANT + potret inventaris.
//   POST /AksiLog?email=  — badan: satu objek AksiEntry JSON per baris.
//   GET  /aksi?email=&dari=&sampai=&device=&jenis=&entity=&limit=
//   GET  /aksi/potret?email=&dari=&sampai=
//   GET  /aksi/selisih?email=&dari=&sampai=

private const val BATAS_BADAN_AKSI = 1_048_576 // 1 MB per push
/**
 * Only the first 600 lines that start with "{" are decoded; any later lines are dropped without an
 * error.
 */
private const val BATAS_BARIS = 600
private const val SEHARI_MS = 24L * 60L * 60L * 1000L

/**
 * Unknown keys are ignored and lenient parsing is on, so entries carrying extra fields still
 * decode.
 */
private val jsonAksi = Json {
	ignoreUnknownKeys = true
	isLenient = true
}

fun Route.aksiLogTenantRoutes(registryService: RegistryService) {
	post("/AksiLog") {
		val email = call.parameters["email"]?.trim().orEmpty()
		if (email.isEmpty() || registryService.getByEmail(email) == null) {
			call.respond(HttpStatusCode.NotFound, mapOf("message" to "Tenant tidak ditemukan"))
			return@post
		}
		val teks = call.receiveText()
		// The limit is compared against the character count of the text, which has already been
		// fully received at this point.
		if (teks.length > BATAS_BADAN_AKSI) {
			call.respond(HttpStatusCode.PayloadTooLarge, mapOf("message" to "Badan log terlalu besar"))
			return@post
		}
		val entry = teks.lineSequence()
			.map { it.trim() }
			.filter { it.startsWith("{") }
			.take(BATAS_BARIS)
			.mapNotNull {
				// A line that fails to decode is skipped rather than failing the whole push, so
				// dikirim counts only the entries that decoded.
				runCatching {
					jsonAksi.decodeFromString<AksiEntry>(it)
				}.getOrNull()
			}
			// Email otoritatif dari parameter request — bukan dari isi entri.
			.map { it.copy(email = email) }
			.toList()
		// The response returns the store's own count next to the parsed count, letting the client
		// compare the two.
		val diterima = AksiLogStore.simpan(email, entry)
		call.respond(HttpStatusCode.OK, mapOf("diterima" to diterima, "dikirim" to entry.size))
	}
}

fun Route.aksiLogAdminRoutes() {
	get("/aksi") {
		val (email, dari, sampai) = call.parameterJendela() ?: run {
			call.respond(HttpStatusCode.BadRequest, mapOf("error" to "email diperlukan"))
			return@get
		}
		// A missing or non-numeric limit falls back to 200 and is passed on as batas.
		val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 200
		val aksi = AksiLogStore.aksi(
			email = email,
			dari = dari,
			sampai = sampai,
			device = call.request.queryParameters["device"],
			jenis = call.request.queryParameters["jenis"],
			entity = call.request.queryParameters["entity"],
			batas = limit
		)
		call.respond(HttpStatusCode.OK, AksiListResponse(email = email, dari = dari, sampai = sampai, baris = aksi))
	}

	get("/aksi/potret") {
		val (email, dari, sampai) = call.parameterJendela() ?: run {
			call.respond(HttpStatusCode.BadRequest, mapOf("error" to "email diperlukan"))
			return@get
		}
		call.respond(
			HttpStatusCode.OK,
			PotretListResponse(email = email, dari = dari, sampai = sampai, baris = AksiLogStore.potretTerakhir(email, dari, sampai))
		)
	}

	get("/aksi/selisih") {
		val (email, dari, sampai) = call.parameterJendela() ?: run {
			call.respond(HttpStatusCode.BadRequest, mapOf("error" to "email diperlukan"))
			return@get
		}
		call.respond(
			HttpStatusCode.OK,
			SelisihResponse(email = email, dari = dari, sampai = sampai, tabel = AksiLogStore.selisih(email, dari, sampai))
		)
	}
}

/** email + jendela [dari,sampai]; default sampai=now, dari=sampai-24h. null jika email kosong. */
private fun ApplicationCall.parameterJendela(): Triple<String, Long, Long>? {
	val email = request.queryParameters["email"]?.trim().orEmpty()
	if (email.isEmpty()) return null
	val sampai = request.queryParameters["sampai"]?.toLongOrNull() ?: System.currentTimeMillis()
	// With sampai=1000000000 and no dari, dari becomes 1000000000-86400000=913600000; dari is
	// never checked against sampai.
	val dari = request.queryParameters["dari"]?.toLongOrNull() ?: (sampai - SEHARI_MS)
	return Triple(email, dari, sampai)
}
