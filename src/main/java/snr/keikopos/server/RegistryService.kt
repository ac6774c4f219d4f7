package snr.keikopos.server

import java.io.File
import java.sql.DriverManager
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.mindrot.jbcrypt.BCrypt
import org.slf4j.LoggerFactory
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RegistryDatabase
import snr.keikopos.db.getDatabaseBuilder
import snr.keikopos.db.getRegistryDatabaseBuilder
import snr.keikopos.db.dao.PromotionDao
import snr.keikopos.db.entities.BiayaEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.EDCEntity
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.db.entities.OcrConfigEntity
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.UsersMasterEntity
import snr.keikopos.db.entities.toEntity
import snr.keikopos.db.entities.toModel
import snr.keikopos.db.maintenance.pastikanObjekLedgerStok
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.models.UsersMasterModel
import snr.keikopos.models.UsersModel
import snr.keikopos.models.toModel
import snr.keikopos.security.LicenseClaims
import snr.keikopos.security.createSignedLicenseToken
import snr.keikopos.security.parseSignedLicenseToken

/**
 * Registry database persisten di `{baseDir}/tenant_data.db`.
 * Berisi:
 *  - users_master: akun terdaftar (email → DB path)
 *
 * Satu file per tenant:
 *   {baseDir}/{sanitizedEmail}/keikopos.db
 */
