/*
 * Handles a backoffice request that posts a batch of journal entries for a store's tenant
 * database. The body is decoded, then the email and tenant database are resolved, and each head
 * and its lines are checked in turn. A failing head adds a message and is skipped while the others
 * go on. Heads that pass are rebuilt as entities and written together in one transaction, whose
 * three counts make up the summary.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.abs
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Memproses batch jurnal backoffice: tiap head divalidasi sendiri (head gagal tidak menggagalkan batch),
 * lalu head yang sah ditulis dalam satu transaksi tulis.
 */
internal suspend fun RoutingContext.prosesJurnal(registryService: RegistryService) {
    // When bodyJurnal yields null, the request ends with 400 before any tenant lookup.
    val payload = bodyJurnal(call) { text -> boProsesJurnalJson.decodeFromString<BoProsesJurnalProsesRequest>(text) }
        ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(BoProsesJurnalProsesResponse(success = false, message = "Payload proses tidak lengkap"))
            return
        }
    val email = emailJurnal(call, payload.email).ifBlank {
        gagal("email wajib diisi"); return
    }
    if (payload.jurnal.isEmpty()) {
        gagal("Tidak ada jurnal yang dikirim"); return
    }

    val db = tenant(registryService, email) ?: run {
        gagal("Database toko tidak ditemukan", HttpStatusCode.NotFound); return
    }

    // ── (1) Validasi per head: id, tanggal, jenisTrx, rincian, lalu keseimbangan debet/kredit ──
    val volume = ArrayList<Pair<JurnalHeadEntity, List<JurnalDetailEntity>>>()
    val kesalahan = ArrayList<String>()
    for (jH in payload.jurnal) {
        // Errors are labelled by id, or by jenisTrx when the id is blank, so a head with no id can
        // still be found in the error list.
        val label = jH.id.ifBlank { jH.jenisTrx }
        if (jH.id.isBlank()) {
            kesalahan += "$label: id jurnal wajib diisi"; continue
        }
        val tanggal = pjTanggal10(jH.tanggal)
        if (tanggal == null) {
            kesalahan += "$label: tanggal tidak sah (${jH.tanggal})"; continue
        }
        if (jH.jenisTrx.isBlank()) {
            kesalahan += "$label: jenisTrx wajib diisi"; continue
        }
        if (jH.details.isEmpty()) {
            kesalahan += "$label: rincian jurnal kosong"; continue
        }
        // Semua baris tetap diperiksa agar setiap kesalahan baris tercatat.
        var totalDebet = 0.0
        var totalKredit = 0.0
        val detailDibersihkan = ArrayList<JurnalDetailEntity>()
        var validHead = true
        for ((idx, d) in jH.details.withIndex()) {
            if (d.kodeAkun.isBlank()) {
                kesalahan += "$label baris ${idx + 1}: kodeAkun wajib diisi"; validHead = false; continue
            }
            if (d.debet < 0 || d.kredit < 0) {
                kesalahan += "$label baris ${idx + 1}: debet/kredit tidak boleh negatif"; validHead = false; continue
            }
            if (d.debet <= 0.0 && d.kredit <= 0.0) {
                kesalahan += "$label baris ${idx + 1}: debet dan kredit sama-sama kosong"; validHead = false; continue
            }
            totalDebet += d.debet
            totalKredit += d.kredit
            // A positive incoming idx is kept, otherwise the position plus one is used; e.g. the
            // third line with idx 0 gets urut 3, and when its id is blank it becomes "J1-3" for
            // head "J1".
            val urut = if (d.idx > 0) d.idx else idx + 1
            detailDibersihkan +=
              JurnalDetailEntity(d.id.ifBlank { "${jH.id}-$urut" }, jH.id, urut, d.kodeAkun, d.namaAkun,
                d.debet, d.kredit, d.keterangan, isSynced = 0)
        }
        // One bad line drops the whole head, valid lines included, and the balance check is never
        // reached.
        if (!validHead) continue

        // Totals may differ by up to 0.01 to absorb floating-point rounding: debet 100.004 against
        // kredit 100.0 passes, while 100.02 against 100.0 is rejected.
        if (abs(totalDebet - totalKredit) > 0.01) {
            kesalahan += "$label: jurnal TIDAK SEIMBANG (Debet $totalDebet ≠ Kredit $totalKredit) — tidak ditulis"; continue
        }

        // The head id fills two fields. A nominal of zero or less is replaced by the debet total,
        // and the batch tag uses the parsed date rather than the raw string.
        val headDibersihkan = JurnalHeadEntity(jH.id, jH.id, jH.tanggal, jH.jenisTrx,
          if (jH.nominal > 0) jH.nominal else totalDebet, jH.keterangan,
          jH.sourceTable, "BATCH_$tanggal", isAuto = 1, userId = jH.userId, isSynced = 0)
        volume += headDibersihkan to detailDibersihkan
    }
    // 422 is returned only when every head was rejected, and it carries all collected messages.
    if (volume.isEmpty()) {
        call.response.status(HttpStatusCode.UnprocessableEntity)
        call.respond(BoProsesJurnalProsesResponse(success = false, message = "Tidak ada jurnal yang valid — semua head ditolak", gagal = kesalahan)); return
    }

    // ── (2) Tulis head yang sah dalam satu transaksi: hasil = (diproses, dilewati, tanggal dibersihkan) ──
    val isSynced = RegistryService.isSyncedMasukHost(email)
    val hasil = dalamTransaksiTulis(db, BoProsesJurnalRoutesInstallBoProsesJurnalRoutesHasilClosure1x3x1(volume, db, isSynced))
    val diproses = hasil.first; val dilewati = hasil.second
    val pesan = buildString {
        append("$diproses jurnal tersimpan")
        if (dilewati > 0) append(", $dilewati dilewati (versi lebih tua)")
        if (kesalahan.isNotEmpty()) append(", ${kesalahan.size} head ditolak")
        if (hasil.third > 0) append(", ${hasil.third} tanggal dibersihkan")
    }
    // success is false whenever any head was rejected, even if others were stored, so callers must
    // read gagal and diproses together.
    call.respond(
      BoProsesJurnalProsesResponse(success = kesalahan.isEmpty(), message = pesan, diproses = diproses, dilewati = dilewati, gagal = kesalahan,
        tanggalDibersihkan = hasil.third))
}

/**
 * Sets the status before responding with only success false and the message.
 */
private suspend fun RoutingContext.gagal(pesan: String, status: HttpStatusCode = HttpStatusCode.BadRequest) {
    call.response.status(status)
    call.respond(BoProsesJurnalProsesResponse(success = false, message = pesan))
}
