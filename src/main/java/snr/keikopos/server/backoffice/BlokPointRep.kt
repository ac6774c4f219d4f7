/*
 * Holds one customer's point summary: name, code, current points and related notes.
 */
package snr.keikopos.server.backoffice

internal data class BlokPointRep(val nama: String, val kode: String, val pointSekarang: Double, val nota: List<NotaPointRep>)
