package snr.keikopos.server

/**
 * Signal perubahan data yang ringan: hanya menentukan NAMA entitas yang berubah dari
 * sebuah push, BUKAN payload datanya.
 */
object ChangeSignal {

    private const val SEGMENT_API = "api"
    private const val METHOD_POST = "POST"

    /** Akhiran path yang masih dianggap push untuk entitas sesudah segmen "api". */
    private val AKHIRAN_PUSH = setOf("batch", "upload")

    /**
     * Pemetaan kanal turunan: entitas lain yang ikut berubah ketika entitas utama
     * di-push, sehingga ikut disiarkan.
     */
    private val KANAL_TURUNAN = mapOf(
        "jual" to listOf("Stock", "BarangUnit", "Customer"),
        "beli" to listOf("Stock", "Supplier"),
        "returjual" to listOf("Stock"),
        "returbeli" to listOf("Stock"),
        "stockopname" to listOf("Stock"),
        "stockuse" to listOf("Stock"),
        "pecahstock" to listOf("Stock"),
        "transferstock" to listOf("Stock", "BarangMultiPrice", "BarangVarian"),
        "barang" to listOf("Stock", "BarangMultiPrice", "BarangVarian"),
        "piutang" to listOf("Customer", "Jual"),
        "hutang" to listOf("Supplier", "Beli", "Stock")
    )

    /** Entitas turunan yang ikut disiarkan untuk [entity]; kosong kalau tidak ada. */
    fun entityTambahan(entity: String): List<String> = KANAL_TURUNAN[entity.trim().lowercase()] ?: emptyList()

    /**
     * Entitas yang berubah dari push, atau null bila bukan push perubahan data.
     *
     * Memakai segmen sesudah segmen "api" yang pertama:
     * `/sync/api/jual` → `jual`, `/offline/api/jual/batch` → `jual` (bukan `offline`).
     * Bila ada segmen lain sesudah entitas, segmen terakhir harus salah satu akhiran
     * di [AKHIRAN_PUSH]; selain itu → null.
     */
    fun entityDariPush(method: String, path: String): String? {
        // Only POST counts as a push, in any letter case. Every other method gives null.
        if (!method.equals(METHOD_POST, ignoreCase = true)) return null
        if (path.isBlank()) return null

        // Dropping empty pieces makes leading, trailing and doubled slashes harmless:
        // `/sync//api/jual/` becomes [sync, api, jual].
        val segmen = path.split('/').filter { it.isNotEmpty() }
        // Only the first "api" counts, in any letter case. The entity keeps its original case,
        // while entityTambahan lowercases before lookup.
        val indeksApi = segmen.indexOfFirst { it.equals(SEGMENT_API, ignoreCase = true) }
        if (indeksApi < 0) return null
        val indeksEntity = indeksApi + 1
        // A path that ends at "api" names no entity.
        if (indeksEntity >= segmen.size) return null
        val entity = segmen[indeksEntity]

        // Segmen langsung sesudah "api" adalah nama entitas.
        if (indeksEntity == segmen.size - 1) return entity

        // Ada segmen lain di bawah entitas: hanya diterima bila segmen terakhir adalah akhiran push.
        val akhiran = segmen.last().lowercase()
        // Only the last segment is checked, so anything between the entity and the suffix is
        // ignored: `/api/jual/x/batch` gives `jual`. The suffix is lowercased, so `BATCH` also
        // matches.
        return if (akhiran in AKHIRAN_PUSH) entity else null
    }
}
