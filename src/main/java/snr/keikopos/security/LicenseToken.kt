/*
 * Creates and checks tenant license tokens of the form v1.<claims>.<signature>, using an
 * HMAC-SHA256 key read from the environment on every call. Creation JSON-encodes LicenseClaims and
 * signs the version plus the encoded claims. Parsing recomputes that signature before decoding, so
 * altered claims or a different key give null.
 */
package snr.keikopos.security

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Isi token lisensi tenant. */
@Serializable
data class LicenseClaims(
    val email: String,
    val uid: String,
    val type: String,
    val expired: String,
)

/**
 * Kunci penanda tangan lisensi milik operator, dari setelan lingkungan `KEIKOPOS_LICENSE_KEY`.
 * Tidak ada kunci bawaan: tanpa setelan ini tidak ada token yang sah.
 */
private fun kunciLisensi(): ByteArray? =
    System.getenv("KEIKOPOS_LICENSE_KEY")?.trim()?.takeIf { it.isNotEmpty() }?.toByteArray()

/**
 * Part of the signed text, so changing it invalidates every token issued earlier.
 */
private const val VERSI = "v1"
/**
 * URL-safe alphabet without padding, so the only dots in a token are the two separators.
 */
private val b64 = Base64.getUrlEncoder().withoutPadding()

/**
 * A fresh Mac per call, so no instance is shared between threads.
 */
private fun tandaTangan(kunci: ByteArray, teks: String): ByteArray =
    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(kunci, "HmacSHA256")) }.doFinal(teks.toByteArray())

/**
 * Token lisensi bertanda tangan HMAC-SHA256: `v1.<isi base64url>.<tanda tangan base64url>`.
 * Tanpa kunci operator hasilnya kosong ("").
 */
fun createSignedLicenseToken(claims: LicenseClaims): String {
    // The empty result is not a valid token: parsing demands three segments.
    val kunci = kunciLisensi() ?: return ""
    val isi = "$VERSI." + b64.encodeToString(Json.encodeToString(LicenseClaims.serializer(), claims).toByteArray())
    return isi + "." + b64.encodeToString(tandaTangan(kunci, isi))
}

/** Isi token bila tanda tangannya sah dengan kunci operator; selain itu (termasuk tanpa kunci) null. */
fun parseSignedLicenseToken(token: String): LicenseClaims? {
    val kunci = kunciLisensi() ?: return null
    val bagian = token.trim().split('.')
    // Rejects any other segment count or version prefix before any decoding.
    if (bagian.size != 3 || bagian[0] != VERSI) return null
    // Invalid Base64 in the signature gives null instead of an exception.
    val tanda = runCatching { Base64.getUrlDecoder().decode(bagian[2]) }.getOrNull() ?: return null
    // Compares in constant time over the recomputed signature of exactly "v1.<claims segment>".
    if (!MessageDigest.isEqual(tanda, tandaTangan(kunci, bagian[0] + "." + bagian[1]))) return null
    // A correctly signed token whose JSON lacks a required claim or is malformed still yields
    // null.
    return runCatching {
        Json.decodeFromString(LicenseClaims.serializer(), String(Base64.getUrlDecoder().decode(bagian[1])))
    }.getOrNull()
}
