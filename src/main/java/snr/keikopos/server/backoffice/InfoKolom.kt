/*
 * Value-equal record of a name, a type string and the isPk flag.
 */
package snr.keikopos.server.backoffice

internal data class InfoKolom(
    val name: String,
    val type: String,
    val isPk: Boolean
)
