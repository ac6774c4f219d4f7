/*
 * Fixed set of seven payment categories, each constant carrying a descriptive display label.
 */
package snr.keikopos.server.backoffice

/** Kategori cara bayar. */
internal enum class KategoriCaraBayarRep(val label: String) {
    TUNAI("TUNAI (uang tunai)"),
    DEBET_QRIS("DEBET / QRIS (kartu debet, QRIS, transfer)"),
    KARTU_KREDIT("KARTU KREDIT (charge MDR ditagihkan ke pelanggan)"),
    BG("BG (bilyet giro — lunas tanpa uang masuk)"),
    POINT("POINT (tukar point pelanggan)"),
    MIX("MIX (lebih dari satu sumber: tunai + non tunai / point)"),
    /**
     * The label does not contain the constant name, so matching by label and matching by name()
     * give different results.
     */
    PIUTANG("BELUM ADA PEMBAYARAN (PIUTANG)")
}
