/*
 * Filters a batch of master rows before upsert by passing each one to siapkanUpsertBerkunci, which
 * returns the row to write (possibly rebuilt from a tombstone) or null when the guard rejects it.
 * siapkanEntitiesAman returns only the accepted rows. siapkanEntitiesAmanDenganLaporan also
 * records each rejected row with a reason from sebabPenolakan, which looks up the keyed row again
 * to classify it. In both, a row whose preparation throws is kept unchanged, and the number of
 * dropped rows is logged at debug level.
 */
package snr.keikopos.server

import org.slf4j.LoggerFactory
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.BarisBerkunci
import snr.keikopos.db.dao.cariBarisBerkunci
import snr.keikopos.db.dao.siapkanUpsertBerkunci
import snr.keikopos.models.BarisDitolak

/** Logger untuk jejak guard upsert berkunci (tombstone + kunci bisnis). */
private val logGuard = LoggerFactory.getLogger("snr.keikopos.server.UpsertTombstone")

/**
 * Varian [siapkanEntitiesAman] yang melaporkan baris ditolak sebagai [BarisDitolak].
 * Tanpa guard [versiDari], kunci bentrok = `KUNCI_BENTROK`; dengan guard, baris lebih
 * tua dari kanonik = `VERSI_LEBIH_TUA`. Baris yang gagal diproses tetap diterima apa adanya.
 */
suspend fun <T> KeikoDatabase.siapkanEntitiesAmanDenganLaporan(
    tabel: String,
    entities: List<T>,
    kunci: (T) -> List<Pair<String, String>>,
    idDari: (T) -> String,
    salinDariTombstone: (T, BarisBerkunci) -> T,
    versiDari: ((T) -> Long)? = null
): HasilSiapEntities<T> {
    val diterima = mutableListOf<T>()
    val ditolak = mutableListOf<BarisDitolak>()
    entities.forEach { entity ->
        try {
            // The result may be a copy built by salinDariTombstone rather than the entity passed
            // in, so callers should write what is in diterima, not the original list.
            val siap = siapkanUpsertBerkunci(
                tabel, kunci(entity), entity, idDari,
                salinDariTombstone = salinDariTombstone, versiDari = versiDari
            )
            if (siap != null) {
                diterima.add(siap)
            } else {
                // kunci is evaluated again here. The reason is worked out by a second lookup
                // instead of being taken from siapkanUpsertBerkunci.
                val (sebab, idKanonik) = sebabPenolakan(tabel, kunci(entity), entity, versiDari)
                ditolak.add(BarisDitolak(idDari(entity), sebab, idKanonik))
            }
        } catch (e: Exception) {
            println("[MasterUpsertGuard] $tabel dilewati: ${e.message}")
            // A throwing row goes into diterima and never into ditolak, so it lowers the skipped
            // count and is not reported.
            diterima.add(entity)
        }
    }
    // Rows that throw count as accepted. For example, 5 entities where 2 return null and 1 throws
    // give 3 accepted and a "2/5" log line.
    val dilewati = entities.size - diterima.size
    if (dilewati > 0) {
        logGuard.debug(
            "[UpsertTombstone] {}: {}/{} baris dilewati guard (versi lebih tua / kunci dipakai baris aktif)",
            tabel, dilewati, entities.size
        )
    }
    return HasilSiapEntities(diterima, ditolak)
}

/**
 * Klasifikasi ulang sebab baris ditolak: `GAGAL_PROSES` bila tidak ada baris berkunci,
 * `VERSI_LEBIH_TUA` bila versi kiriman lebih tua, selain itu `KUNCI_BENTROK` beserta id kanonik.
 */
private suspend fun <T> KeikoDatabase.sebabPenolakan(
    tabel: String,
    kunci: List<Pair<String, String>>,
    entity: T,
    versiDari: ((T) -> Long)?
): Pair<String, String?> {
    // If no row holds the key, the null result cannot be explained by a conflict, so it is
    // reported as GAGAL_PROSES.
    val berkunci = cariBarisBerkunci(tabel, kunci) ?: return "GAGAL_PROSES" to null
    val versiKiriman = versiDari?.invoke(entity)
    // The comparison is strict. With rowVersion 5, a sent version of 3 gives VERSI_LEBIH_TUA,
    // while 5 or 7 gives KUNCI_BENTROK with the existing id. Without versiDari, the result is
    // always KUNCI_BENTROK.
    return if (versiKiriman != null && versiKiriman < berkunci.rowVersion) {
        "VERSI_LEBIH_TUA" to null
    } else {
        "KUNCI_BENTROK" to berkunci.id
    }
}

/**
 * Menyiapkan baris master untuk upsert lewat [siapkanUpsertBerkunci] per baris.
 * Baris yang tidak lolos guard dilewati; baris yang gagal diproses tetap diterima apa adanya.
 *
 * @param tabel nama tabel sumber
 * @param entities baris yang akan di-upsert
 * @param kunci kunci bisnis unik (kolom, nilai)
 * @param idDari id entity (primary key)
 * @param salinDariTombstone rekondisi tombstone ke id kanonik (revive/recycle)
 * @param versiDari versi entity untuk perbandingan `row_version`; null = tanpa guard
 */
suspend fun <T> KeikoDatabase.siapkanEntitiesAman(
    tabel: String,
    entities: List<T>,
    kunci: (T) -> List<Pair<String, String>>,
    idDari: (T) -> String,
    salinDariTombstone: (T, BarisBerkunci) -> T,
    versiDari: ((T) -> Long)? = null
): List<T> {
    // mapNotNull drops the rows the guard rejected, so the list keeps the input order but may be
    // shorter than the input.
    val diterima = entities.mapNotNull { entity ->
        try {
            siapkanUpsertBerkunci(
                tabel, kunci(entity), entity, idDari,
                salinDariTombstone = salinDariTombstone, versiDari = versiDari
            )
        } catch (e: Exception) {
            println("[MasterUpsertGuard] $tabel dilewati: ${e.message}")
            entity
        }
    }
    val dilewati = entities.size - diterima.size
    if (dilewati > 0) {
        logGuard.debug(
            "[UpsertTombstone] {}: {}/{} baris dilewati guard (versi lebih tua / kunci dipakai baris aktif)",
            tabel, dilewati, entities.size
        )
    }
    return diterima
}
