/*
 * Gives every back-office route group its own name for one tenant lookup. Each alias forwards
 * unchanged to the two-argument `tenant` function, so all handlers resolve a store database the
 * same way. Extension forms let handlers call the lookup on the registry itself.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService

// The tenant lookup of each install function, under the names that its handlers call: the
// database of the trimmed email, null when the email is not registered.

internal suspend fun installBoToolsRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
/**
 * These aliases share one signature and one body and differ only by name, so a change in `tenant`
 * affects every route group at once.
 */
internal suspend fun installBoPendukungRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun installBoPenggajianRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun installBoAkunMasterRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun installBoHutangPiutangRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun installBoPenjualanRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun installBoPihakRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun installBoHrRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun installBoOpnameReturRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun installBoKasRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun installBoMasterAssetRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun installBoPecahStockRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun installBoPenggunaRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun installBoPpobKasirRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun installBoPpobMasterRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun installBoBiayaOpsRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun installBoBomRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun installBoIdentitasRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun installBoJurnalUmumRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun installBoTransferStockRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun installBoVoidRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
/**
 * The boKas, boOpnameRetur and boPenggajian names forward the same way as the install-prefixed
 * aliases for those groups.
 */
internal suspend fun boKasTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun boOpnameReturRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun boPenggajianTenant(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
/**
 * tenantBoOrNull and tenantDatabase are generic names with the same behaviour, null included.
 */
internal suspend fun tenantBoOrNull(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)
internal suspend fun tenantDatabase(registryService: RegistryService, email: String): KeikoDatabase? = tenant(registryService, email)

/**
 * An extension compiles to a static method with the receiver first, the same JVM signature as the
 * top-level alias of that name, so each extension needs its own JvmName.
 */
@JvmName("installBoToolsRoutesTenantExt")
internal suspend fun RegistryService.installBoToolsRoutesTenant(email: String): KeikoDatabase? = tenant(this, email)
@JvmName("installBoPendukungRoutesTenantExt")
internal suspend fun RegistryService.installBoPendukungRoutesTenant(email: String): KeikoDatabase? = tenant(this, email)
@JvmName("installBoPpobMasterRoutesTenantExt")
internal suspend fun RegistryService.installBoPpobMasterRoutesTenant(email: String): KeikoDatabase? = tenant(this, email)
@JvmName("installBoPoRoutesTenantExt")
internal suspend fun RegistryService.installBoPoRoutesTenant(email: String): KeikoDatabase? = tenant(this, email)
/**
 * Lets handlers write `registryService.tenantDatabase(email)` while still going through the shared
 * lookup.
 */
@JvmName("tenantDatabaseExt")
internal suspend fun RegistryService.tenantDatabase(email: String): KeikoDatabase? = tenant(this, email)
/**
 * `tenant(this, email)` resolves to the two-argument function, not to this extension, because the
 * arguments differ.
 */
@JvmName("tenantExt")
internal suspend fun RegistryService.tenant(email: String): KeikoDatabase? = tenant(this, email)
