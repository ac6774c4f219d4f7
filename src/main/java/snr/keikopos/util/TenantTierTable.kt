/*
 * Maps a tenant's subscription type to its tier and that tier's device limit.
 */
package snr.keikopos.util

/** Paket langganan tenant dan batas device-nya (0 = tanpa batas). */
enum class TenantTierTable(val maxDevices: Int) {
    SMALL(3),
    BASIC(10),
    /**
     * A limit of 0 means no limit.
     */
    ENTERPRISE(0);

    /**
     * Example: " basic " gives BASIC, while null or "gold" gives SMALL.
     */
    companion object {
        /** Paket dari tipe langganan (tanpa beda huruf besar-kecil); kosong atau tak dikenal menjadi SMALL. */
        fun forType(type: String?): TenantTierTable =
            entries.firstOrNull { it.name.equals(type?.trim(), ignoreCase = true) } ?: SMALL
    }
}
