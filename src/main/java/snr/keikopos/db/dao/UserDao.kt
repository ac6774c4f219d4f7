/*
 * Users are read in userId order, with or without deleted rows. selectAfter serves as a version
 * cursor, returning rows changed after a given rowVersion in ascending order. Lookups by userId
 * prefer the active row, and validateUser matches name and password against active users only.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.UserEntity

@Dao
interface UserDao {
    /** Semua user, termasuk yang terhapus. */
    @Query("SELECT * FROM Users ORDER BY userId")
    suspend fun getAllUsers(): List<UserEntity>

    /**
     * Deleted users are excluded, unlike getAllUsers.
     */
    @Query("SELECT * FROM Users WHERE isDeleted = 0 ORDER BY userId")
    suspend fun getActiveUsers(): List<UserEntity>

    /** User dengan rowVersion di atas [version], termasuk yang terhapus. */
    @Query("SELECT * FROM Users WHERE rowVersion > :version ORDER BY rowVersion")
    suspend fun selectAfter(version: Long): List<UserEntity>

    /**
     * This returns the user even when deleted, or null when the id is absent.
     */
    @Query("SELECT * FROM Users WHERE id = :id")
    suspend fun selectById(id: String): UserEntity?

    /** User dengan [userId]; baris aktif didahulukan. */
    @Query("SELECT * FROM Users WHERE userId = :userId ORDER BY isDeleted, rowVersion DESC LIMIT 1")
    suspend fun getUserByUserId(userId: String): UserEntity?

    /** User aktif dengan nama dan password ini, atau null. */
    @Query("SELECT * FROM Users WHERE userName = :userName AND password = :password AND isDeleted = 0 LIMIT 1")
    suspend fun validateUser(userName: String, password: String): UserEntity?

    @Upsert
    suspend fun upsert(item: UserEntity)
}
