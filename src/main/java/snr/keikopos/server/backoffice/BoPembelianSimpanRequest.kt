package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable
import snr.keikopos.models.BarangHargaCustomerModel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BarangUnitModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel

/**
 * Simpan nota pembelian: kepala, baris, unit berbarcode, perubahan master barang dari keranjang,
 * dan uang muka supplier yang dipotongkan; noTrxAsal terisi saat mengedit.
 */
@Serializable
data class BoPembelianSimpanRequest(
    val head: BeliHeadModel,
    val details: List<BeliDetailModel> = emptyList(),
    val units: List<BarangUnitModel> = emptyList(),
    val noTrxAsal: String? = null,
    val jatuhTempoDays: Int = 0,
    val selectedUangMukaIds: List<String> = emptyList(),
    val barangUpdates: List<BarangModel>? = null,
    val barangMultiPriceUpdates: List<BarangMultiPriceModel>? = null,
    val hargaCustomerUpdates: List<BarangHargaCustomerModel>? = null,
)
