package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Body permintaan aksi ubah-SPK. */
@Serializable
data class BoSektorSpkAksiRequest(
    val email: String? = null,
    val noSpk: String,
    val userId: String? = null,
    val tanggal: Long? = null,
    val keterangan: String? = null,
    val items: List<BoSektorSpkBahanInput> = emptyList(),
    val overhead: List<BoSektorOverheadInput> = emptyList(),
    val qtySelesai: Double = 0.0,
    val qtyGagal: Double = 0.0,
    val rekananId: String? = null,
    val rekananNama: String? = null,
    val noNota: String? = null,
    val hasil: List<BoSektorSpkHasilInput> = emptyList(),
    val tutupSpk: Boolean = false,
    val idHasil: String? = null,
    val feeBaru: Double = 0.0,
    val jumlah: Double = 0.0,
    val pph23: Double = 0.0,
    val pphRate: Double = 0.0,
    val jenis: String = "CICILAN",
    val kodeAkunBayar: String = "",
    val kodeAkunTerima: String = "",
    val metodeBayar: String = "KAS",
    val noRef: String? = null,
    val idPembayaran: String? = null,
    val qty: Double = 0.0,
    val nilaiKlaim: Double = 0.0,
    val hppKainPcs: Double = 0.0,
    val feePcs: Double = 0.0,
    val noRetur: String? = null,
    val sebab: String? = null,
    val feeJasa: Double = 0.0,
    val feeKirim: Double = 0.0,
    val feeAdmin: Double = 0.0,
    val hppBahan: Double = 0.0,
)
