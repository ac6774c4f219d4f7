/*
 * Orders BoSyncChannel values by entity; an element that is not a BoSyncChannel throws
 * ClassCastException.
 */
package snr.keikopos.server.backoffice

// Mengurutkan kanal sinkronisasi menurut entity
class BoToolsRoutesInstallBoToolsRoutesInvokeSuspendInlinedSortedByClosure1x35x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as BoSyncChannel).entity, (b as BoSyncChannel).entity)
}
