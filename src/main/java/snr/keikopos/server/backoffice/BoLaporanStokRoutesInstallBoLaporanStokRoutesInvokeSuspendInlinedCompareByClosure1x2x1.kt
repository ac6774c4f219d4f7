/*
 * Orders strings ascending by the rank peringkatTipeProduk gives each, lower ranks first.
 */
package snr.keikopos.server.backoffice

import java.util.Comparator

class BoLaporanStokRoutesInstallBoLaporanStokRoutesInvokeSuspendInlinedCompareByClosure1x2x1 : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        peringkatTipeProduk(a).compareTo(peringkatTipeProduk(b))
}
