/*
 * Maps the records of a service job between database entities and serializable models. These cover
 * the ticket itself, its items, its diagnostic checklist and a customer device. Items and
 * checklist rows refer to a ticket through noTicket. Each pair of extension functions copies every
 * field unchanged, entity to model by position and model to entity by name.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.ServiceTicketEntity
import snr.keikopos.db.entities.TicketItemEntity
import snr.keikopos.db.entities.DiagnostikChecklistEntity
import snr.keikopos.db.entities.DeviceCustomerEntity

/**
 * status defaults to DITERIMA. The three totals default to 0.0 and are stored as given; these
 * mappings never sum them from the items.
 */
@Serializable
data class ServiceTicketModel(
    val id: String = "",
    val noTicket: String = "",
    val deviceId: String? = null,
    val status: String = "DITERIMA",
    val estimasiBiaya: Double? = null,
    val estimasiSelesai: String? = null,
    val totalNominalPart: Double = 0.0,
    val totalNominalJasa: Double = 0.0,
    val totalEstimasiAkhir: Double = 0.0,
    val teknisi: String? = null,
    val catatan: String? = null,
    val tglMasuk: String? = null,
    val tglSelesai: String? = null,
    val noTrx: String? = null,
    val mekanikId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/**
 * A positional list of seventeen values, so it must follow the model's constructor order.
 */
fun ServiceTicketEntity.toModel() = ServiceTicketModel(
    id, noTicket, deviceId, status, estimasiBiaya, estimasiSelesai, totalNominalPart, totalNominalJasa,
    totalEstimasiAkhir, teknisi, catatan, tglMasuk, tglSelesai, noTrx, mekanikId, rowVersion, isDeleted,
)

fun ServiceTicketModel.toEntity() = ServiceTicketEntity(
    id = id, noTicket = noTicket, deviceId = deviceId, status = status, estimasiBiaya = estimasiBiaya,
    estimasiSelesai = estimasiSelesai, totalNominalPart = totalNominalPart, totalNominalJasa = totalNominalJasa,
    totalEstimasiAkhir = totalEstimasiAkhir, teknisi = teknisi, catatan = catatan, tglMasuk = tglMasuk,
    tglSelesai = tglSelesai, noTrx = noTrx, mekanikId = mekanikId, rowVersion = rowVersion, isDeleted = isDeleted,
)

/**
 * tipeItem defaults to KOMPONEN. subTotal is carried as its own value, so qty 2 at harga 5000.0
 * does not set subTotal to 10000.0 in these mappings.
 */
@Serializable
data class TicketItemModel(
    val id: String = "",
    val noTicket: String = "",
    val urutan: Int = 0,
    val tipeItem: String = "KOMPONEN",
    val kodeBarang: String? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val noBatch: String? = null,
    val namaItem: String? = null,
    val qty: Double = 0.0,
    val harga: Double = 0.0,
    val subTotal: Double = 0.0,
    val mekanikId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/**
 * Fifteen positional arguments in the model's parameter order.
 */
fun TicketItemEntity.toModel() = TicketItemModel(
    id, noTicket, urutan, tipeItem, kodeBarang, varianId, unitId, noBatch, namaItem, qty, harga, subTotal, mekanikId,
    rowVersion, isDeleted,
)

/**
 * A decoded item missing qty, harga or subTotal writes 0.0 for each into the entity.
 */
fun TicketItemModel.toEntity() = TicketItemEntity(
    id = id, noTicket = noTicket, urutan = urutan, tipeItem = tipeItem, kodeBarang = kodeBarang, varianId = varianId,
    unitId = unitId, noBatch = noBatch, namaItem = namaItem, qty = qty, harga = harga, subTotal = subTotal,
    mekanikId = mekanikId, rowVersion = rowVersion, isDeleted = isDeleted,
)

/**
 * One checklist entry of a ticket. item and hasil are free nullable strings.
 */
@Serializable
data class DiagnostikChecklistModel(
    val id: String = "",
    val noTicket: String = "",
    val item: String? = null,
    val hasil: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

fun DiagnostikChecklistEntity.toModel() = DiagnostikChecklistModel(
    id, noTicket, item, hasil, rowVersion, isDeleted,
)

fun DiagnostikChecklistModel.toEntity() = DiagnostikChecklistEntity(
    id = id, noTicket = noTicket, item = item, hasil = hasil, rowVersion = rowVersion, isDeleted = isDeleted,
)

/**
 * A device belonging to a customer, linked by customerKode. All descriptive fields are optional.
 */
@Serializable
data class DeviceCustomerModel(
    val id: String = "",
    val customerKode: String = "",
    val tipeDevice: String? = null,
    val merek: String? = null,
    val model: String? = null,
    val serialNumber: String? = null,
    val noPolisi: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/**
 * A positional copy of all nine fields.
 */
fun DeviceCustomerEntity.toModel() = DeviceCustomerModel(
    id, customerKode, tipeDevice, merek, model, serialNumber, noPolisi, rowVersion, isDeleted,
)

/**
 * The arguments are named, so the entity's parameter order does not matter here.
 */
fun DeviceCustomerModel.toEntity() = DeviceCustomerEntity(
    id = id, customerKode = customerKode, tipeDevice = tipeDevice, merek = merek, model = model,
    serialNumber = serialNumber, noPolisi = noPolisi, rowVersion = rowVersion, isDeleted = isDeleted,
)
