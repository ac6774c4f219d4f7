/*
 * Streams the given files into one ZIP on the output, with one entry per file named by its bare
 * file name.
 */
package snr.keikopos.server.backoffice

import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Tulis berkas-berkas sebagai satu ZIP ke stream keluaran. */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x5x2(
    private val berkas: List<File>,
) : suspend (OutputStream) -> Unit {

    override suspend fun invoke(output: OutputStream) {
        ZipOutputStream(output).use { zip ->
            berkas.forEach { b ->
                zip.putNextEntry(ZipEntry(b.name))
                // Copies in 1 MiB chunks; two files sharing a name make putNextEntry throw for a
                // duplicate entry.
                FileInputStream(b).use { it.copyTo(zip, 1048576) }
                zip.closeEntry()
            }
        }
    }
}
