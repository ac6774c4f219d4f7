package snr.keikopos.server

import java.io.File

/** Direktori dasar tempat data toko disimpan di server. */
object ServerData {
    /**
     * Volatile so a reassignment is visible to all threads; relative paths follow the working
     * directory.
     */
    @Volatile var baseDir: File = File("tenants")
}
