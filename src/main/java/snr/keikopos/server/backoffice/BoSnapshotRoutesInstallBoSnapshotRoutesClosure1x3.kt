/*
 * Streams the file berkas as gzip into an output stream supplied by the caller.
 */
package snr.keikopos.server.backoffice

import java.io.File
import java.io.OutputStream
import java.util.zip.GZIPOutputStream

internal class BoSnapshotRoutesInstallBoSnapshotRoutesClosure1x3(
    private val berkas: File?
) : suspend (OutputStream) -> Unit {
    override suspend fun invoke(outputStream: OutputStream) {
        // Closing the GZIP wrapper writes the gzip trailer and also closes outputStream; berkas
        // must be non-null here or the call throws.
        GZIPOutputStream(outputStream).use { gz ->
            berkas!!.inputStream().use { input ->
                input.copyTo(gz)
            }
        }
    }
}
