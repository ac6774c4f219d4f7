package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.JurnalHeadEntity

/** Hasil simpan jurnal. */
internal data class JuSimpanHasil(
    val head: JurnalHeadEntity? = null,
    val error: String? = null
)
