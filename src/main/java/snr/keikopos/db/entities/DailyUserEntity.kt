/*
 * Stores one cashier's daily recap as a Room row indexed by tanggal and converts it field for
 * field to and from RSalesDailyUser. Only modal and setoran are nullable; every other amount is a
 * non-null Double that defaults to 0.0. Nothing in this file computes saldoTunai or selisih, so
 * both are stored exactly as they were passed in.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import snr.keikopos.models.RSalesDailyUser

/**
 * Rekap harian satu kasir (R_Sales_DailyUser), id = tanggal tanpa tanda hubung + [userId].
 * [saldoTunai] = modal + uang tunai masuk − keluar; [selisih] = setoran − saldoTunai.
 */
@Entity(tableName = "DailyUser", indices = [Index("tanggal")])
data class DailyUserEntity(
    @PrimaryKey val id: String = "",
    val tanggal: String = "",
    val userId: String = "",
    val modal: Double? = null,
    val setoran: Double? = null,
    val totalJual: Double = 0.0,
    val jualTunai: Double = 0.0,
    val jualNonTunai: Double = 0.0,
    val jualKredit: Double = 0.0,
    val totalPiutang: Double = 0.0,
    val piutangTunai: Double = 0.0,
    val piutangNonTunai: Double = 0.0,
    val totalBeli: Double = 0.0,
    val beliTunai: Double = 0.0,
    val beliNonTunai: Double = 0.0,
    val totalHutang: Double = 0.0,
    val hutangTunai: Double = 0.0,
    val hutangNonTunai: Double = 0.0,
    val biayaOperasional: Double = 0.0,
    val biayaOperasionalTunai: Double = 0.0,
    val biayaOperasionalNonTunai: Double = 0.0,
    val totalReturJual: Double = 0.0,
    val returJualTunai: Double = 0.0,
    val returJualNonTunai: Double = 0.0,
    val totalReturBeli: Double = 0.0,
    val returBeliTunai: Double = 0.0,
    val returBeliNonTunai: Double = 0.0,
    val saldoTunai: Double = 0.0,
    val saldoNonTunai: Double = 0.0,
    val selisih: Double = 0.0,
    val updatedAt: Long = 0,
    val rowVersion: Long = 0,
)

/**
 * All 32 values are passed by position in declaration order: 5 identity and cash fields, 24 sales,
 * purchase, expense and return amounts, 3 balances, then updatedAt and rowVersion. Most of them
 * are Double, so a shifted argument still compiles and quietly moves an amount into the wrong
 * column, for example jualTunai into jualNonTunai.
 */
fun DailyUserEntity.toModel() = RSalesDailyUser(
    id, tanggal, userId, modal, setoran, totalJual, jualTunai, jualNonTunai, jualKredit, totalPiutang, piutangTunai,
    piutangNonTunai, totalBeli, beliTunai, beliNonTunai, totalHutang, hutangTunai, hutangNonTunai, biayaOperasional,
    biayaOperasionalTunai, biayaOperasionalNonTunai, totalReturJual, returJualTunai, returJualNonTunai,
    totalReturBeli, returBeliTunai, returBeliNonTunai, saldoTunai, saldoNonTunai, selisih, updatedAt, rowVersion,
)

/**
 * This is the mirror of toModel with the same argument list, so the two must be changed together.
 * A new entity column that has a default but is not passed here will silently get that default on
 * every conversion from the model.
 */
fun RSalesDailyUser.toEntity() = DailyUserEntity(
    id, tanggal, userId, modal, setoran, totalJual, jualTunai, jualNonTunai, jualKredit, totalPiutang, piutangTunai,
    piutangNonTunai, totalBeli, beliTunai, beliNonTunai, totalHutang, hutangTunai, hutangNonTunai, biayaOperasional,
    biayaOperasionalTunai, biayaOperasionalNonTunai, totalReturJual, returJualTunai, returJualNonTunai,
    totalReturBeli, returBeliTunai, returBeliNonTunai, saldoTunai, saldoNonTunai, selisih, updatedAt, rowVersion,
)
