/*
 * Turns a save request into a BiayaOperasionalEntity, either editing the stored row whose id the
 * request names or creating a new one, and writes it with a single upsert. Fields the request
 * leaves blank fall back to the stored row and then to fixed defaults. A rejected request returns
 * a null entity with a message, and nothing is written.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BiayaOperasionalEntity
import snr.keikopos.server.RegistryService

/**
 * Validasi + upsert BO biaya operasional.
 * Mengembalikan (entitas, pesanError) — `pesanError` non-null saat gagal (id tak ditemukan /
 * baris sudah di-void). Nomor transaksi baru hanya dibuat bila baris lama maupun request
 * tidak membawa nomor.
 */
internal class BoBiayaOpsRoutesInstallBoBiayaOpsRoutesResultClosure1x3x1(
  private val req: BoBiayaOpsSimpanRequest,
  private val terminalId: String,
  private val kodeBiaya: String,
  private val jumlah: Double,
  private val tunai: Double,
  private val nonTunai: Double,
  private val email: String,
  private val db: KeikoDatabase,
) : suspend () -> Pair<BiayaOperasionalEntity?, String?> {

  override suspend fun invoke(): Pair<BiayaOperasionalEntity?, String?> {
    // A null, empty or whitespace-only id skips the lookup, so the request is treated as a new
    // row.
    val lama = req.id?.trim()?.takeIf { it.isNotEmpty() }?.let { db.biayaOperasionalDao().selectById(it) }
    if (!req.id.isNullOrBlank() && lama == null) return null to "Biaya operasional tidak ditemukan"
    if (lama != null && lama.isDeleted != 0) return null to "Biaya operasional sudah di-void — pulihkan dulu sebelum mengedit"
    // The stored number takes precedence over the request's, so an edit can never renumber an
    // existing row.
    val noTrx = lama?.noTrx ?: req.noTrx?.trim()?.takeIf { it.isNotEmpty() }
      ?: nomorBiayaBerikutnya(BoBiayaOpsRoutesInstallBoBiayaOpsRoutesResultNoTrxClosure1x3x1x2(db), terminalId)
    // The version always exceeds the stored one even when the clock lags: stored 5000 and clock
    // 4000 give 5001.
    val versi = maxOf(System.currentTimeMillis(), (lama?.rowVersion ?: 0L) + 1)
    // The bank is kept only when nonTunai is positive. serverId and syncError carry over from the
    // stored row.
    val entitas = BiayaOperasionalEntity(
      id = lama?.id ?: UUIDBaru.baru(),
      noTrx = noTrx,
      tanggal = req.tanggal?.trim()?.takeIf { it.isNotEmpty() } ?: biayaSekarang(),
      kodeBiaya = kodeBiaya,
      namaBiaya = req.namaBiaya?.trim()?.takeIf { it.isNotEmpty() },
      jumlah = jumlah,
      tunai = tunai,
      nonTunai = nonTunai,
      bank = if (nonTunai > 0) req.bank?.trim()?.takeIf { it.isNotEmpty() } else null,
      keterangan = req.keterangan?.trim()?.takeIf { it.isNotEmpty() },
      userId = req.userId?.trim()?.takeIf { it.isNotEmpty() } ?: lama?.userId ?: "BO",
      lokasi = lama?.lokasi ?: "TK",
      kodeAkun = req.akunKode?.trim()?.takeIf { it.isNotEmpty() } ?: lama?.kodeAkun ?: kodeBiaya,
      rowVersion = versi,
      isDeleted = 0,
      isSynced = RegistryService.isSyncedMasukHost(email),
      serverId = lama?.serverId,
      syncError = lama?.syncError,
    )
    // Reached only after both checks pass, so rejected requests never touch the table.
    db.biayaOperasionalDao().upsert(entitas)
    return entitas to null
  }
}
