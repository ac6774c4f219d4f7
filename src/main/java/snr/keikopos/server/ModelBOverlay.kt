package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.maintenance.bacaSaldoPelangganUntuk
import snr.keikopos.db.maintenance.bacaSaldoSupplierUntuk
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.SupplierModel

/**
 * Overlay nilai Model B (saldo dari view, poin dari ledger) ke DAFTAR
 * pelanggan/supplier. Hanya baris yang punya nilai Model B yang diganti;
 * baris lain tetap memakai nilai cache yang sudah ada.
 */

/**
 * Overlay untuk daftar CustomerModel (satu query per pelanggan untuk daftar
 * kecil, satu GROUP-BY untuk daftar besar).
 */
internal suspend fun overlayModelBPelanggan(
  db: KeikoDatabase,
  daftar: List<CustomerModel>
): List<CustomerModel> {
  if (daftar.isEmpty()) return daftar
  // Blank and duplicate codes are dropped so the queries only look up real, distinct customers.
  val kodes = daftar.map { it.kode }.filter { it.isNotBlank() }.distinct()
  if (kodes.isEmpty()) return daftar

  val saldoView = bacaSaldoPelangganUntuk(db, kodes)
  // Above 50 rows, one GROUP-BY over the whole ledger replaces one query per code. Example: 51
  // rows give one query instead of up to 51.
  val poinLedger: Map<String, Double> = if (daftar.size > 50) {
    db.jualDao().selectPointLedgerPerCustomer()
      .associate { it.customer to it.totalPoin }
  } else {
    kodes.associateWith { kode ->
      db.jualDao().sumPointLedgerByCustomer(kode).toDouble()
    }
  }

  // With neither source holding a value, the input list is returned unchanged, with no copies
  // made.
  if (saldoView.isEmpty() && poinLedger.isEmpty()) return daftar
  return daftar.map { pelanggan ->
    val saldoBaru = saldoView[pelanggan.kode]
    // Poin: poin awal migrasi + delta ledger. Tanpa point_awal, cache poin
    // tetap.
    val poinBaru = pelanggan.pointAwal?.let { it + (poinLedger[pelanggan.kode] ?: 0.0) }
    // A row is copied only when saldo or poin has a new value. A missing value keeps the cached
    // field.
    if (saldoBaru == null && poinBaru == null) pelanggan
    else pelanggan.copy(
      saldo = saldoBaru ?: pelanggan.saldo,
      point = poinBaru ?: pelanggan.point
    )
  }
}

/**
 * Overlay untuk daftar SupplierModel: saldo diganti dengan saldo dari view
 * bila ada.
 */
internal suspend fun overlayModelBSupplier(
  db: KeikoDatabase,
  daftar: List<SupplierModel>
): List<SupplierModel> {
  if (daftar.isEmpty()) return daftar
  val kodes = daftar.map { it.kode }.filter { it.isNotBlank() }.distinct()
  if (kodes.isEmpty()) return daftar

  val saldoView = bacaSaldoSupplierUntuk(db, kodes)
  // When the view returns nothing, the original list is returned as is.
  if (saldoView.isEmpty()) return daftar
  return daftar.map { supplier ->
    val saldoBaru = saldoView[supplier.kode]
    if (saldoBaru == null) supplier
    else supplier.copy(saldo = saldoBaru.toDouble())
  }
}
