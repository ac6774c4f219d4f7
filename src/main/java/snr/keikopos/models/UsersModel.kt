/*
 * Serializable login user with a level, and its conversions to and from UserEntity by position.
 * password is copied unchanged in both directions.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.UserEntity

@Serializable
data class UsersModel(
    val id: String = "",
    val userId: String = "",
    val userName: String = "",
    val password: String = "",
    val level: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

fun UserEntity.toModel() = UsersModel(id, userId, userName, password, level, rowVersion, isDeleted)

fun UsersModel.toEntity() = UserEntity(id, userId, userName, password, level, rowVersion, isDeleted)
