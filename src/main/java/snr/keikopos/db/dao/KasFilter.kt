package snr.keikopos.db.dao

/** Search and date filter of the cash and cost lists (see [KasMasukDao]). */
internal const val KAS_FILTER =
    "(:search = '' OR noTrx LIKE '%' || :search || '%' OR keterangan LIKE '%' || :search || '%') " +
        "AND (:startDate = '' OR tanggal >= :startDate) " +
        "AND (:endDate = '' OR substr(tanggal, 1, length(:endDate)) <= :endDate)"
