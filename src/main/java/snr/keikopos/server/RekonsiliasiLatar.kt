/*
 * Keeps derived columns (stock, customer and supplier balances, customer points) in each tenant
 * database aligned with figures read from the ledger, on a timer inside the Ktor application's
 * coroutine scope. pasangRekonsiliasiLatar reads the interval and log path from the environment
 * and starts a loop that calls satuPutaranRekonsiliasi. That function walks the tenants known to
 * RegistryService, opens each database and passes it to rekonsiliasiSatuTenant, which runs the
 * prepared UPDATEs. Errors are caught per round and per tenant, so one failure does not stop the
 * loop.
 */
package snr.keikopos.server

import androidx.room.useWriterConnection
import io.ktor.server.application.Application
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.maintenance.bacaSaldoPelangganSemua
import snr.keikopos.db.maintenance.bacaSaldoSupplierSemua
import snr.keikopos.db.maintenance.bacaStokBukuPerLokasi

private const val TAG = "[Rekonsiliasi]"

/**
 * Rekonsiliasi latar host: samakan kolom TURUNAN (stok, saldo, point) dengan ledger.
 *
 * Dipicu tiap <N> menit (KEIKOPOS_REKONSILIASI_MENIT, default 15; 0 = matikan), putaran
 * pertama setelah 1 menit. Hasil koreksi dicatat ke KEIKOPOS_REKONSILIASI_LOG
 * (default ~/keikopos/rekonsiliasi.log).
 */
fun Application.pasangRekonsiliasiLatar(registryService: RegistryService) {
    // A missing or non-numeric value falls back to 15, so "abc" gives a 15-minute interval.
    val menit = System.getenv("KEIKOPOS_REKONSILIASI_MENIT")?.toIntOrNull() ?: 15
    // Zero and negative values disable the scheduler entirely, and no coroutine is launched.
    if (menit <= 0) {
        println("$TAG penjadwal DIMATIKAN (KEIKOPOS_REKONSILIASI_MENIT=$menit)")
        return
    }
    val logPath = System.getenv("KEIKOPOS_REKONSILIASI_LOG")
        ?: File(System.getProperty("user.home"), "keikopos/rekonsiliasi.log").absolutePath
    val logFile = File(logPath)
    // Runs on the IO dispatcher in the application's scope, so the loop lives as long as the
    // application.
    launch(Dispatchers.IO) {
        println("$TAG penjadwal aktif: tiap $menit menit, putaran pertama +1 menit")
        delay(60_000)
        while (true) {
            // Catching here keeps the while loop alive after a failed round; the next round still
            // runs after the normal delay.
            try {
                satuPutaranRekonsiliasi(registryService, logFile)
            } catch (e: Exception) {
                println("$TAG GAGAL putaran: ${e.message ?: e::class.simpleName}")
            }
            // The Long literal makes the product Long, so large intervals do not overflow Int; 15
            // minutes gives 900000 ms.
            delay(menit * 60_000L)
        }
    }
}

/**
 * Satu putaran penuh lintas-tenant-host.
 */
suspend fun satuPutaranRekonsiliasi(registryService: RegistryService, logFile: File? = null) {
    val tenants = registryService.getAllTenants()
    // Tenants with a null email are dropped before the audit list is built.
    val daftar = daftarTenantAudit(
        tenants.mapNotNull { it.email },
        RegistryService.hostTenantEmail,
    )
    var totalBaris = 0
    for (email in daftar) {
        // If opening a tenant database throws, that tenant is logged and skipped for this round
        // only.
        val db = try {
            registryService.getTenantDb(email)
        } catch (e: Exception) {
            println("$TAG $email dilewati: ${e.message}")
            null
        } ?: continue
        try {
            val baris = rekonsiliasiSatuTenant(db, email)
            totalBaris += baris
            // The count is the number of UPDATE statements stepped, not the number of rows
            // changed, because the WHERE clause can match nothing.
            if (baris > 0) {
                val pesan = "$TAG $email: $baris baris disamakan ke ledger"
                println(pesan)
                // Creates the log directory first so appendText does not fail on a fresh home
                // directory; each line is prefixed with epoch milliseconds.
                logFile?.parentFile?.mkdirs()
                logFile?.appendText("${System.currentTimeMillis()} $pesan\n")
            }
        } catch (e: Exception) {
            // lapor & lanjut — satu tenant bermasalah takboleh menjeda tenant lain
            println("$TAG $email GAGAL: ${e.message ?: e::class.simpleName}")
        }
    }
}

