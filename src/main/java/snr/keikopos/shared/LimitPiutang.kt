package snr.keikopos.shared

/** Batas piutang pelanggan; limit ≤ 0 berarti tanpa batas. */
object LimitPiutang {
    /** Saldo piutang ditambah kurang bayar nota baru melewati limit (toleransi setengah sen). */
    fun melebihi(limit: Double, saldo: Double, tambahan: Double): Boolean =
        limit > 0.0 && saldo + tambahan > limit + 0.005
}
