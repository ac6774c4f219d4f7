package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.response.respond
import snr.keikopos.models.BarisDitolak
import snr.keikopos.models.BatchPushResponse
import snr.keikopos.models.yangTidakTersimpan
import snr.keikopos.server.monitor.MonitorServer
import snr.keikopos.server.monitor.tandaiHasilPushSudahDicatat

/** Header respons batch-push yang membawa jam server (epoch ms). */
const val HEADER_JAM_SERVER = "X-Keiko-Jam-Server"

/** 200 bila semua baris tersimpan; 422 bila ada yang tidak tersimpan. */
fun statusBatchPush(ditolak: List<BarisDitolak>): HttpStatusCode =
    if (yangTidakTersimpan(ditolak).isEmpty()) HttpStatusCode.OK else HttpStatusCode.UnprocessableEntity

/** Ringkasan hasil push untuk keterangan monitor. */
fun ringkasHasilPush(entity: String?, diterima: Int, ditolak: List<BarisDitolak>): String = buildString {
    // A null or blank entity falls back to "Batch".
    append(entity?.trim()?.ifBlank { null } ?: "Batch")
    append(": ").append(diterima).append(" diterima")
    if (ditolak.isNotEmpty()) {
        append("; ").append(ditolak.size).append(" ditolak")
        // Groups rejections by sebab. Three accepted rows and two rejections with the same sebab
        // give ": 3 diterima; 2 ditolak (<sebab>×2)".
        val perSebab = ditolak.groupingBy { it.sebab }.eachCount()
        append(" (").append(perSebab.entries.joinToString(", ") { "${it.key}×${it.value}" }).append(')')
    }
}

/** Judul catatan hasil push. */
fun judulHasilPush(diterima: Int, ditolak: Int): String =
    "Push diterima $diterima, ditolak $ditolak"

/** Catat hasil push ke monitor; kegagalan pencatatan diabaikan. */
private fun ApplicationCall.catatHasilBatchPush(diterima: Int, ditolak: List<BarisDitolak>) {
    // Recording errors are swallowed so monitoring can never block the response. If recording
    // throws, the push is not marked as recorded.
    runCatching {
        val entity = ChangeSignal.entityDariPush(request.httpMethod.value, request.path())
        // Only rows that are not stored count as lost. Other rejections still leave the first flag
        // true.
        val jumlahHilang = yangTidakTersimpan(ditolak).size
        MonitorServer.catatSinkron(
            judulHasilPush(diterima, ditolak.size),
            ringkasHasilPush(entity, diterima, ditolak),
            jumlahHilang == 0,
            jumlahHilang > 0,
        )
        // Tandai bahwa hasil push ini sudah dicatat.
        attributes.tandaiHasilPushSudahDicatat()
    }
}

/** Kirim respons batch-push: header jam server, status 200/422 dan isi JSON. */
suspend fun ApplicationCall.respondBatchPush(
    diterima: Int,
    ditolak: List<BarisDitolak>,
    jamServer: Long = System.currentTimeMillis(),
) {
    // Recorded before the response is sent, so it still happens if sending fails.
    catatHasilBatchPush(diterima, ditolak)
    // Headers must be added before respond, because they cannot change once the response is sent.
    response.headers.append(HEADER_JAM_SERVER, jamServer.toString())
    // This is 422 if even one row is not stored, even when others were accepted.
    response.status(statusBatchPush(ditolak))
    respond(BatchPushResponse(diterima = diterima, ditolak = ditolak))
}
