/*
 * Boots the application module in Ktor's test host and checks that /bo and /webadmin answer 302
 * with a Location that adds the trailing slash.
 */
package snr.keikopos.server

import io.ktor.client.request.get
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals

class MainModuleTest {
    @Test
    fun `redirects land on the back office and the admin panel`() = testApplication {
        application { module() }
        // Redirects are not followed, so the 302 itself and its Location header can be asserted.
        val client = createClient { followRedirects = false }
        val bo = client.get("/bo")
        assertEquals(HttpStatusCode.Found, bo.status)
        assertEquals("/bo/", bo.headers[HttpHeaders.Location])
        val admin = client.get("/webadmin")
        assertEquals(HttpStatusCode.Found, admin.status)
        assertEquals("/webadmin/", admin.headers[HttpHeaders.Location])
    }
}
