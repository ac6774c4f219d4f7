/*
 * Declares the Room schema of one tenant's database and a factory for its builder. The @Database
 * annotation fixes every entity table, the v_BarangModel view (queried under the name v_Barang)
 * and schema version 135, and Room generates the subclass that implements each abstract accessor.
 * A DAO is not limited to one table: the DAOs shown here join or count across tables, such as
 * AkunDao reading JurnalDetail, JualHead, BeliHead and KasKeluar. getDatabaseBuilder sets only the
 * bundled SQLite driver and Dispatchers.IO for queries, so the caller adds any further options and
 * calls build(), and each build() opens a separate instance on the given path.
 */
package snr.keikopos.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import kotlinx.coroutines.Dispatchers
import snr.keikopos.db.dao.AkunCategoryDao
import snr.keikopos.db.dao.AkunDao
import snr.keikopos.db.dao.AkunGroupDao
import snr.keikopos.db.dao.AkunHeaderDao
import snr.keikopos.db.dao.BarangDao
import snr.keikopos.db.dao.BarangFarmasiDao
import snr.keikopos.db.dao.BarangHargaCustomerDao
import snr.keikopos.db.dao.BarangMultiPriceDao
import snr.keikopos.db.dao.BarangUnitDao
import snr.keikopos.db.dao.BarangVarianDao
import snr.keikopos.db.dao.BatchStockDao
import snr.keikopos.db.dao.BeliDao
import snr.keikopos.db.dao.BiayaDao
import snr.keikopos.db.dao.BiayaOperasionalDao
import snr.keikopos.db.dao.BillOfMaterialsDao
import snr.keikopos.db.dao.BilyetGiroDao
import snr.keikopos.db.dao.BoundedDeviceDao
import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.CustomReportDao
import snr.keikopos.db.dao.CustomReportSpecDao
import snr.keikopos.db.dao.CustomerDao
import snr.keikopos.db.dao.CustomerTypeDao
import snr.keikopos.db.dao.DailyUserDao
import snr.keikopos.db.dao.DeviceCustomerDao
import snr.keikopos.db.dao.DiagnostikChecklistDao
import snr.keikopos.db.dao.DiskonOverrideDao
import snr.keikopos.db.dao.EDCDao
import snr.keikopos.db.dao.ExpedisiDao
import snr.keikopos.db.dao.GajiBayarDao
import snr.keikopos.db.dao.GajiDao
import snr.keikopos.db.dao.HakAksesDao
import snr.keikopos.db.dao.HutangDao
import snr.keikopos.db.dao.HutangExpedisiDao
import snr.keikopos.db.dao.JenisDao
import snr.keikopos.db.dao.JualDao
import snr.keikopos.db.dao.JualOrderDetailDao
import snr.keikopos.db.dao.JualOrderHeadDao
import snr.keikopos.db.dao.JualVoidDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao
import snr.keikopos.db.dao.KaryawanDao
import snr.keikopos.db.dao.KasBonDao
import snr.keikopos.db.dao.KasKeluarDao
import snr.keikopos.db.dao.KasMasukDao
import snr.keikopos.db.dao.LabelQueueDao
import snr.keikopos.db.dao.LokasiDao
import snr.keikopos.db.dao.MejaDao
import snr.keikopos.db.dao.MekanikDao
import snr.keikopos.db.dao.MoPulPriceListDao
import snr.keikopos.db.dao.MopulPostpaidDao
import snr.keikopos.db.dao.MopulPostpaidResponseDao
import snr.keikopos.db.dao.MopulPrepaidDao
import snr.keikopos.db.dao.MopulPricelistPostpaidDao
import snr.keikopos.db.dao.OcrResolverDao
import snr.keikopos.db.dao.OrderItemNoteDao
import snr.keikopos.db.dao.OrderRestoranDao
import snr.keikopos.db.dao.PecahStockDao
import snr.keikopos.db.dao.PeriodStatusDao
import snr.keikopos.db.dao.PerusahaanDao
import snr.keikopos.db.dao.PiutangDao
import snr.keikopos.db.dao.ProductionJaminanDao
import snr.keikopos.db.dao.ProductionMaterialUseDao
import snr.keikopos.db.dao.ProductionOrderDao
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.dao.ProductionPaymentDao
import snr.keikopos.db.dao.ProductionPlanDao
import snr.keikopos.db.dao.ProductionResultDao
import snr.keikopos.db.dao.ProductionReturnDao
import snr.keikopos.db.dao.RekananDao
import snr.keikopos.db.dao.ResepDetailDao
import snr.keikopos.db.dao.ResepHeadDao
import snr.keikopos.db.dao.ReservasiDao
import snr.keikopos.db.dao.RestoCartDao
import snr.keikopos.db.dao.ReturBeliDao
import snr.keikopos.db.dao.ReturJualDao
import snr.keikopos.db.dao.SaldoAkunDao
import snr.keikopos.db.dao.ServiceTicketDao
import snr.keikopos.db.dao.SettingTokoDao
import snr.keikopos.db.dao.SipnapDao
import snr.keikopos.db.dao.StockDao
import snr.keikopos.db.dao.StockOpnameDao
import snr.keikopos.db.dao.StockSnapshotDao
import snr.keikopos.db.dao.StockUseDao
import snr.keikopos.db.dao.SupplierDao
import snr.keikopos.db.dao.TempTransaksiDao
import snr.keikopos.db.dao.TenantInfoDao
import snr.keikopos.db.dao.TicketItemDao
import snr.keikopos.db.dao.TransferStockDao
import snr.keikopos.db.dao.UangMukaSupplierDao
import snr.keikopos.db.dao.UserDao
import snr.keikopos.db.dao.WarrantyDao
import snr.keikopos.db.entities.AkunCategoryEntity
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunGroupEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangFarmasiEntity
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.BarangMultiPriceEntity
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.BiayaEntity
import snr.keikopos.db.entities.BiayaOperasionalEntity
import snr.keikopos.db.entities.BillOfMaterialsEntity
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.db.entities.BoundedDeviceEntity
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.db.entities.CustomReportEntity
import snr.keikopos.db.entities.CustomReportSpecEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.db.entities.DailyUserEntity
import snr.keikopos.db.entities.DeviceCustomerEntity
import snr.keikopos.db.entities.DiagnostikChecklistEntity
import snr.keikopos.db.entities.DiskonOverrideEntity
import snr.keikopos.db.entities.EDCEntity
import snr.keikopos.db.entities.ExpedisiEntity
import snr.keikopos.db.entities.GajiBayarEntity
import snr.keikopos.db.entities.GajiDetailEntity
import snr.keikopos.db.entities.GajiHeadEntity
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.HutangEntity
import snr.keikopos.db.entities.HutangExpedisiEntity
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.JualOrderDetailEntity
import snr.keikopos.db.entities.JualOrderHeadEntity
import snr.keikopos.db.entities.JualVoidEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.db.entities.KaryawanEntity
import snr.keikopos.db.entities.KasBonKaryawanEntity
import snr.keikopos.db.entities.KasKeluarEntity
import snr.keikopos.db.entities.KasMasukEntity
import snr.keikopos.db.entities.LabelQueueEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.db.entities.MekanikEntity
import snr.keikopos.db.entities.MoPulPriceListEntity
import snr.keikopos.db.entities.MopulPostpaidEntity
import snr.keikopos.db.entities.MopulPostpaidResponseEntity
import snr.keikopos.db.entities.MopulPrepaidEntity
import snr.keikopos.db.entities.MopulPricelistPostpaidEntity
import snr.keikopos.db.entities.OcrResolverEntity
import snr.keikopos.db.entities.OrderItemNoteEntity
import snr.keikopos.db.entities.OrderRestoranEntity
import snr.keikopos.db.entities.PecahStockDetailEntity
import snr.keikopos.db.entities.PecahStockHeadEntity
import snr.keikopos.db.entities.PeriodStatusEntity
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.db.entities.PiutangEntity
import snr.keikopos.db.entities.ProductionJaminanEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.db.entities.ProductionPaymentEntity
import snr.keikopos.db.entities.ProductionPlanEntity
import snr.keikopos.db.entities.ProductionResultEntity
import snr.keikopos.db.entities.ProductionReturnEntity
import snr.keikopos.db.entities.RekananEntity
import snr.keikopos.db.entities.ResepDetailEntity
import snr.keikopos.db.entities.ResepHeadEntity
import snr.keikopos.db.entities.ReservasiEntity
import snr.keikopos.db.entities.RestoCartEntity
import snr.keikopos.db.entities.ReturBeliDetailEntity
import snr.keikopos.db.entities.ReturBeliHeadEntity
import snr.keikopos.db.entities.ReturJualDetailEntity
import snr.keikopos.db.entities.ReturJualHeadEntity
import snr.keikopos.db.entities.SaldoAkunEntity
import snr.keikopos.db.entities.ServiceTicketEntity
import snr.keikopos.db.entities.SettingTokoEntity
import snr.keikopos.db.entities.SipnapRecordEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.db.entities.StockOpnameEntity
import snr.keikopos.db.entities.StockSnapshotEntity
import snr.keikopos.db.entities.StockUseDetailEntity
import snr.keikopos.db.entities.StockUseHeadEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.db.entities.TempTransaksiEntity
import snr.keikopos.db.entities.TenantInfoEntity
import snr.keikopos.db.entities.TicketItemEntity
import snr.keikopos.db.entities.TransferStockDetailEntity
import snr.keikopos.db.entities.TransferStockHeadEntity
import snr.keikopos.db.entities.UangMukaSupplierEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.WarrantyEntity

