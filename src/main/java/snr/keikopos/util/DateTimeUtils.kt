/*
 * Formats epoch millis as text in the JVM default time zone, unlike tanggalJurnal, which uses UTC.
 * The day helpers keep only the local date and add a fixed start or end time.
 */
package snr.keikopos.util

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Tanggal-jam teks "yyyy-MM-dd HH:mm:ss" pada zona waktu server. */
object DateTimeUtils {
    /**
     * One shared formatter; DateTimeFormatter is immutable and can be used from several threads.
     */
    private val FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /**
     * The date is taken in the default zone. Example: 23:30 UTC on 1 May, in a zone at UTC+7,
     * gives 2 May.
     */
    private fun tanggal(millis: Long) = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()

    /** Epoch ms menjadi "yyyy-MM-dd HH:mm:ss". */
    fun millisKeStringTanggal(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(FORMAT)

    /** Awal hari dari epoch ms: "yyyy-MM-dd 00:00:00". */
    fun millisKeAwalHariString(millis: Long): String = "${tanggal(millis)} 00:00:00"

    /** Akhir hari dari epoch ms: "yyyy-MM-dd 23:59:59". */
    fun millisKeAkhirHariString(millis: Long): String = "${tanggal(millis)} 23:59:59"

    /** Saat ini: "yyyy-MM-dd HH:mm:ss". */
    fun getCurrentDateTimeString(): String = LocalDateTime.now().format(FORMAT)
}
