package snr.keikopos.models

/**
 * Baris tolakan push yang isinya tidak tersimpan di server. Tolakan `VERSI_LEBIH_TUA` tidak
 * termasuk: server sudah memegang versi baris itu yang lebih baru.
 */
fun yangTidakTersimpan(ditolak: List<BarisDitolak>): List<BarisDitolak> =
    ditolak.filter { it.sebab != "VERSI_LEBIH_TUA" }
