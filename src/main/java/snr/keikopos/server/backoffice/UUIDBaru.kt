/*
 * Each call returns a new random version-4 UUID as its standard hyphenated string.
 */
package snr.keikopos.server.backoffice

import java.util.UUID

internal object UUIDBaru {
    fun baru(): String = UUID.randomUUID().toString()
}
