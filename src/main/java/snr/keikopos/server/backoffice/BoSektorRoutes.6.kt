package snr.keikopos.server.backoffice

import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.Json
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.ServiceTicketDao
import snr.keikopos.server.RegistryService

private const val SEKTOR_BATAS_PAGE_SIZE = 200

private val boSektorJson = Json {
    ignoreUnknownKeys = true
}

// ── Helper bersama ───────────────────────────────────────────────────────────

private fun sektorSekarang(): String =
    java.time.LocalDateTime.now()
        .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

private fun sektorHariIni(): String = java.time.LocalDate.now().toString()

internal fun sektorUuid(): String = java.util.UUID.randomUUID().toString()

private fun sektorBersih(nilai: String?): String = nilai?.trim().orEmpty()

// Nomor tiket berikutnya: angka TK- terbesar + 1.
private suspend fun nomorTiketBerikutnya(dao: ServiceTicketDao): String {
    val semua = dao.selectAfter(0L)
    val terakhir = semua.mapNotNull {
        Regex("^TK-(\\d+)$").matchEntire(it.noTicket)?.groupValues?.get(1)?.toIntOrNull()
    }.maxOrNull() ?: 0
    return "TK-%04d".format(terakhir + 1)
}

// ── Helper SPK (izin ubah + nomor) ───────────────────────────────────────────

/** Rekanan SPK TITIP tidak boleh diubah bila sudah ada hasil. */
internal fun boSpkBolehUbahRekanan(spk: snr.keikopos.db.entities.ProductionOrderEntity, adaHasil: Boolean): Boolean =
    spk.tipeProduksi != "TITIP" || !adaHasil

private suspend fun nomorNotaTitipBerikutnya(dao: snr.keikopos.db.dao.ProductionOrderDao): String {
    val prefix = "NT-${java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("yyMMdd"))}-"
    val posisi = (dao.getMaxNoNotaWithPrefix(prefix)
        ?.removePrefix(prefix)?.toIntOrNull() ?: 0) + 1
    return "$prefix${posisi.toString().padStart(4, '0')}"
}

private suspend fun nomorSpkBerikutnya(dao: snr.keikopos.db.dao.ProductionOrderDao): String {
    val prefix = "SPK-${sektorHariIni().replace("-", "")}-"
    val terakhir = dao.getMaxNoSpkWithPrefix(prefix)
    val urut = terakhir?.split("-")?.lastOrNull()?.toIntOrNull()?.plus(1) ?: 1
    return "$prefix${urut.toString().padStart(3, '0')}"
}

/** Syarat aksi SPK menurut status. */
internal fun boSpkBisaMulai(spk: snr.keikopos.db.entities.ProductionOrderEntity) =
    spk.isDeleted == 0 && spk.status == "OPEN"

// Selesai tidak berlaku untuk SPK TITIP.
internal fun boSpkBisaSelesai(spk: snr.keikopos.db.entities.ProductionOrderEntity) =
    spk.isDeleted == 0 &&
        spk.status == "IN_PROGRESS" &&
        spk.tipeProduksi != "TITIP"

internal fun boSpkBisaBatal(spk: snr.keikopos.db.entities.ProductionOrderEntity) =
    spk.isDeleted == 0 &&
        spk.status in setOf(
            "OPEN",
            "IN_PROGRESS"
        )

internal fun boSpkBisaTerima(spk: snr.keikopos.db.entities.ProductionOrderEntity) =
    spk.isDeleted == 0 && spk.status != "CANCELLED"

// ── Entry point ──────────────────────────────────────────────────────────────