/**
 * The database of one tenant: `{baseDir}/{email}/keikopos.db`. Table = entity name less
 * `Entity`, column = property name. Version 135 is the newest schema that a device's upload may
 * carry (see the upload check of the database endpoint).
 */
@Database(
    entities = [
        // items and stock masters
        BarangEntity::class, BarangUnitEntity::class, BarangVarianEntity::class, BarangMultiPriceEntity::class, BarangHargaCustomerEntity::class, BarangFarmasiEntity::class, StockEntity::class, BatchStockEntity::class, LokasiEntity::class, JenisEntity::class, LabelQueueEntity::class, DiskonOverrideEntity::class,
        // parties, users and store setup
        CustomerEntity::class, CustomerTypeEntity::class, SupplierEntity::class, ExpedisiEntity::class, UserEntity::class, HakAksesEntity::class, PerusahaanEntity::class, SettingTokoEntity::class, EDCEntity::class, BiayaEntity::class, TenantInfoEntity::class,
        // sales, returns, orders and receivables
        JualHeadEntity::class, JualDetailEntity::class, JualVoidEntity::class, ReturJualHeadEntity::class, ReturJualDetailEntity::class, JualOrderHeadEntity::class, JualOrderDetailEntity::class, PiutangEntity::class, DailyUserEntity::class,
        // purchases, returns and payables
        BeliHeadEntity::class, BeliDetailEntity::class, ReturBeliHeadEntity::class, ReturBeliDetailEntity::class, HutangEntity::class, HutangExpedisiEntity::class, UangMukaSupplierEntity::class, BilyetGiroEntity::class, TempTransaksiEntity::class,
        // stock documents
        TransferStockHeadEntity::class, TransferStockDetailEntity::class, PecahStockHeadEntity::class, PecahStockDetailEntity::class, StockOpnameEntity::class, StockUseHeadEntity::class, StockUseDetailEntity::class, StockSnapshotEntity::class,
        // accounts, journals and cash
        AkunEntity::class, AkunHeaderEntity::class, AkunGroupEntity::class, AkunCategoryEntity::class, JurnalHeadEntity::class, JurnalDetailEntity::class, ConnectedAccountEntity::class, SaldoAkunEntity::class, PeriodStatusEntity::class, KasMasukEntity::class, KasKeluarEntity::class, BiayaOperasionalEntity::class, CustomReportEntity::class, CustomReportSpecEntity::class,
        // payroll and production
        KaryawanEntity::class, GajiHeadEntity::class, GajiDetailEntity::class, GajiBayarEntity::class, KasBonKaryawanEntity::class, RekananEntity::class, BillOfMaterialsEntity::class, ProductionOrderEntity::class, ProductionMaterialUseEntity::class, ProductionResultEntity::class, ProductionPaymentEntity::class, ProductionJaminanEntity::class, ProductionReturnEntity::class, ProductionOverheadCostEntity::class, ProductionPlanEntity::class,
        // pharmacy, service shop, restaurant, PPOB and devices
        ResepHeadEntity::class, ResepDetailEntity::class, SipnapRecordEntity::class, ServiceTicketEntity::class, TicketItemEntity::class, DiagnostikChecklistEntity::class, MekanikEntity::class, WarrantyEntity::class, DeviceCustomerEntity::class, MejaEntity::class, OrderRestoranEntity::class, OrderItemNoteEntity::class, RestoCartEntity::class, ReservasiEntity::class, MoPulPriceListEntity::class, MopulPrepaidEntity::class, MopulPostpaidEntity::class, MopulPricelistPostpaidEntity::class, MopulPostpaidResponseEntity::class, BoundedDeviceEntity::class, OcrResolverEntity::class,
    ],
    views = [snr.keikopos.models.v_BarangModel::class], version = 135,
    exportSchema = false,
)
/**
 * Abstract because Room supplies the implementation; each accessor returns a DAO bound to this
 * instance, so work done through several DAOs reaches the same file and can share one transaction
 * of it. Tables whose DAOs are shown carry rowVersion, and selectAfter(lastVersion) returns every
 * row with a larger rowVersion whatever its isDeleted flag, so a soft deletion reaches an
 * incremental reader as a row with isDeleted = 1. Changing any entity or the view changes the
 * schema, which Room ties to the version number.
 */
