package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Satu konfigurasi penyedia OCR (registry); [uid] email pemilik atau `GLOBAL`. */
@Entity(tableName = "OcrConfig")
data class OcrConfigEntity(
    @PrimaryKey val id: String = "",
    val uid: String = "",
    val apiKey: String? = null,
    val model: String = "",
    val providers: String = "",
    val baseUrl: String = "",
    val sortOrder: Int = 0,
    val isActive: Int = 1,
    val updatedAt: Long = 0,
)
