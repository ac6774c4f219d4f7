package snr.keikopos.server.monitor

/** Identitas klien terminal hasil pemecahan field `klien` (render UI ringkas). */
data class IdentitasKlien(val ip: String = "", val terminal: String = "", val mentah: String = "")
