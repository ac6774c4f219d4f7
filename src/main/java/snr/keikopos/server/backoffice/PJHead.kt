package snr.keikopos.server.backoffice

/** Draf satu jurnal: baris detail dikumpulkan dulu, lalu head dirakit. Nomor baris dan id dikelola di sini. */
internal class PJHead(
    val id: String,
    val dayStr: String,
    private val ctx: PJBangunCtx
) {
    /**
     * Lines are kept in insertion order, so the order of add calls is the order of the journal
     * lines.
     */
    val details = mutableListOf<BoProsesJurnalDetailIn>()
    /**
     * Line numbers start at 1 and rise by one per add, so detail ids stay unique within this
     * journal.
     */
    private var idx = 1
    fun add(kodeAkun: String, debet: Double, kredit: Double, keterangan: String) {
        // id detail = "<id jurnal>-<nomor baris>"; nama_akun dari akun_coa (atau kode bila tidak ada).
        details.add(
            BoProsesJurnalDetailIn(
                id = "$id-$idx", idx = idx, kodeAkun = kodeAkun, namaAkun = ctx.getNama(kodeAkun),
                debet = debet, kredit = kredit, keterangan = keterangan
            )
        )
        // Incremented only after the line is stored, so the seq and the id suffix of one line
        // always match.
        idx++
    }

    /**
     * Nilai bertanda dipecah ke sisi debet/kredit sesuai positifDebet.
     */
    fun addBertanda(kodeAkun: String, nilai: Double, keterangan: String, positifDebet: Boolean) {
        // The split follows pjDebetKreditBertanda, so the sign convention is decided there, not
        // here.
        val (d, k) = pjDebetKreditBertanda(nilai, positifDebet)
        add(kodeAkun, d, k, keterangan)
    }

    /**
     * The timestamp is pinned to the end of dayStr, and details are copied so later add calls do
     * not change a head already built.
     */
    fun head(jenisTrx: String, nominal: Double, keterangan: String, sourceTable: String): BoProsesJurnalHeadIn =
        BoProsesJurnalHeadIn(
            id = id,
            noTrx = id,
            tanggal = "$dayStr 23:59:59",
            jenisTrx = jenisTrx,
            nominal = nominal,
            keterangan = keterangan,
            sourceTable = sourceTable,
            userId = "BO",
            details = details.toList()
        )
}
