/*
 * Stores subscription renewal requests in an SQLite table under baseDir and moves each one through
 * a one-way decision. Every public method opens its own connection through koneksi, which also
 * creates the table when it is missing, so no setup call is needed first. submitRequest writes a
 * pending row. approveRequest and rejectRequest both go through putuskan. Listing methods share
 * daftar and return rows ordered by the dibuat text, newest first, and getStats is computed in
 * memory from the full list.
 */
package snr.keikopos.server

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class RenewalRequest(
    val id: String,
    val email: String,
    val tier: String,
    val tierFrom: String,
    val durasi: Int,
    val total: Double,
    val catatan: String,
    val bukti: String,
    val status: String,
    val dibuat: String,
    val diputus: String? = null,
)

@Serializable
data class RenewalStats(val total: Int, val pending: Int, val approved: Int, val rejected: Int, val nilaiApproved: Double)

/**
 * Permintaan perpanjangan langganan, disimpan di registry (`{baseDir}/tenant_data.db`, tabel
 * RenewalRequest). Status: pending → approved / rejected (hanya dari pending).
 */
class RenewalService(private val baseDir: File) {

    /**
     * Opens a fresh connection for each call and closes it when blok returns or throws, so blok
     * must read all its results before returning. mkdirs lets the first call work on a directory
     * that does not exist yet.
     */
    private fun <T> koneksi(blok: (Connection) -> T): T {
        baseDir.mkdirs()
        return DriverManager.getConnection("jdbc:sqlite:${File(baseDir, "tenant_data.db").absolutePath}").use { c ->
            c.createStatement().use {
                // Waits up to 5000 ms on a locked database instead of failing at once while
                // another connection writes.
                it.execute("PRAGMA busy_timeout=5000")
                it.execute(
                    "CREATE TABLE IF NOT EXISTS RenewalRequest (id TEXT PRIMARY KEY, email TEXT NOT NULL, " +
                        "tier TEXT NOT NULL, tierFrom TEXT NOT NULL, durasi INTEGER NOT NULL, total REAL NOT NULL, " +
                        "catatan TEXT NOT NULL, bukti TEXT NOT NULL, status TEXT NOT NULL, dibuat TEXT NOT NULL, diputus TEXT)"
                )
            }
            blok(c)
        }
    }

    private fun ResultSet.baris() = RenewalRequest(
        getString("id"), getString("email"), getString("tier"), getString("tierFrom"), getInt("durasi"),
        getDouble("total"), getString("catatan"), getString("bukti"), getString("status"), getString("dibuat"),
        getString("diputus"),
    )

    /**
     * Binds each value as a string to the ?-placeholders in order, so callers must pass exactly as
     * many values as the SQL has placeholders.
     */
    private fun daftar(sql: String, vararg nilai: String): List<RenewalRequest> = koneksi { c ->
        c.prepareStatement(sql).use { st ->
            nilai.forEachIndexed { i, v -> st.setString(i + 1, v) }
            st.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.baris()) } }
        }
    }

    fun submitRequest(
        email: String, tier: String, durasi: Int, total: Double, catatan: String, bukti: String, tierFrom: String,
    ): RenewalRequest {
        // The email is trimmed but keeps its case. getRequestsByEmail compares with lower(), so a
        // different case still matches.
        val req = RenewalRequest(
            UUID.randomUUID().toString(), email.trim(), tier, tierFrom, durasi, total, catatan, bukti,
            "pending", LocalDateTime.now().toString(),
        )
        // The positional VALUES list must follow the table's column order, with diputus last and
        // left NULL. The i + 7 offset places catatan, bukti, status and dibuat at parameters 7 to
        // 10.
        koneksi { c ->
            c.prepareStatement("INSERT INTO RenewalRequest VALUES (?,?,?,?,?,?,?,?,?,?,NULL)").use { st ->
                listOf(req.id, req.email, req.tier, req.tierFrom).forEachIndexed { i, v -> st.setString(i + 1, v) }
                st.setInt(5, durasi)
                st.setDouble(6, total)
                listOf(catatan, bukti, req.status, req.dibuat).forEachIndexed { i, v -> st.setString(i + 7, v) }
                st.executeUpdate()
            }
        }
        return req
    }

    fun getRequestsByEmail(email: String): List<RenewalRequest> =
        daftar("SELECT * FROM RenewalRequest WHERE lower(email) = lower(?) ORDER BY dibuat DESC", email.trim())

    /** Semua permintaan, atau hanya yang berstatus [status]. */
    fun getAllRequests(status: String?): List<RenewalRequest> =
        if (status.isNullOrBlank()) daftar("SELECT * FROM RenewalRequest ORDER BY dibuat DESC")
        else daftar("SELECT * FROM RenewalRequest WHERE status = ? ORDER BY dibuat DESC", status.trim())

    fun getRequest(id: String): RenewalRequest? = daftar("SELECT * FROM RenewalRequest WHERE id = ?", id).firstOrNull()

    /**
     * The status = 'pending' condition makes the change one-way. Deciding twice, approving a
     * rejected id or passing an unknown id updates no row and returns false.
     */
    private fun putuskan(id: String, status: String): Boolean = koneksi { c ->
        c.prepareStatement("UPDATE RenewalRequest SET status = ?, diputus = ? WHERE id = ? AND status = 'pending'").use { st ->
            st.setString(1, status)
            st.setString(2, LocalDateTime.now().toString())
            st.setString(3, id)
            st.executeUpdate() == 1
        }
    }

    fun approveRequest(id: String): Boolean = putuskan(id, "approved")

    fun rejectRequest(id: String): Boolean = putuskan(id, "rejected")

    /**
     * nilaiApproved sums total over approved requests only. For example, approved totals of 150000
     * and 50000 plus one pending 75000 give 200000.
     */
    fun getStats(): RenewalStats {
        val semua = getAllRequests(null)
        val approved = semua.filter { it.status == "approved" }
        return RenewalStats(
            semua.size, semua.count { it.status == "pending" }, approved.size,
            semua.count { it.status == "rejected" }, approved.sumOf { it.total },
        )
    }
}
