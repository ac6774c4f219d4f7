/*
 * Declares the change-feed reply and the push-trace listing; the change-feed types have no
 * defaults, so a reply missing any of their keys fails to decode.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Urutan perubahan terakhir satu kanal (tabel) sinkron. */
@Serializable
data class KanalPerubahanModel(val entity: String, val seq: Long)

/**
 * Jawaban umpan perubahan: urutan tertinggi, kanal yang berubah sejak kursor, dan [reset] bila kursor
 * perangkat melewati urutan tertinggi server.
 */
@Serializable
data class ChangesResponseModel(val seqMaks: Long, val kanal: List<KanalPerubahanModel>, val reset: Boolean)

/** Satu jejak push dari perangkat. */
@Serializable
data class JejakPushModel(val waktu: Long, val deviceId: String? = null, val entity: String, val status: Int, val seq: Long)

/**
 * Wraps the rows in an object under the key baris instead of sending a bare JSON array.
 */
@Serializable
data class JejakPushResponse(val baris: List<JejakPushModel>)
