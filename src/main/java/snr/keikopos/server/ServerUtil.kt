/*
 * Server helpers shared by the routes: a write-transaction wrapper for the tenant Room database, a
 * date cutoff for delta pulls, response bodies, two in-memory stores, and the login and
 * support-tenant responders. KatalogHalamanCache and TenantLogBuffer are process-wide singletons
 * keyed by lowercased email, so every request shares them and both start empty after a restart.
 */
package snr.keikopos.server

import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.BarisDitolak
import snr.keikopos.models.LoginBootstrapResponse
import snr.keikopos.models.LoginRequest

internal val logger: Logger = LoggerFactory.getLogger("snr.keikopos.server.Routes")

/** Log kanal isyarat (WebSocket perubahan data). */
internal val isyaratLog: Logger = LoggerFactory.getLogger("snr.keikopos.server.Isyarat")

/** Jalankan [block] dalam satu transaksi tulis Room (BEGIN IMMEDIATE) pada [db]. */
suspend fun <T> dalamTransaksiTulis(db: KeikoDatabase, block: suspend () -> T): T =
    db.useWriterConnection { tx -> tx.immediateTransaction { block() } }

@JvmName("dalamTransaksiTulisDb")
suspend fun <T> KeikoDatabase.dalamTransaksiTulis(block: suspend () -> T): T = dalamTransaksiTulis(this, block)

/** Batas tanggal tertua (`yyyy-MM-dd`) untuk tarik delta: hari ini dikurangi [maxAgeDays]. */
fun cutoffFor(maxAgeDays: Long): String = LocalDate.now().minusDays(maxAgeDays.coerceAtLeast(0L)).toString()

@Serializable
data class PesanArsip(val error: String, val entity: String, val jumlah: Long)

/** Isi respons 413: arsip terlalu besar untuk ditarik sekaligus. */
fun pesanArsipTerlaluBesar(entity: String, jumlah: Long): PesanArsip = PesanArsip(
    "Arsip $entity terlalu besar ($jumlah baris aktif): tarik per id atau per halaman",
    entity,
    jumlah,
)

@Serializable
data class StatusResponse(val email: String, val jumlah: Int)

/** Hasil penyaringan master sebelum upsert: baris yang boleh disimpan dan yang ditolak. */
data class HasilSiapEntities<T>(val diterima: List<T>, val ditolak: List<BarisDitolak>)

/** Cache total katalog per filter; nilai berlaku [MASA_MS] agar perubahan data tetap terlihat. */
object KatalogHalamanCache {
    private const val MASA_MS = 30_000L
    // Maps each key to a pair: the cached total, then the time it was stored in epoch
    // milliseconds.
    private val isi = ConcurrentHashMap<String, Pair<Long, Long>>()

    // Joins the parts with a NUL character, so different splits such as ("ab","c") and ("a","bc")
    // cannot form the same key. Only the email is lowercased.
    fun kunci(email: String, tipeProduk: String, vararg kata: String): String =
        (listOf(email.lowercase(), tipeProduk) + kata).joinToString("\u0000")

    fun ambil(kunci: String): Long? {
        val (nilai, waktu) = isi[kunci] ?: return null
        // An expired entry is removed on read rather than by a background task. For example, a
        // value stored at t and read at t + 30,001 ms returns null.
        if (System.currentTimeMillis() - waktu > MASA_MS) { isi.remove(kunci); return null }
        return nilai
    }

    fun simpan(kunci: String, nilai: Long) {
        // Once the cache holds more than 5,000 keys, it is cleared completely instead of evicting
        // single entries. This bounds memory, but every total must then be recomputed.
        if (isi.size > 5_000) isi.clear()
        isi[kunci] = nilai to System.currentTimeMillis()
    }
}

/** Catatan kejadian per tenant: baris terakhir disimpan di memori dan ditulis ke log. */
object TenantLogBuffer {
    private const val BATAS = 200
    private val isi = ConcurrentHashMap<String, ArrayDeque<String>>()

    fun log(email: String, pesan: String) {
        // computeIfAbsent gives concurrent first calls for the same lowercased email the same
        // deque.
        val baris = isi.computeIfAbsent(email.lowercase()) { ArrayDeque() }
        // ArrayDeque is not thread-safe, so each tenant's appends and trimming are serialized on
        // its own deque, and other tenants are not blocked. Only the newest 200 lines are kept,
        // each prefixed with epoch milliseconds.
        synchronized(baris) {
            baris.addLast("${System.currentTimeMillis()} $pesan")
            while (baris.size > BATAS) baris.removeFirst()
        }
        logger.info("[Tenant {}] {}", email, pesan)
    }
}

/**
 * Login perangkat: master + token akses, users dan perusahaan tenant; 401 bila kredensial salah.
 * Mengembalikan true bila login berhasil.
 */
suspend fun respondBootstrapLogin(call: ApplicationCall, registryService: RegistryService, req: LoginRequest): Boolean {
    // Only the email is trimmed; the password is passed on exactly as sent.
    val (master, users, perusahaan) = registryService.bootstrapLogin(req.email.trim(), req.password)
    // A null master means the credentials were refused. No token is created, and users and
    // perusahaan are ignored.
    if (master == null) {
        call.respond(HttpStatusCode.Unauthorized, LoginBootstrapResponse(ok = false, error = "Email atau password salah"))
        return false
    }
    call.respond(
        LoginBootstrapResponse(
            ok = true,
            master = master,
            token = createAuthToken(master),
            users = users,
            perusahaan = perusahaan,
        )
    )
    return true
}

@Serializable
data class SupportTenant(val email: String, val type: String = "", val expired: String = "")

/** Daftar tenant terdaftar untuk mode support. */
suspend fun Route.daftarTenantSupport(registryService: RegistryService): List<SupportTenant> =
    registryService.getAllTenants().map { SupportTenant(it.email, it.type.orEmpty(), it.expired.orEmpty()) }

/**
 * Returns the same list but takes the Route as an ordinary parameter, for callers outside a Route
 * receiver.
 */
suspend fun daftarTenantSupport(registryService: RegistryService, route: Route): List<SupportTenant> =
    route.daftarTenantSupport(registryService)
