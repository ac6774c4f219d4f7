package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.gabungSaldoCustomer
import snr.keikopos.db.dao.pisahkanBasiKoreksiPihak
import snr.keikopos.db.dao.RekonsiliasiSaldoPihak
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.toEntity

class RoutesInstallRoutesClosure8x3x54x7(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(post: RoutingContext) {
        val email = post.call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
            ?: return post.call.respond(HttpStatusCode.NotFound)

        val list = post.call.receive<List<CustomerModel>>().map { it.toEntity() }

        // Rows the helper reports as stale are kept out of the save path and returned to the
        // client as rejected together with the rows refused later.
        val (segar, basi) = pisahkanBasiKoreksiPihak(db,
            tableName = "Customer",
            entities = list,
            getId = { e: CustomerEntity -> e.id },
            getRowVersion = { e: CustomerEntity -> e.rowVersion },
            koreksiPihak = RoutesInstallRoutesClosure8x3x54x7x4(db)
        )

        // Only fresh rows reach this step; a row whose "kode" matches a stored row is given that
        // row's id and an isDeleted of zero.
        val hasil = db.siapkanEntitiesAmanDenganLaporan(
            tabel = "Customer",
            entities = segar,
            kunci = { e -> listOf("kode" to e.kode) },
            idDari = { e -> e.id },
            salinDariTombstone = { e, t -> e.copy(id = t.id, isDeleted = 0) },
            versiDari = { e -> e.rowVersion }
        )

        // One timestamp is taken for the whole batch, so every row saved in this request carries
        // the same rowVersion.
        val sekarang = System.currentTimeMillis()
        // Merge each accepted row with the stored balance, save it, then reconcile the customer's balance.
        for (baris in hasil.diterima) {
            val existing = db.customerDao().selectById(baris.id)
            // The incoming row is merged with the stored one before saving, so the stored balance
            // is not simply overwritten.
            val gabung = gabungSaldoCustomer(existing, baris)
            db.customerDao().upsert(
                gabung.copy(
                    rowVersion = sekarang,
                    isSynced = RegistryService.isSyncedMasukHost(email)
                )
            )
            RekonsiliasiSaldoPihak.pelanggan(
                db.customerDao(),
                db.jualDao(),
                gabung.kode
            )
        }

        // The rejected count covers both stale rows and rows refused during preparation.
        post.call.respondBatchPush(
            diterima = hasil.diterima.size,
            ditolak = hasil.ditolak + basi,
        )
    }
}