abstract class KeikoDatabase : RoomDatabase() {

    // items and stock masters
    abstract fun barangDao(): BarangDao
    // None of BarangDao's queries join BarangUnit, BarangVarian, BarangMultiPrice or
    // BarangHargaCustomer, so the item rows it returns carry no unit, variant or price-list data.
    abstract fun barangUnitDao(): BarangUnitDao
    abstract fun barangVarianDao(): BarangVarianDao
    abstract fun barangMultiPriceDao(): BarangMultiPriceDao
    abstract fun barangHargaCustomerDao(): BarangHargaCustomerDao
    abstract fun barangFarmasiDao(): BarangFarmasiDao
    // Stock holds rows keyed by kode, each with its own stok and hpp; BarangDao left-joins them on
    // kode, sums the live rows per item, counts them as locations, and values inventory as
    // SUM(stok * hpp) using each Stock row's hpp rather than Barang.hpp.
    abstract fun stockDao(): StockDao
    abstract fun batchStockDao(): BatchStockDao
    // BarangDao's single-row lookups fall back to the location 'TK' when the requested location
    // has no row, so that location name is relied on by its value.
    abstract fun lokasiDao(): LokasiDao
    // Barang.jenis is a text column on the item row, and BarangDao returns it as stored without
    // joining Jenis.
    abstract fun jenisDao(): JenisDao
    abstract fun labelQueueDao(): LabelQueueDao
    abstract fun diskonOverrideDao(): DiskonOverrideDao

