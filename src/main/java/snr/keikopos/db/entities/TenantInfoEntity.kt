/*
 * Room table TenantInfo whose rows hold only an id key.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "TenantInfo")
data class TenantInfoEntity(
    @PrimaryKey val id: String = "",
)
