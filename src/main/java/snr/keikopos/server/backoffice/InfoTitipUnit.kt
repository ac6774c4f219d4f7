/*
 * Data class grouping noSpk, tglKirim, rekanan and the belumAdaHasil flag.
 */
package snr.keikopos.server.backoffice

data class InfoTitipUnit(
    val noSpk: String,
    val tglKirim: String,
    val rekanan: String,
    val belumAdaHasil: Boolean,
)
