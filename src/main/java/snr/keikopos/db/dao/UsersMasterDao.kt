/*
 * Accounts are keyed by email, and syncedUpdateAt serves as the change cursor for selectAfter.
 * Unlike the soft-deleted tables, deleteByEmail removes the row physically.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.UsersMasterEntity

@Dao
interface UsersMasterDao {
    @Query("SELECT * FROM UsersMaster ORDER BY email")
    suspend fun getAll(): List<UsersMasterEntity>

    /**
     * Returns null when no account has this email.
     */
    @Query("SELECT * FROM UsersMaster WHERE email = :email")
    suspend fun getByEmail(email: String): UsersMasterEntity?

    /** Akun yang berubah sesudah [version] (syncedUpdateAt). */
    @Query("SELECT * FROM UsersMaster WHERE syncedUpdateAt > :version ORDER BY syncedUpdateAt")
    suspend fun selectAfter(version: Long): List<UsersMasterEntity>

    /**
     * The row is removed outright; nothing marks it deleted for later sync.
     */
    @Query("DELETE FROM UsersMaster WHERE email = :email")
    suspend fun deleteByEmail(email: String)

    @Upsert
    suspend fun upsert(item: UsersMasterEntity)
}
