/*
 * Holds one immutable, serializable row of thirteen fields, each required when decoding because
 * none declares a default value.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Makes kotlinx.serialization generate this class's serializer, keyed by property names.
 */
@Serializable
data class BoHpDpRow(
  val id: String,
  val supplier: String,
  val namaSupplier: String,
  val tanggal: String,
  val jumlah: Double,
  val metodeBayar: String,
  val noRef: String,
  val keterangan: String,
  val sudahDigunakan: Double,
  val sisa: Double,
  val noTrx: String,
  val userId: String,
  val isDeleted: Int
)
