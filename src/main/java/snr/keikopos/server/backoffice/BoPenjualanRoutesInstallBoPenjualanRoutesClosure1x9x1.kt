/*
 * Saves a back-office sale as pending and returns its generated transaction number. It builds the
 * number from the terminal and today's date, turns each requested item into a detail row, sums
 * those rows into a header, and upserts both. A version block sized for the header plus every item
 * is reserved first, so the details get consecutive row versions and the header gets the one after
 * them.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.maintenance.versiBlok

internal class BoPenjualanRoutesInstallBoPenjualanRoutesClosure1x9x1(
    private val routingContext: RoutingContext,
    private val db: KeikoDatabase,
    private val req: BoPenjualanPendingSimpanRequest
) : suspend () -> String {

    override suspend fun invoke(): String {
        // Requests without a terminalId query parameter are numbered under terminal "K1".
        val terminal = routingContext.call.request.queryParameters["terminalId"] ?: "K1"
        // Dashes are removed and only the last six characters are kept.
        val datePrefix = boHariIni().replace("-", "").takeLast(6)
        val prefix = "P-$terminal$datePrefix"
        // Next number continues from the last 4 digits of the highest existing number with this prefix
        val maxSeq = db.jualDao().getMaxNoTrxWithPrefix(prefix)?.takeLast(4)?.toIntOrNull() ?: 0
        // If the highest existing number ends in 0041, the new one ends in 0042; with no match, or
        // a non-numeric tail, maxSeq is 0 and the sequence starts at 0001.
        val noTrx = prefix + (maxSeq + 1).toString().padStart(4, '0')

        val tanggal = req.tanggal ?: boSekarang()
        var versiBaru = versiBlok(db, 1 + req.items.size)

        val details = req.items.mapIndexed { idx, item ->
            val konversi = (item.konversi ?: 1.0).takeIf { it > 0.0 } ?: 1.0
            // Price and quantity are stored per base unit, while subTotal uses the entered units:
            // unitHarga 12000, unitQty 2, konversi 12 gives harga 1000, qty 24, subTotal 24000.
            JualDetailEntity(
                id = "JD-${noTrx}-$idx",
                noTrx = noTrx,
                idx = idx,
                tanggal = tanggal,
                kodeBarang = item.kodeBarang,
                namaBarang = item.namaBarang,
                hpp = nBo(item.hpp),
                harga = boRound2((item.unitHarga ?: item.harga ?: 0.0) / konversi),
                discount = item.discount,
                qty = (item.unitQty ?: item.qty ?: 1.0) * konversi,
                satuan = item.satuan,
                subTotal = boRound2((item.unitHarga ?: item.harga ?: 0.0) * (item.unitQty ?: item.qty ?: 1.0)),
                subDiscount = boRound2(item.discount * (item.unitQty ?: item.qty ?: 1.0)),
                bkp = item.bkp,
                pointEnabled = item.pointEnabled ?: 1,
                satuan2 = item.satuan2,
                konversi = konversi,
                lokasi = item.lokasi?.takeIf { it.isNotBlank() } ?: "TK",
                varianId = item.varianId,
                noBatch = item.noBatch,
                tglExpired = item.tglExpired,
                unitId = item.unitId,
                rowVersion = versiBaru,
                isSynced = 2,
                isDeleted = 0
            ).also { versiBaru++ }
        }

        val subTotal = boRound2(details.sumOf { nBo(it.subTotal) })
        // The header gets no discount, tax or payment amounts, and its version is the first one
        // after the last detail's.
        val head = JualHeadEntity(
            id = uuidNota(),
            noTrx = noTrx,
            tanggal = tanggal,
            customer = req.kodeCustomer,
            namaCustomer = req.namaCustomer,
            total = subTotal,
            discount = 0.0,
            ppnAmount = 0.0,
            charge = 0.0,
            totalBayar = 0.0,
            bayar = 0.0,
            discAkhir = 0.0,
            pointGet = 0.0,
            tunai = 0.0,
            change = 0.0,
            tipePpn = "EXCLUDED",
            userId = req.userId,
            rowVersion = versiBaru,
            isSynced = 2,
            isDeleted = 0
        )
        db.jualDao().upsertHead(head)
        db.jualDao().upsertDetails(details)
        // Callers receive noTrx, not the header's id.
        return noTrx
    }
}