    // parties, users and store setup
    abstract fun customerDao(): CustomerDao
    abstract fun customerTypeDao(): CustomerTypeDao
    // Barang.supplier is a text column on the item; the back-office list sorts on it without
    // joining Supplier.
    abstract fun supplierDao(): SupplierDao
    abstract fun expedisiDao(): ExpedisiDao
    abstract fun userDao(): UserDao
    abstract fun hakAksesDao(): HakAksesDao
    abstract fun perusahaanDao(): PerusahaanDao
    abstract fun settingTokoDao(): SettingTokoDao
    // Reads the table EDC; the table name follows the entity, not the lower-cased accessor.
    abstract fun edcDao(): EDCDao
    abstract fun biayaDao(): BiayaDao
    abstract fun tenantInfoDao(): TenantInfoDao

    // sales, returns, orders and receivables
    abstract fun jualDao(): JualDao
    // JualVoid is its own table beside JualHead and JualDetail; AkunDao's sale counts read only
    // JualHead rows with isDeleted = 0.
    abstract fun jualVoidDao(): JualVoidDao
    // There is no ReturJual table: the entities are ReturJualHead and ReturJualDetail, and
    // BarangDao counts live ReturJualDetail lines by kodeBarang when checking whether an item is
    // still used.
    abstract fun returJualDao(): ReturJualDao
    abstract fun jualOrderHeadDao(): JualOrderHeadDao
    abstract fun jualOrderDetailDao(): JualOrderDetailDao
    abstract fun piutangDao(): PiutangDao
    abstract fun dailyUserDao(): DailyUserDao

