package snr.keikopos.server

/** Mode audit stok. */
enum class ModeStokAudit { MATI, PRATINJAU, TERAPKAN }
