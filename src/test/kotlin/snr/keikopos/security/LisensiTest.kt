/*
 * Checks that with no KEIKOPOS_LICENSE_KEY set, no token is made and every token is refused. That
 * includes a well-formed v1 token signed by HMAC-SHA256 under another key, and an empty string. It
 * also checks that the device limits in TenantTierTable match getMaxDevices for type names in any
 * case, unknown names, the empty string and null.
 */
package snr.keikopos.security

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import snr.keikopos.server.getMaxDevices
import snr.keikopos.util.TenantTierTable

class LisensiTest {
    @Test
    fun `without the operator key no token is made and every token is refused`() {
        // A precondition: with the variable set, the empty-token and refusal assertions would not
        // hold.
        assertNull(System.getenv("KEIKOPOS_LICENSE_KEY"), "uji berjalan tanpa kunci lisensi")
        assertEquals("", createSignedLicenseToken(LicenseClaims("a@b.c", "u1", "BASIC", "2030-01-01")))
        // Token berbentuk benar, ditandatangani kunci lain: tetap ditolak.
        val b64 = Base64.getUrlEncoder().withoutPadding()
        // The payload is "v1." followed by unpadded URL-safe Base64 of the JSON claims; the MAC is
        // taken over that whole prefix and appended after a further dot.
        val isi = "v1." + b64.encodeToString("""{"email":"a@b.c","uid":"u1","type":"ENTERPRISE","expired":"2099-01-01"}""".toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("kunci-lain".toByteArray(), "HmacSHA256")) }
        assertNull(parseSignedLicenseToken(isi + "." + b64.encodeToString(mac.doFinal(isi.toByteArray()))))
        assertNull(parseSignedLicenseToken(""))
    }

    @Test
    fun `tier device limits agree with getMaxDevices`() {
        // Mixed case, an unknown type and the empty string must all map the same way in both
        // places.
        for (tipe in listOf("SMALL", "basic", "Enterprise", "GOLD", "")) {
            assertEquals(getMaxDevices(tipe), TenantTierTable.forType(tipe).maxDevices, tipe)
        }
        // A null type gets a limit of 3.
        assertEquals(3, TenantTierTable.forType(null).maxDevices)
    }
}