    // purchases, returns and payables
    abstract fun beliDao(): BeliDao
    // Same split as sales returns: ReturBeliHead and ReturBeliDetail tables, the detail lines
    // counted by BarangDao.hitungTransaksiBarang.
    abstract fun returBeliDao(): ReturBeliDao
    abstract fun hutangDao(): HutangDao
    abstract fun hutangExpedisiDao(): HutangExpedisiDao
    abstract fun uangMukaSupplierDao(): UangMukaSupplierDao
    abstract fun bilyetGiroDao(): BilyetGiroDao
    abstract fun tempTransaksiDao(): TempTransaksiDao

    // stock documents
    abstract fun transferStockDao(): TransferStockDao
    // Backed by PecahStockHead and PecahStockDetail; only live detail lines count toward an item's
    // use in BarangDao.
    abstract fun pecahStockDao(): PecahStockDao
    // StockOpname is a single table with kodeBarang on each row, unlike the head and detail pairs
    // around it, and BarangDao counts its live rows directly.
    abstract fun stockOpnameDao(): StockOpnameDao
    // Backed by StockUseHead and StockUseDetail; the detail lines carry kodeBarang.
    abstract fun stockUseDao(): StockUseDao
    abstract fun stockSnapshotDao(): StockSnapshotDao

    // accounts, journals and cash
    abstract fun akunDao(): AkunDao
    // AkunHeader, AkunGroup and AkunCategory are looked up and upserted by an Int id and read
    // incrementally by rowVersion, while Akun itself is keyed by the text kodeAkun.
    abstract fun akunHeaderDao(): AkunHeaderDao
    abstract fun akunGroupDao(): AkunGroupDao
    // AkunGroup rows point to a category through categoryId, the column AkunGroupDao filters on.
    abstract fun akunCategoryDao(): AkunCategoryDao
    // JurnalHead and JurnalDetail are linked by JurnalDetail.headId = JurnalHead.id and
    // soft-deleted separately; AkunDao counts a line against an account only when both have
    // isDeleted = 0.
    abstract fun jurnalHeadDao(): JurnalHeadDao
    // Detail lines name their account by kodeAkun, the same text key the Akun table uses.
    abstract fun jurnalDetailDao(): JurnalDetailDao
    abstract fun connectedAccountDao(): ConnectedAccountDao
    abstract fun saldoAkunDao(): SaldoAkunDao
    abstract fun periodStatusDao(): PeriodStatusDao
    abstract fun kasMasukDao(): KasMasukDao
    // KasKeluar.kodeAkun, like JualHead.bank and BeliHead.bank, may hold the account as 'kode' or
    // 'kode - nama', and AkunDao accepts both forms when counting uses. Example: for 1101, both
    // '1101' and '1101 - Kas' match.
    abstract fun kasKeluarDao(): KasKeluarDao
    abstract fun biayaOperasionalDao(): BiayaOperasionalDao
    abstract fun customReportDao(): CustomReportDao
    abstract fun customReportSpecDao(): CustomReportSpecDao

