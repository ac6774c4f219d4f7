/*
 * Orders elements by the rank peringkatTipeProduk gives each one, cast to String; a non-String
 * element throws ClassCastException.
 */
package snr.keikopos.server.backoffice

class BoLaporanPenjualanExtRoutesInstallBoLaporanPenjualanExtRoutesInvokeSuspendInlinedCompareByClosure1x8x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(peringkatTipeProduk(a as String), peringkatTipeProduk(b as String))
}
