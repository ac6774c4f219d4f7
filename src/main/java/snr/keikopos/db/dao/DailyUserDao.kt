/*
 * Room queries for the per-cashier daily recap in DailyUser and for the raw sums it is built from.
 * The DailyUser reads cover lookup by id, by day, by day range and incremental reads. Each sum
 * query reads one transaction table (JualHead, Piutang, BeliHead, Hutang, BiayaOperasional,
 * ReturJualHead, ReturBeliHead) for one cashier and one day, and skips rows flagged isDeleted. The
 * sums come back as separate numbers, and upsert is the only write to DailyUser.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.DailyUserEntity

/**
 * Rekap harian kasir dan jumlah transaksi aktif satu kasir pada satu tanggal (`yyyy-MM-dd`).
 * Tunai nota jual = uang yang tinggal di laci (bayar − non tunai − point − kembalian); kredit =
 * bagian tagihan yang tidak dibayar saat nota dibuat. Jumlah null bila tidak ada transaksi.
 */
@Dao
interface DailyUserDao {
    /**
     * Primary-key lookup; null when no recap has that id.
     */
    @Query("SELECT * FROM DailyUser WHERE id = :id")
    suspend fun selectById(id: String): DailyUserEntity?

    @Query("SELECT * FROM DailyUser WHERE tanggal = :date ORDER BY userId")
    suspend fun selectByDate(date: String): List<DailyUserEntity>

    /**
     * Dates compare as text, which orders correctly for yyyy-MM-dd, and both end days are
     * included. Results come day by day, then by userId.
     */
    @Query("SELECT * FROM DailyUser WHERE tanggal >= :dari AND tanggal <= :sampai ORDER BY tanggal, userId")
    suspend fun selectPeriode(dari: String, sampai: String): List<DailyUserEntity>

    /** Rekap yang berubah sesudah versi [lastVersion] (dikirim atau dihitung ulang). */
    @Query("SELECT * FROM DailyUser WHERE MAX(rowVersion, updatedAt) > :lastVersion ORDER BY MAX(rowVersion, updatedAt)")
    suspend fun selectAfter(lastVersion: Long): List<DailyUserEntity>

    /**
     * Inserts a new recap or replaces the row with the same primary key.
     */
    @Upsert
    suspend fun upsert(item: DailyUserEntity)

    /**
     * Every sum below picks the day with substr(tanggal, 1, 10), so any time stored after the date
     * still counts for that day. Sale cash is clamped per nota: bayar 100000, nonTunai 30000,
     * pointPay 5000 and change 10000 give 55000, and a negative result counts as 0. Credit uses
     * totalBayar when set, else total. totalBayar 150000 with bayar 100000 and change 0 gives
     * 50000, while bayar 200000 with change 50000 gives 0. The other tables simply sum their own
     * stored tunai and nonTunai columns.
     */
    @Query("SELECT SUM(total) FROM JualHead WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumJual(date: String, userId: String): Double?

    @Query("SELECT SUM(MAX(0, IFNULL(bayar, 0) - IFNULL(nonTunai, 0) - MAX(0, IFNULL(pointPay, 0)) - IFNULL(change, 0))) FROM JualHead WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumJualTunai(date: String, userId: String): Double?

    @Query("SELECT SUM(IFNULL(nonTunai, 0)) FROM JualHead WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumJualNonTunai(date: String, userId: String): Double?

    @Query("SELECT SUM(MAX(0, COALESCE(totalBayar, total) - IFNULL(bayar, 0) + IFNULL(change, 0))) FROM JualHead WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumJualKredit(date: String, userId: String): Double?

    @Query("SELECT SUM(IFNULL(bayar, 0)) FROM Piutang WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumPiutang(date: String, userId: String): Double?

    @Query("SELECT SUM(IFNULL(tunai, 0)) FROM Piutang WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumPiutangTunai(date: String, userId: String): Double?

    @Query("SELECT SUM(IFNULL(nonTunai, 0)) FROM Piutang WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumPiutangNonTunai(date: String, userId: String): Double?

    @Query("SELECT SUM(IFNULL(total, 0)) FROM BeliHead WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumBeli(date: String, userId: String): Double?

    @Query("SELECT SUM(IFNULL(tunai, 0)) FROM BeliHead WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumBeliTunai(date: String, userId: String): Double?

    @Query("SELECT SUM(IFNULL(nonTunai, 0)) FROM BeliHead WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumBeliNonTunai(date: String, userId: String): Double?

    @Query("SELECT SUM(IFNULL(bayar, 0)) FROM Hutang WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumHutang(date: String, userId: String): Double?

    @Query("SELECT SUM(IFNULL(tunai, 0)) FROM Hutang WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumHutangTunai(date: String, userId: String): Double?

    @Query("SELECT SUM(IFNULL(nonTunai, 0)) FROM Hutang WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumHutangNonTunai(date: String, userId: String): Double?

    @Query("SELECT SUM(IFNULL(jumlah, 0)) FROM BiayaOperasional WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumBiayaOperasional(date: String, userId: String): Double?

    @Query("SELECT SUM(IFNULL(tunai, 0)) FROM BiayaOperasional WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumBiayaOperasionalTunai(date: String, userId: String): Double?

    @Query("SELECT SUM(IFNULL(nonTunai, 0)) FROM BiayaOperasional WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumBiayaOperasionalNonTunai(date: String, userId: String): Double?

    @Query("SELECT SUM(IFNULL(nominal, 0)) FROM ReturJualHead WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumReturJual(date: String, userId: String): Double?

    @Query("SELECT SUM(IFNULL(tunai, 0)) FROM ReturJualHead WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumReturJualTunai(date: String, userId: String): Double?

    @Query("SELECT SUM(IFNULL(nonTunai, 0)) FROM ReturJualHead WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumReturJualNonTunai(date: String, userId: String): Double?

    @Query("SELECT SUM(IFNULL(total, 0)) FROM ReturBeliHead WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumReturBeli(date: String, userId: String): Double?

    @Query("SELECT SUM(IFNULL(tunai, 0)) FROM ReturBeliHead WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumReturBeliTunai(date: String, userId: String): Double?

    @Query("SELECT SUM(IFNULL(nonTunai, 0)) FROM ReturBeliHead WHERE substr(tanggal, 1, 10) = :date AND userId = :userId AND isDeleted = 0")
    suspend fun sumReturBeliNonTunai(date: String, userId: String): Double?
}