    // payroll and production
    abstract fun karyawanDao(): KaryawanDao
    // Its entities are GajiHeadEntity and GajiDetailEntity, so the tables are GajiHead and
    // GajiDetail; there is no Gaji table.
    abstract fun gajiDao(): GajiDao
    abstract fun gajiBayarDao(): GajiBayarDao
    // The table is KasBonKaryawan, after its entity, not KasBon.
    abstract fun kasBonDao(): KasBonDao
    abstract fun rekananDao(): RekananDao
    abstract fun billOfMaterialsDao(): BillOfMaterialsDao
    abstract fun productionOrderDao(): ProductionOrderDao
    // ProductionMaterialUse names the item in kodeBahan, not kodeBarang, and BarangDao's usage
    // count checks that column.
    abstract fun productionMaterialUseDao(): ProductionMaterialUseDao
    // ProductionResult names the produced item in kodeProduk, which BarangDao also counts as use
    // of the item.
    abstract fun productionResultDao(): ProductionResultDao
    abstract fun productionPaymentDao(): ProductionPaymentDao
    abstract fun productionJaminanDao(): ProductionJaminanDao
    abstract fun productionReturnDao(): ProductionReturnDao
    abstract fun productionOverheadCostDao(): ProductionOverheadCostDao
    abstract fun productionPlanDao(): ProductionPlanDao

    // pharmacy, service shop, restaurant, PPOB and devices
    abstract fun resepHeadDao(): ResepHeadDao
    abstract fun resepDetailDao(): ResepDetailDao
    // The table is SipnapRecord, named after SipnapRecordEntity.
    abstract fun sipnapDao(): SipnapDao
    abstract fun serviceTicketDao(): ServiceTicketDao
    abstract fun ticketItemDao(): TicketItemDao
    abstract fun diagnostikChecklistDao(): DiagnostikChecklistDao
    abstract fun mekanikDao(): MekanikDao
    abstract fun warrantyDao(): WarrantyDao
    abstract fun deviceCustomerDao(): DeviceCustomerDao
    abstract fun mejaDao(): MejaDao
    abstract fun orderRestoranDao(): OrderRestoranDao
    abstract fun orderItemNoteDao(): OrderItemNoteDao
    abstract fun restoCartDao(): RestoCartDao
    abstract fun reservasiDao(): ReservasiDao
    abstract fun moPulPriceListDao(): MoPulPriceListDao
    abstract fun mopulPrepaidDao(): MopulPrepaidDao
    abstract fun mopulPostpaidDao(): MopulPostpaidDao
    abstract fun mopulPricelistPostpaidDao(): MopulPricelistPostpaidDao
    abstract fun mopulPostpaidResponseDao(): MopulPostpaidResponseDao
    abstract fun boundedDeviceDao(): BoundedDeviceDao
    abstract fun ocrResolverDao(): OcrResolverDao
}

/** A Room builder for the tenant database at [path], with the driver and the IO dispatcher set. */
fun getDatabaseBuilder(path: String): RoomDatabase.Builder<KeikoDatabase> =
    Room.databaseBuilder<KeikoDatabase>(name = path)
        .setDriver(BundledSQLiteDriver())
        .setQueryCoroutineContext(Dispatchers.IO)
