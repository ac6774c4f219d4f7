/*
 * Holds mutable counts and values for open and delivered entries, all starting at zero.
 */
package snr.keikopos.server.backoffice

data class Bucket(
    var count: Int = 0,
    var open: Int = 0,
    var delivered: Int = 0,
    var nilaiOpen: Double = 0.0,
    var nilaiDelivered: Double = 0.0,
)
