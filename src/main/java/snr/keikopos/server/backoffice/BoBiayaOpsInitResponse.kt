/*
 * Serializable init payload combining akun rows, biaya rows and a nextNo value; every field has a
 * default, so success is true unless set.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoBiayaOpsInitResponse(
    val success: Boolean = true,
    val message: String = "",
    val akun: List<BoBiayaOpsAkunRow> = emptyList(),
    val biaya: List<BoBiayaOpsBiayaRow> = emptyList(),
    val nextNo: BoBiayaOpsNextNo = BoBiayaOpsNextNo()
)