/** Samakan SEMUA turunan satu database ke ledger-nya. Mengembalikan jumlah UPDATE yang dijalankan. */
suspend fun rekonsiliasiSatuTenant(db: KeikoDatabase, email: String): Int {
    // Every row changed in this pass gets the same isSynced flag for this tenant and the same
    // rowVersion timestamp.
    val isSynced = RegistryService.isSyncedMasukHost(email)
    val sekarang = System.currentTimeMillis()
    var jumlah = 0

    // STOK — stok buku per "kode|lokasi" dari ledger; kosong → lewati, jangan nolkan seluruh stok
    val stokBuku = bacaStokBukuPerLokasi(db)
    // A null or empty ledger result skips the stock step, so stock is not reset when the ledger
    // returns nothing.
    if (!stokBuku.isNullOrEmpty()) {
        db.useWriterConnection { tx ->
            tx.usePrepared(
                "UPDATE Stock SET stok = ?, stokVal = ? * COALESCE(hpp, 0), rowVersion = ?, isSynced = ? " +
                    "WHERE kode = ? AND lokasi = ? AND COALESCE(isDeleted, 0) = 0 AND ABS(stok - ?) > 0.0001",
            ) { st ->
                for ((kunci, buku) in stokBuku) {
                    // Splits on the first '|': "BRG01|GUDANG" gives batas 5, kode "BRG01" and
                    // lokasi "GUDANG". Any later '|' stays inside lokasi.
                    val batas = kunci.indexOf('|')
                    // A key with no '|' (-1) or an empty kode (0) is skipped without counting.
                    if (batas <= 0) continue
                    // Reset clears the previous step so the same prepared statement can be reused
                    // for each key.
                    st.reset()
                    st.bindDouble(1, buku)
                    st.bindDouble(2, buku)
                    st.bindLong(3, sekarang)
                    st.bindLong(4, isSynced.toLong())
                    st.bindText(5, kunci.take(batas))
                    st.bindText(6, kunci.substring(batas + 1))
                    st.bindDouble(7, buku)
                    st.step()
                    jumlah++
                }
            }
        }
    }

    // SALDO PELANGGAN — saldo per kode pelanggan dari ledger
    val saldoPelanggan = bacaSaldoPelangganSemua(db)
    if (!saldoPelanggan.isNullOrEmpty()) {
        db.useWriterConnection { tx ->
            tx.usePrepared(
                "UPDATE Customer SET saldo = ?, rowVersion = ?, isSynced = ? " +
                    "WHERE kode = ? AND COALESCE(isDeleted, 0) = 0 AND ABS(saldo - ?) > 0.0001",
            ) { st ->
                for ((kode, saldo) in saldoPelanggan) {
                    st.reset()
                    st.bindDouble(1, saldo)
                    st.bindLong(2, sekarang)
                    st.bindLong(3, isSynced.toLong())
                    st.bindText(4, kode)
                    st.bindDouble(5, saldo)
                    st.step()
                    jumlah++
                }
            }
        }
    }

    // SALDO SUPPLIER — saldo per kode supplier dari ledger
    val saldoSupplier = bacaSaldoSupplierSemua(db)
    if (!saldoSupplier.isNullOrEmpty()) {
        db.useWriterConnection { tx ->
            tx.usePrepared(
                "UPDATE Supplier SET saldo = ?, rowVersion = ?, isSynced = ? " +
                    "WHERE kode = ? AND COALESCE(isDeleted, 0) = 0 AND ABS(saldo - ?) > 0.0001",
            ) { st ->
                for ((kode, saldo) in saldoSupplier) {
                    st.reset()
                    st.bindDouble(1, saldo)
                    st.bindLong(2, sekarang)
                    st.bindLong(3, isSynced.toLong())
                    st.bindText(4, kode)
                    st.bindDouble(5, saldo)
                    st.step()
                    jumlah++
                }
            }
        }
    }

    // POINT PELANGGAN — pointAwal + total poin ledger per pelanggan (hanya yang punya pointAwal)
    val ledgerPoin = db.jualDao().selectPointLedgerPerCustomer()
    // Only customers with a non-null pointAwal are updated. For example, pointAwal 50 plus ledger
    // total 12 sets point to 62, and a row already at 62 is left untouched by the 0.0001
    // tolerance.
    if (ledgerPoin.isNotEmpty()) {
        db.useWriterConnection { tx ->
            tx.usePrepared(
                "UPDATE Customer SET point = COALESCE(pointAwal, 0) + ?, rowVersion = ?, isSynced = ? " +
                    "WHERE kode = ? AND COALESCE(isDeleted, 0) = 0 AND pointAwal IS NOT NULL " +
                    "AND ABS(COALESCE(point, 0) - (COALESCE(pointAwal, 0) + ?)) > 0.0001",
            ) { st ->
                for (baris in ledgerPoin) {
                    st.reset()
                    st.bindDouble(1, baris.totalPoin)
                    st.bindLong(2, sekarang)
                    st.bindLong(3, isSynced.toLong())
                    st.bindText(4, baris.customer)
                    st.bindDouble(5, baris.totalPoin)
                    st.step()
                    jumlah++
                }
            }
        }
    }
    // The sum covers all four sections, including statements whose WHERE clause left the value
    // unchanged.
    return jumlah
}
