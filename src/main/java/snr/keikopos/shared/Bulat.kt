package snr.keikopos.shared

/** Nilai uang dibulatkan ke 2 desimal. */
internal fun bulat2(v: Double): Double = Math.rint(v * 100.0) / 100.0