class RegistryService(
    private val baseDir: File,
) {
    private val logger = LoggerFactory.getLogger("snr.keikopos.server.RegistryService")

    /**
     * Cache koneksi DB per email tenant: email → KeikoDatabase yang SUDAH terbuka.
     * Satu instance per tenant dipakai ulang agar Room tidak dibangun ulang di setiap request.
     */
    private val tenantDatabases = ConcurrentHashMap<String, KeikoDatabase>()

    /**
     * Registry database, disimpan di `{baseDir}/tenant_data.db`.
     */
    private val registryDb: RegistryDatabase by lazy {
        val registryDayaDb = File(baseDir, "tenant_data.db")
        getRegistryDatabaseBuilder(registryDayaDb.absolutePath).build()
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Repair: koreksi dbPath yang tidak menunjuk lokasi tenant yang benar
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Koreksi baris `users_master.dbPath` yang tidak sesuai dengan file tenant hasil
     * [resolveTenantDbFile].
     *
     * Aman dipanggil berulang: baris yang sudah menunjuk lokasi benar dilewati.
     */
    suspend fun repairEmptyDbPaths() {
        val allTenants = registryDb.usersMasterDao().getAll()
        for (master in allTenants) {
            val benar = resolveTenantDbFile(master)
            // Rows whose stored path already points to the same canonical file are skipped. This
            // keeps repeated runs from rewriting unchanged rows.
            if (dbPathSudahBenar(master, benar)) continue
            // The parent folder is created before the row is pointed at it, so a later open of the
            // tenant DB finds the directory in place.
            benar.parentFile?.mkdirs()
            registryDb.usersMasterDao().upsert(master.copy(dbPath = benar.absolutePath))
            println("[Registry] dbPath repaired: ${master.email}: ${master.dbPath} -> ${benar.absolutePath}")
        }
    }

    /** File DB tenant untuk master ini. */
    private fun resolveTenantDbFile(master: UsersMasterEntity): File =
        resolveTenantDbFile(master.email, master.dbPath)

    /**
     * File DB tenant untuk `email`.
     *
     * `dbPath` tersimpan hanya dipakai bila berupa path absolut yang ada di mesin ini;
     * selain itu dipakai `{baseDir}/{sanitizedEmail}/keikopos.db`.
     */
    internal fun resolveTenantDbFile(email: String, dbPath: String?): File {
        // Lokasi turunan: folder per-email, dipakai bila dbPath kosong atau tidak valid.
        val derived = File(File(baseDir, sanitizeEmail(email)), "keikopos.db")
        // A null or blank stored path falls straight back to the derived per-email file. The
        // stored path is only tried when it has content.
        val stored = File(dbPath?.takeIf { it.isNotBlank() } ?: return derived)
        // A relative path, or one that does not exist on this machine, is never trusted. In that
        // case the derived file is used instead, so rows copied from another machine still resolve
        // locally.
        if (stored.isAbsolute && stored.exists()) return stored
        logger.warn(
            "[Registry] dbPath registry tidak dipakai (bukan path absolut yang ada di mesin ini): " +
                "email={} dbPath={} -> memakai {}",
            email, dbPath, derived.absolutePath,
        )
        return derived
    }

    /**
     * Cari baris master TANPA mempedulikan huruf besar/kecil email.
     *
     * Coba `getByEmail` dulu; bila tidak ketemu, cari lewat semua baris dengan
     * perbandingan case-insensitive.
     */
    private suspend fun masterByEmail(email: String): UsersMasterEntity? {
        // The email is trimmed before both lookups. The exact-match DAO query runs first, and the
        // full case-insensitive scan of all rows only runs when it misses.
        val surel = email.trim()
        registryDb.usersMasterDao().getByEmail(surel)?.let { return it }
        // Fallback: full scan dengan perbandingan case-insensitive
        return registryDb.usersMasterDao().getAll()
            .firstOrNull { it.email.equals(surel, ignoreCase = true) }
    }

    /** File DB tenant untuk email ini, atau null bila email belum terdaftar. */
    suspend fun tenantDbFile(email: String): File? {
        val entitas = masterByEmail(email) ?: return null
        return resolveTenantDbFile(entitas)
    }

    /** Benar-tidaknya `dbPath` tersimpan sudah menunjuk file tenant yang sama dengan `resolved`. */
    private fun dbPathSudahBenar(master: UsersMasterEntity, resolved: File): Boolean {
        val tersimpan = master.dbPath ?: return false
        // canonicalFile can throw an IOException. Any failure, or a null stored path, counts as
        // "not correct", so callers rewrite the row instead of aborting.
        return runCatching { File(tersimpan).canonicalFile == resolved.canonicalFile }.getOrDefault(false)
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Tenant DB factory
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Ambil (atau buka) database untuk tenant.
     * Mengembalikan null jika email belum terdaftar atau DB gagal dibuka.
     */
    suspend fun getTenantDb(email: String): KeikoDatabase? {
        // Tenant host aktif: pakai DB host langsung
        hostTenantEmail?.let { host ->
            if (host.equals(email, true)) hostTenantDb?.let { return it }
        }
        // Tenant sudah terbuka: pakai koneksi yang SAMA, jangan bangun ulang Room
        tenantDatabases[email]?.let { return it }
        // The host tenant and already cached tenants returned earlier. Only an email missing from
        // both reaches the registry lookup.
        val masterKorzen = masterByEmail(email)
        if (masterKorzen == null) {
            logger.warn("[Registry] getTenantDb: master not found for email={}", email)
            return null
        }
        val dbFile = resolveTenantDbFile(masterKorzen)
        val dbPath = dbFile.absolutePath
        // Pastikan dbPath di registry sinkron dengan file yang dipakai.
        if (!dbPathSudahBenar(masterKorzen, dbFile)) {
            registryDb.usersMasterDao().upsert(masterKorzen.copy(dbPath = dbPath))
        }
        dbFile.parentFile?.mkdirs()
        val walFile = File(dbFile.parentFile, "keikopos.db-wal")
        logger.info(
            "[Registry] getTenantDb: email={} path={} exists={} size={} wal_exists={} wal_size={}",
            email, dbPath, dbFile.exists(), dbFile.length(), walFile.exists(),
            if (walFile.exists()) walFile.length() else 0L,
        )
        // WAL lebih besar dari file DB: konversi ke DELETE sebelum Room membuka file.
        if (walFile.exists() && walFile.length() > dbFile.length()) {
            logger.warn("[Registry] Convert WAL->DELETE for email={} before Room open", email)
            convertTenantJournalToDelete(dbFile, email, "getTenantDb")
        }
        // A failed Room build returns null and caches nothing, so the next call tries to open the
        // file again.
        val db = try {
            getDatabaseBuilder(dbPath).build()
        } catch (e: Exception) {
            logger.error("[Registry] getTenantDb: BUILD FAILED for email={} path={}: {}", email, dbPath, e.message)
            return null
        }
        // Log jumlah baris untuk diagnosa
        try {
            val userCount = db.userDao().getAllUsers().size
            val barangCount = db.barangDao().selectAllList().size
            val masterLoe = db.perusahaanDao().getPerusahaan() != null
            logger.info("[Registry] DB opened: email={} users={} barang={} perusahaan={}",
                email, userCount, barangCount, if (masterLoe) 1 else 0)
        } catch (e: Exception) {
            logger.warn("[Registry] DB row count query failed: {}", e.message)
        }
        // Kalau beberapa panggilan serentak membuka DB tenant yang sama, hanya yang PERTAMA
        // disimpan ke cache & dipakai; sisanya ditutup.
        tenantDatabases.putIfAbsent(email, db)?.let { sudahAda ->
            try {
                db.close()
            } catch (e: Exception) {
                logger.warn("[Registry] getTenantDb: gagal menutup DB duplikat email={}: {}",
                    email, e.message)
            }
            return sudahAda
        }
        // Migrasi idempoten: pastikan objek ledger stok ada pada DB yang baru dibuka.
        try {
            pastikanObjekLedgerStok(db)
        } catch (e: Exception) {
            logger.warn("[Registry] pastikanObjekLedgerStok gagal email={}: {}",
                email, e.message)
        }
        return db
    }

    /** Ubah journal_mode DB tenant dari WAL ke DELETE bila file WAL ada. */
    private fun convertTenantJournalToDelete(dbFile: File, email: String, asal: String) {
        val walFile = File(dbFile.parentFile, "keikopos.db-wal")
        // Without a -wal file beside the DB there is nothing to convert, and no JDBC connection is
        // opened.
        if (!walFile.exists()) return  // Bukan WAL, .db-wal tidak ditemukan.
        try {
            // This uses a plain JDBC connection, separate from Room. The caller decides when the
            // Room instance is open or closed.
            DriverManager.getConnection("jdbc:sqlite:${dbFile.absolutePath}").use { conn ->
                conn.createStatement().use {
                    // Konversi butuh lock eksklusif: tunggu koneksi lain alih-alih langsung gagal.
                    it.execute("PRAGMA busy_timeout=5000")
                }
                val mode = conn.createStatement().use { stmt ->
                    stmt.executeQuery("PRAGMA journal_mode=DELETE").use { if (it.next()) it.getString(1) else null }
                }
                // Any result other than "delete", including null when no row comes back, is
                // treated as an incomplete conversion and only logged.
                if (mode.equals("delete", ignoreCase = true)) {
                    logger.info("[Registry] {}: WAL -> DELETE untuk {}", asal, email)
                } else {
                    logger.warn("[Registry] {}: journal_mode tetap '{}' untuk {} - masih ada koneksi lain yang terbuka?",
                        asal, mode, email)
                }
            }
        } catch (e: Exception) {
            logger.error("[Registry] {}: konversi WAL->DELETE gagal untuk {}: {}", asal, email, e.message)
        }
    }

    suspend fun closeTenantDb(email: String) {
        // Only databases opened through getTenantDb are in this map. The host tenant's database is
        // held in the companion object and is not closed here.
        tenantDatabases.remove(email)?.close()
        println("Closed and removed database connection from cache for: $email")
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Registry operations
    // ─────────────────────────────────────────────────────────────────────

    // An underscore is doubled first, so "a.b@x.id" (a_b_x_id) and "a_b@x.id" (a__b_x_id) get
    // separate folders.
    private fun sanitizeEmail(email: String) = email.trim()
        .replace("_", "__")
        .replace("@", "_")
        .replace(".", "_")

    /**
     * Pastikan `UsersMasterEntity` punya `dbPath`; bila null diisi
     * `{baseDir}/{sanitizedEmail}/keikopos.db`.
     */
    private fun ensureDbPath(master: UsersMasterEntity): UsersMasterEntity {
        // Only null is filled in. An empty string is kept as it is, and resolveTenantDbFile later
        // falls back to the derived path for it.
        if (master.dbPath != null) return master
        val path = File(baseDir, "${sanitizeEmail(master.email)}/keikopos.db").absolutePath
        return master.copy(dbPath = path)
    }

    /**
     * Daftarkan tenant baru:
     * 1. Buat folder {baseDir}/{sanitizedEmail}/
     * 2. Simpan master record ke registry
     * 3. Buat file database baru dengan default data
     */
    suspend fun registerTenant(
        model: UsersMasterModel,
        permissionList: List<String>?,
        perusahaanTipeUsaha: String? = null
    ) {
        val now = LocalDateTime.now().toString()
        val email = model.email.trim()
        val sanitized = sanitizeEmail(email)
        val tenantFolder = File(baseDir, sanitized)
        // The folder must exist before Room builds the file inside it.
        if (!tenantFolder.exists()) tenantFolder.mkdirs()
        val dbPath = File(tenantFolder, "keikopos.db").absolutePath

        // 1. Simpan ke registry
        val masterWithDbPath = model.copy(email = email, dbPath = dbPath).toEntity()
        // The registry row is upserted before seeding. Re-registering an existing email overwrites
        // its master row, and the seed rows below are upserts, so existing data with the same ids
        // is replaced.
        registryDb.usersMasterDao().upsert(masterWithDbPath)

        // 2. Buat & seed tenant database baru
        val tenantDb = getDatabaseBuilder(dbPath).build()

        // UID tenant sebagai prefix id data awal
        val uid = model.uid

        // Admin
        tenantDb.userDao().upsert(
            UserEntity(uid + "admin", "admin", "admin", "admin", "Admin", System.currentTimeMillis(), 0, 1, null)
        )
        // Lokasi default
        tenantDb.lokasiDao().upsert(
            LokasiEntity(uid + "TK", "TK", "Toko", System.currentTimeMillis(), 0, 1, null)
        )
        // EDC default
        listOf(
            EDCEntity(uid + "1001", "1111021001", "BCA", System.currentTimeMillis(), 0, 1),
            EDCEntity(uid + "1002", "1111021002", "Mandiri", System.currentTimeMillis(), 0, 1),
            EDCEntity(uid + "1003", "1111021003", "BNI", System.currentTimeMillis(), 0, 1),
            EDCEntity(uid + "1004", "1111021004", "BRI", System.currentTimeMillis(), 0, 1),
            EDCEntity(uid + "1005", "1111021005", "OVO", System.currentTimeMillis(), 0, 1),
            EDCEntity(uid + "1006", "1111021006", "DANA", System.currentTimeMillis(), 0, 1),
            EDCEntity(uid + "1007", "1111021007", "GoPay", System.currentTimeMillis(), 0, 1),
        ).forEach { tenantDb.edcDao().upsert(it) }

        // Biaya default (akun COA)
        listOf(
            BiayaEntity(uid + "5101", "5511011001", "Harga Pokok Penjualan", System.currentTimeMillis(), 0, 1),
            BiayaEntity(uid + "5102", "5511011002", "Biaya Diskon", System.currentTimeMillis(), 0, 1),
            BiayaEntity(uid + "5103", "5511011003", "Biaya Retur Penjualan", System.currentTimeMillis(), 0, 1),
            BiayaEntity(uid + "5104", "5511011004", "Biaya Penyesuaian Stok", System.currentTimeMillis(), 0, 1),
            BiayaEntity(uid + "5105", "5511011005", "Biaya Penurunan Harga Pokok", System.currentTimeMillis(), 0, 1),
            BiayaEntity(uid + "5106", "5511011006", "Biaya Penggunaan Stock", System.currentTimeMillis(), 0, 1),
            BiayaEntity(uid + "5107", "5511011007", "Biaya Point", System.currentTimeMillis(), 0, 1),
            BiayaEntity(uid + "5201", "5521011001", "Biaya Gaji", System.currentTimeMillis(), 0, 1),
            BiayaEntity(uid + "5202", "5521011002", "Biaya THR", System.currentTimeMillis(), 0, 1),
            BiayaEntity(uid + "5203", "5521011003", "Biaya Konsumsi", System.currentTimeMillis(), 0, 1),
            BiayaEntity(uid + "5204", "5521011004", "Biaya Komisi", System.currentTimeMillis(), 0, 1),
            BiayaEntity(uid + "5301", "5521021001", "Biaya ATK", System.currentTimeMillis(), 0, 1),
            BiayaEntity(uid + "5401", "5521031001", "BY. Transportasi", System.currentTimeMillis(), 0, 1),
            BiayaEntity(uid + "5501", "5521041001", "Biaya Sewa Bangunan", System.currentTimeMillis(), 0, 1),
            BiayaEntity(uid + "5502", "5521041002", "Biaya Penyusutan Inventaris", System.currentTimeMillis(), 0, 1),
            BiayaEntity(uid + "5503", "5521041003", "Biaya Amortisasi Izin Usaha", System.currentTimeMillis(), 0, 1),
        ).forEach { tenantDb.biayaDao().upsert(it) }

        // Hak Akses (Admin: All Access)
        val defaultPerms = permissionList ?: listOf(
            "Barang", "Jenis", "Customer", "Supplier", "EDC", "Biaya", "Lokasi", "Users",
            "Perusahaan", "Penjualan", "Pembelian", "ReturJual", "ReturBeli", "Piutang",
            "Hutang", "Penggunaan", "Penyesuaian", "ByOperasional", "LPenjualan",
            "LPembelian", "LPiutang", "LHutang", "LReturJual", "LReturBeli", "LPenyesuaian",
            "LCustomer", "LSupplier", "LStock", "Dashboard", "Setting", "Akses",
            "ManualPrice", "Dashboard", "LaporanRekapKasir", "BOM", "SPK"
        )
        // Permissions are stored as a JSON string array inside a single column.
        tenantDb.hakAksesDao().upsert(
            HakAksesEntity("Admin", "Admin", Json.encodeToString<List<String>>(defaultPerms), System.currentTimeMillis(), 0, 1, null)
        )
        // Jenis Barang
        tenantDb.jenisDao().upsert(
            JenisEntity("0", "0", "RANDOM", now, now, System.currentTimeMillis(), 0, 1, null)
        )
        // Customer default
        tenantDb.customerDao().upsert(
            CustomerEntity("000", "000", "NON MEMBER", null, null, null, null, null,
                0, "Umum", 0.0, 0.0, 0.0, 0.0, null, 0.0,
                null, null, null, null, now, now, "admin", System.currentTimeMillis(), 0, 1, null)
        )
        // Supplier default
        tenantDb.supplierDao().upsert(
            SupplierEntity("000", "000", "RESERVED", null, null, null, null, null, null,
                0.0, 0.0, 0.0, 0.0, now, now, "admin", System.currentTimeMillis(), 0, 1, null)
        )
        // Perusahaan default
        tenantDb.perusahaanDao().upsert(
            PerusahaanEntity(uid, model.perusahaanNama ?: "Toko $email", "", model.perusahaanSlogan,
                model.perusahaanAlamat, model.perusahaanTlp, "",
                if (model.isPkp) 1 else 0, 11.0, 0.0, "Harian", System.currentTimeMillis(), 0, 1, null,
                tipeUsaha = perusahaanTipeUsaha ?: "RETAIL")
        )

        // Tutup koneksi tenant baru setelah seeding selesai
        try {
            tenantDb.close()
        } catch (e: Exception) {
            logger.error("[Registry] registerTenant: gagal menutup DB tenant {}: {}", email, e.message)
        }
        // The conversion runs after Room's connection is closed, so the exclusive lock it needs is
        // not held by this service's own instance.
        convertTenantJournalToDelete(File(dbPath), email, "registerTenant")
    }


    /**
     * Validasi login ke registry master DB.
     * Hash BCrypt $2a$ / $2y$ / $2b$ dicek langsung; password plaintext lama yang cocok
     * di-hash ulang ke BCrypt.
     */
    suspend fun validateLogin(email: String, password: String): UsersMasterModel? {
        val master = masterByEmail(email) ?: return null
        val storedHash = when {
            // $2y$ and $2b$ prefixes are rewritten to $2a$ before checking. jBCrypt only accepts
            // the $2a$ form, and the hash body is compatible.
            master.password.startsWith("\$2y$") -> master.password.replaceFirst("\$2y$", "\$2a$")
            master.password.startsWith("\$2b$") -> master.password.replaceFirst("\$2b$", "\$2a$")
            else -> master.password
        }

        var currentMaster = master
        var needsUpdate = false
        val isMatched = if (storedHash.startsWith("\$2a$") ||
            storedHash.startsWith("\$2y$") ||
            storedHash.startsWith("\$2b$")) {
            // checkpw throws on a malformed hash. runCatching turns that into a failed login
            // instead of an error.
            runCatching {
                if (BCrypt.checkpw(password, storedHash)) {
                    // A successful BCrypt login also fills a missing dbPath, which is saved below.
                    if (currentMaster.dbPath == null) {
                        currentMaster = ensureDbPath(currentMaster)
                        needsUpdate = true
                    }
                    true
                } else false
            }.getOrDefault(false)
        } else if (master.password == password) {
            // Migrasi dari password plaintext lama
            val newHash = BCrypt.hashpw(password, BCrypt.gensalt())
            currentMaster = ensureDbPath(master).copy(password = newHash)
            needsUpdate = true
            true
        } else false
        // needsUpdate is only set on a successful match, so a failed login never writes to the
        // registry.
        if (needsUpdate) {
            registryDb.usersMasterDao().upsert(currentMaster)
        }
        if (!isMatched) return null
        // Every successful login returns a freshly signed token built from the registry's type and
        // expiry. Null values are signed as empty strings.
        return currentMaster.toModel().copy(
            licenseToken = createSignedLicenseToken(
                LicenseClaims(
                    email = currentMaster.email,
                    uid = currentMaster.uid,
                    type = currentMaster.type ?: "",
                    expired = currentMaster.expired ?: "",
                )
            )
        )
    }

    suspend fun isEmailExists(email: String): Boolean = masterByEmail(email) != null

    /**
     * Bootstrap login: validasi kredensial master lalu ambil users + perusahaan dari DB tenant.
     *
     * Mengembalikan Triple(master, users, perusahaan) atau
     * Triple(null, emptyList(), emptyList()) jika login gagal.
     */
    suspend fun bootstrapLogin(
        email: String,
        password: String
    ): Triple<UsersMasterModel?, List<UsersModel>, List<PerusahaanModel>> {
        val master = validateLogin(email, password)
            ?: return Triple(null, emptyList(), emptyList())

        // Bila token belum ada, buat token baru dari data registry.
        val masterWithToken = master.copy(
            licenseToken = master.licenseToken ?: refreshLicenseToken(master.email)?.licenseToken
        )

        // Sekali buka DB tenant: ambil users + perusahaan sekaligus
        val db = getTenantDb(master.email)
        // If the tenant DB cannot be opened, login still succeeds, with empty user and company
        // lists.
        val users = db?.userDao()?.getAllUsers()?.map { it.toModel() } ?: emptyList()
        val pp = db?.perusahaanDao()?.getPerusahaan()
        val perusahaan = if (pp != null) listOf(pp.toModel()) else emptyList()

        return Triple(masterWithToken, users, perusahaan)
    }

    /**
     * Update metadata langganan master (expired & type).
     */
    suspend fun updateSubscription(email: String, type: String, expired: String) {
        val master = masterByEmail(email) ?: return
        // The DB path is backfilled while the row is being rewritten anyway. syncedUpdateAt marks
        // the row as changed for getAfter.
        val updated = ensureDbPath(master).copy(type = type, expired = expired, syncedUpdateAt = System.currentTimeMillis())
        registryDb.usersMasterDao().upsert(updated)
    }

    /**
     * Hasilkan token lisensi baru untuk master registry saat ini,
     * dari type/expired yang tersimpan di registry.
     */
    suspend fun refreshLicenseToken(email: String): UsersMasterModel? {
        val master = masterByEmail(email) ?: return null
        return master.toModel().copy(
            licenseToken = createSignedLicenseToken(
                LicenseClaims(
                    email = master.email,
                    uid = master.uid,
                    type = master.type ?: "",
                    expired = master.expired ?: "")
            )
        )
    }

    /**
     * Buat atau perbarui baris master dari token lisensi bertanda tangan (mode TERMUX).
     * Mengembalikan null bila token tidak valid.
     */
    suspend fun seedMasterDariToken(licenseToken: String): UsersMasterModel? {
        // An invalid or unparsable token returns null and writes nothing.
        val claims = parseSignedLicenseToken(licenseToken) ?: return null

        val email = claims.email.trim()
        val lama = masterByEmail(email)
        val baris = if (lama == null) {
            // A new row uses the email as its uid when the claim is blank, and stores an empty
            // password. It is created with version 0 and the current time.
            UsersMasterEntity(
                claims.uid.ifBlank { email },
                email,
                null,
                "",
                null,
                claims.expired.takeIf { it.isNotBlank() },
                claims.type.takeIf { it.isNotBlank() },
                null,
                null,
                null,
                null,
                null,
                licenseToken,
                0,
                System.currentTimeMillis(),
            )
        } else {
            // Blank claims keep the existing type and expiry. The token itself always replaces the
            // stored one.
            lama.copy(
                type = claims.type.ifBlank { lama.type ?: "" },
                expired = claims.expired.ifBlank { lama.expired ?: "" },
                licenseToken = licenseToken,
                syncedUpdateAt = System.currentTimeMillis(),
            )
        }
        registryDb.usersMasterDao().upsert(baris)
        logger.info(
            "[Registry] seed dari token TERMUX: {} (type={}, expired={}, barisBaru={})",
            email, baris.type, baris.expired, lama == null,
        )
        return baris.toModel().copy(licenseToken = licenseToken)
    }

    /**
     * Ganti password master di registry. Mengembalikan false bila email tidak terdaftar.
     */
    suspend fun updateMasterPassword(email: String, newPassword: String): Boolean {
        val master = masterByEmail(email) ?: return false
        // A value that already looks like a BCrypt hash is stored unchanged. Anything else is
        // hashed here.
        val storedPassword = if (newPassword.startsWith("\$2a$") ||
            newPassword.startsWith("\$2y$") ||
            newPassword.startsWith("\$2b$")) {
            newPassword
        } else {
            BCrypt.hashpw(newPassword, BCrypt.gensalt())
        }
        val updated = ensureDbPath(master).copy(password = storedPassword, syncedUpdateAt = System.currentTimeMillis())
        registryDb.usersMasterDao().upsert(updated)
        return true
    }

    suspend fun getAllTenants() = registryDb.usersMasterDao().getAll().map { it.toModel() }

    /**
     * This returns rows whose sync version is greater than the given value, for incremental pulls.
     */
    suspend fun getAfter(version: Long) =
        registryDb.usersMasterDao().selectAfter(version).map { it.toModel() }

    /**
     * Ambil master user by email (case-insensitive).
     */
    suspend fun getByEmail(email: String) = masterByEmail(email)?.toModel()

    private suspend fun getByEmailLama(email: String) = masterByEmail(email)?.toModel()

    /**
     * Hapus tenant: tutup DB, hapus folder, hapus master record.
     */
    suspend fun deleteTenant(email: String): Boolean {
        val master = masterByEmail(email) ?: return false
        // The cached connection is closed first so the files are not deleted while still open.
        closeTenantDb(email)
        val tenantDbFile = resolveTenantDbFile(master)
        // The whole parent folder of the DB file is deleted, including WAL and other files. This
        // only happens when the DB file itself exists, and the registry row is removed either way.
        if (tenantDbFile.exists()) {
            tenantDbFile.parentFile?.let { dir ->
                if (dir.exists()) {
                    dir.deleteRecursively()
                    println("Deleted tenant database directory: ${dir.absolutePath}")
                }
            }
        }
        registryDb.usersMasterDao().deleteByEmail(master.email)
        println("Deleted tenant from registry: $email")
        return true
    }

    /** Akses PromotionDao dari registry DB */
    fun promotionDao(): PromotionDao = registryDb.promotionDao()

    // ─ OCR Config (per-user API key juga di registry) ───────────────

    /** Simpan/update satu baris OCR config. apiKey di-preserve dari row lama kalau kosong. */
    suspend fun saveOcrConfigRow(
        id: String, email: String, apiKey: String?,
        model: String, providers: String, baseUrl: String,
        sortOrder: Int, isActive: Int
    ) {
        val dao = registryDb.ocrConfigDao()
        val existing = dao.getAllByEmail(email).firstOrNull { it.id == id }
        // A null or blank apiKey keeps the key stored on the existing row with this id for this
        // email.
        val key = apiKey?.takeIf { it.isNotBlank() } ?: existing?.apiKey
        dao.upsert(OcrConfigEntity(
            id = id, uid = email,
            apiKey = key,
            model = model.ifBlank { existing?.model ?: "agnes/agnes-3.0-flash" },
            providers = providers.ifBlank { existing?.providers ?: "Agnes" },
            baseUrl = baseUrl.ifBlank { existing?.baseUrl ?: "https://api.ocr-proxy.example/v1/chat/completions" },
            sortOrder = sortOrder, isActive = isActive,
            updatedAt = System.currentTimeMillis()
        ))
        logger.info("[OcrConfig] Saved row {} for {}", id, email)
    }

    /** Ganti semua OCR config untuk email ini. Row baru yang apiKey-nya kosong memakai key lama
     *  dengan id yang sama; urutan mengikuti posisi di `rows`. */
    suspend fun replaceOcrConfigs(email: String, rows: List<OcrConfigRow>) {
        // Ambil semua row lama untuk preserve API key berdasarkan id
        val oldRows = registryDb.ocrConfigDao().getAllByEmail(email)
        // With duplicate ids among the old rows, the key of the last row wins.
        val oldKeyMap = oldRows.associateBy({ it.id }, { it.apiKey })

        // All rows are deleted before the new list is written. Ids that are missing from rows are
        // therefore removed, and their keys cannot be reused.
        registryDb.ocrConfigDao().deleteByEmail(email)
        rows.forEachIndexed { index, r ->
            val key = r.apiKey?.takeIf { it.isNotBlank() } ?: oldKeyMap[r.id]
            // A blank id gets a random UUID. Since that id never matches an old row, such a row
            // keeps no previous key.
            registryDb.ocrConfigDao().upsert(OcrConfigEntity(
                id = r.id.ifBlank { UUID.randomUUID().toString() },
                uid = email,
                apiKey = key,
                model = r.model.ifBlank { "agnes/agnes-3.0-flash" },
                providers = r.providers.ifBlank { "Agnes" },
                baseUrl = r.baseUrl.ifBlank { "https://api.ocr-proxy.example/v1/chat/completions" },
                sortOrder = index, isActive = if (r.isActive) 1 else 0,
                updatedAt = System.currentTimeMillis()
            ))
        }
        logger.info("[OcrConfig] Replaced {} rows for {}", rows.size, email)
    }

    /** Gabungkan config aktif USER + GLOBAL; GLOBAL di-append di belakang. */
    suspend fun getOcrConfigs(email: String): List<OcrConfigEntity> {
        val userRows = registryDb.ocrConfigDao().getActiveByEmail(email)
        val globalRows = registryDb.ocrConfigDao().getActiveByEmail(OCR_CONFIG_GLOBAL)
        // Global dengan ID yang sama dengan row user dilewati; versi user yang dipakai
        val userKeys = userRows.map { it.id }.toSet()
        // A user row overrides the GLOBAL row with the same id. GLOBAL rows come after the user
        // rows, so user configs are tried first.
        val filteredGlobal = globalRows.filter { it.id !in userKeys }
        return userRows + filteredGlobal
    }

    companion object {
        /** Email tenant yang DB-nya dipegang langsung oleh host; `getTenantDb` memakai [hostTenantDb] untuknya. */
        @Volatile
        var hostTenantEmail: String? = null

        @Volatile
        var hostTenantDb: KeikoDatabase? = null

        /** `0` bila email adalah tenant host yang aktif; selain itu `1`. */
        fun isSyncedMasukHost(email: String): Int {
            // Both host fields must be set. An email that matches but has no host DB still returns
            // 1.
            return if (hostTenantEmail != null && hostTenantDb != null &&
                hostTenantEmail.equals(email, ignoreCase = true)) 0 else 1
        }
        /**
         * This is the email key used to store configs shared by all users.
         */
        const val OCR_CONFIG_GLOBAL = "GLOBAL"
    }

    data class OcrConfigRow(
        val id: String = "",
        val apiKey: String? = null,
        val model: String = "agnes/agnes-3.0-flash",
        val providers: String = "Agnes",
        val baseUrl: String = "https://api.ocr-proxy.example/v1/chat/completions",
        val isActive: Boolean = true
    )

    suspend fun getAllOcrConfigsByEmail(email: String) =
        registryDb.ocrConfigDao().getAllByEmail(email)

    suspend fun getAllOcrConfigs() =
        registryDb.ocrConfigDao().getAll()
}