fun Route.installBoSektorRoutes(registryService: RegistryService) {
    route("/api/bo/sektor/servis") {
        get("/init", BoSektorRoutesInstallBoSektorRoutesClosure1x1(registryService))
        get("/riwayat", BoSektorRoutesInstallBoSektorRoutesClosure1x2(registryService))
        get("/detail/{id}", BoSektorRoutesInstallBoSektorRoutesClosure1x3(registryService))
        post("/simpan", BoSektorRoutesInstallBoSektorRoutesClosure1x4(registryService))
        post("/hapus", BoSektorRoutesInstallBoSektorRoutesClosure1x5(registryService))
        post("/undelete/{id}", BoSektorRoutesInstallBoSektorRoutesClosure1x6(registryService))
    }
    route("/api/bo/sektor/resep") {
        get("/init", BoSektorRoutesInstallBoSektorRoutesClosure2x1(registryService))
        get("/riwayat", BoSektorRoutesInstallBoSektorRoutesClosure2x2(registryService))
        get("/detail/{id}", BoSektorRoutesInstallBoSektorRoutesClosure2x3(registryService))
        post("/simpan", BoSektorRoutesInstallBoSektorRoutesClosure2x4(registryService))
        post("/hapus", BoSektorRoutesInstallBoSektorRoutesClosure2x5(registryService))
        post("/undelete/{id}", BoSektorRoutesInstallBoSektorRoutesClosure2x6(registryService))
    }
    route("/api/bo/sektor/spk") {
        get("/init", BoSektorRoutesInstallBoSektorRoutesClosure3x1(registryService))
        get("/riwayat", BoSektorRoutesInstallBoSektorRoutesClosure3x2(registryService))
        get("/detail/{id}", BoSektorRoutesInstallBoSektorRoutesClosure3x3(registryService))
        post("/simpan", BoSektorRoutesInstallBoSektorRoutesClosure3x4(registryService))
        post("/edit", BoSektorRoutesInstallBoSektorRoutesClosure3x5(registryService))
        post("/bahan", BoSektorRoutesInstallBoSektorRoutesClosure3x6(registryService))
        post("/serah-bahan", BoSektorRoutesInstallBoSektorRoutesClosure3x7(registryService))
        post("/terima-hasil", BoSektorRoutesInstallBoSektorRoutesClosure3x8(registryService))
        post("/tutup", BoSektorRoutesInstallBoSektorRoutesClosure3x9(registryService))
        post("/bayar", BoSektorRoutesInstallBoSektorRoutesClosure3x10(registryService))
        post("/batal-bayar", BoSektorRoutesInstallBoSektorRoutesClosure3x11(registryService))
        post("/jaminan", BoSektorRoutesInstallBoSektorRoutesClosure3x12(registryService))
        post("/retur", BoSektorRoutesInstallBoSektorRoutesClosure3x13(registryService))
        post("/mulai", BoSektorRoutesInstallBoSektorRoutesClosure3x14(registryService))
        post("/overhead", BoSektorRoutesInstallBoSektorRoutesClosure3x15(registryService))
        post("/selesai", BoSektorRoutesInstallBoSektorRoutesClosure3x16(registryService))
        post("/batal", BoSektorRoutesInstallBoSektorRoutesClosure3x17(registryService))
        post("/kirim", BoSektorRoutesInstallBoSektorRoutesClosure3x18(registryService))
        post("/terima", BoSektorRoutesInstallBoSektorRoutesClosure3x19(registryService))
        post("/koreksi-terima", BoSektorRoutesInstallBoSektorRoutesClosure3x20(registryService))
        post("/batal-terima", BoSektorRoutesInstallBoSektorRoutesClosure3x21(registryService))
        post("/hapus", BoSektorRoutesInstallBoSektorRoutesClosure3x22(registryService))
        post("/undelete/{id}", BoSektorRoutesInstallBoSektorRoutesClosure3x23(registryService))
    }

    suspend fun tenant(email: String): KeikoDatabase =
        registryService.getTenantDb(email.trim())

    fun RoutingCall.emailSektor(bodyEmail: String?): String {
        val headerEmail = emailPbDariCall()
        return if (headerEmail.isNotBlank()) headerEmail else sektorBersih(bodyEmail)
    }

    // Body kosong atau gagal dibaca/diurai menghasilkan null.
    suspend fun <T> RoutingCall.bodySektor(parser: (String) -> T): T? =
        try {
            val text = receiveText()
            if (text.isBlank()) null else parser(text)
        } catch (_: Exception) {
            null
        }
}
