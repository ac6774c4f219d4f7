/*
 * Serializable holder for one page of BoBomItem entries plus paging counts.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Nothing checks that total, page or pageSize match items.
 */
@Serializable
data class BoBomDaftar(
    val items: List<BoBomItem>,
    val total: Int,
    val page: Int,
    val pageSize: Int
)
