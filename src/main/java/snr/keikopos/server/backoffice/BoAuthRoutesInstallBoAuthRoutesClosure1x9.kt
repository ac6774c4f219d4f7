/*
 * Builds a back-office sales dashboard for one store, chosen by the `email` query parameter, and
 * sends it as a single `BoDashboardResponse`. After checking the email, it asks `registryService`
 * for that store's tenant database. It then reads sales, returns, customers, suppliers, stock and
 * bound devices through that database's DAOs. These are turned into today's totals, a per-day
 * chart, top products, cashier summaries, recent sales and a terminal list. Most secondary figures
 * sit in try/catch blocks, so a failing DAO gives zero or an empty list instead of failing the
 * whole response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDate
import snr.keikopos.server.RegistryService

/**
 * Implements the suspend function type so an instance can be used directly as a route handler,
 * with `registryService` as its only state.
 */
class BoAuthRoutesInstallBoAuthRoutesClosure1x9(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.request.queryParameters["email"]?.trim().orEmpty()
        // A missing or non-numeric `days` gives 30, and other values are clamped, so 200 becomes
        // 90 and 0 becomes 1.
        val days = context.call.request.queryParameters["days"]?.toIntOrNull()?.coerceIn(1, 90) ?: 30
        
        // A blank email gets a 400 and returns before any database is touched.
        if (email.isBlank()) {
            context.call.response.status(HttpStatusCode.BadRequest)
            context.call.respond(mapOf("message" to "Email toko wajib diisi"))
            return
        }

        // With no tenant database for the email, the handler answers 404 and stops.
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            context.call.response.status(HttpStatusCode.NotFound)
            context.call.respond(mapOf("message" to "Database toko tidak ditemukan"))
            return
        }

        val perusahaan = tenantDb.perusahaanDao().getPerusahaan()
        val masterUser = registryService.getByEmail(email)
        
        // The store name is taken from the company record, then the registry user's company name,
        // then a fixed default.
        val namaTokoReal = perusahaan?.naPer?.trim().orEmpty().ifBlank { 
            masterUser?.perusahaanNama?.trim().orEmpty().ifBlank { "Toko KeikoPOS" }
        }

        val today = LocalDate.now()
        // The query window is at least 30 days even when the chart is shorter, because the
        // yesterday and week-ago figures below are read from the same map. For example, days=7
        // still queries 30 days.
        val daysToQuery = maxOf(days, 30)
        val startDate = today.minusDays((daysToQuery - 1).toLong())
        
        // `LocalDate.toString` gives yyyy-MM-dd, so the bounds become full day-start and day-end
        // timestamps.
        val tglAwal = "$startDate 00:00:00"
        val tglAkhir = "$today 23:59:59"
        
        // `DayOfWeek.value` runs from 1 (Monday) to 7 (Sunday), and `% 7` turns Sunday into 0, so
        // this array starts with Sunday.
        val hariIndonesia = arrayOf("Min", "Sen", "Sel", "Rab", "Kam", "Jum", "Sab")
        val bulanIndonesia = arrayOf("Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des")

        val jualDao = tenantDb.jualDao()
        
        // The maps are keyed by the `tanggal` string and looked up with `LocalDate.toString`, so a
        // day with no matching key charts as zero. A duplicate key keeps the last row.
        val salesPerHari = jualDao.selectPenjualanPerTanggal(tglAwal, tglAkhir).associateBy { it.tanggal }
        val notaPerHari = jualDao.selectNotaPerTanggal(tglAwal, tglAkhir).associateBy { it.tanggal }

        // The chart ends today with the oldest day first. For days=7, it starts at today minus 6,
        // offsets run 0..6, and only the last point is highlighted.
        val chartStart = today.minusDays((days - 1).toLong())
        val chart = (0 until days).map { offset ->
            val date = chartStart.plusDays(offset.toLong())
            val tglStr = date.toString()
            val isToday = date == today
            val sales = salesPerHari[tglStr]
            val nota = notaPerHari[tglStr]
            BoChartPoint(
                date = tglStr,
                day = hariIndonesia[date.dayOfWeek.value % 7],
                label = "${date.dayOfMonth} ${bulanIndonesia[date.monthValue - 1]}",
                omzet = sales?.totalSubTotal ?: 0.0,
                laba = (sales?.totalSubTotal ?: 0.0) - (sales?.totalHpp ?: 0.0),
                transaksi = nota?.jumlahNota?.toInt() ?: 0,
                highlight = isToday,
            )
        }

        val headsToday = jualDao.selectHeadsByPeriod("$today 00:00:00", "$today 23:59:59")
        val detailsToday = jualDao.selectDetailsByPeriod("$today 00:00:00", "$today 23:59:59")
        
        // Today's numbers come from raw heads and details, not from the per-day aggregates.
        val omzetHariIni = headsToday.sumOf { it.total }
        val transaksiHariIni = headsToday.size
        // Profit is subtotal minus qty × hpp, with nulls treated as zero. For example, subTotal
        // 50000, qty 2 and hpp 15000 give 20000.
        val labaHariIni = detailsToday.sumOf { (it.subTotal ?: 0.0) - ((it.qty ?: 0.0) * (it.hpp ?: 0.0)) }
        val itemTerjualHariIni = detailsToday.sumOf { it.qty ?: 0.0 }
        
        val nonTunaiHariIni = headsToday.sumOf { it.nonTunai ?: 0.0 }
        // Cash is not read from the heads. It is derived as total minus non-cash.
        val tunaiHariIni = omzetHariIni - nonTunaiHariIni
        val piutangHariIni = headsToday.sumOf { it.sisa ?: 0.0 }
        val diskonHariIni = headsToday.sumOf { it.discAkhir ?: 0.0 }
        
        // If the returns DAO fails, the returns figure is 0.
        val returJualHariIni = try {
            tenantDb.returJualDao().selectHeadsByPeriod("$today 00:00:00", "$today 23:59:59").sumOf { it.nominal ?: 0.0 }
        } catch (e: Exception) { 0.0 }
        
        // Yesterday and seven days ago are always inside the window of at least 30 days, so a
        // missing entry only means no sales that day.
        val kemarin = today.minusDays(1).toString()
        val omzetKemarin = salesPerHari[kemarin]?.totalSubTotal ?: 0.0
        
        val seminggu = today.minusDays(7).toString()
        val omzetSeminggu = salesPerHari[seminggu]?.totalSubTotal ?: 0.0
        
        // Zero transactions gives an average of 0 instead of dividing by zero.
        val rataRata = if (transaksiHariIni > 0) omzetHariIni / transaksiHariIni else 0.0

        val topProducts = jualDao.selectTopProductsByValue("$today 00:00:00", "$today 23:59:59", 5)
            .map { p ->
                val name = p.namaBarang?.trim().orEmpty().ifBlank { p.kodeBarang }
                BoTopProductItem(p.kodeBarang, name, p.totalQty, p.totalNilai)
            }

        // Heads with a blank `userId` are merged under one "Kasir" group, and the groups are
        // sorted by total sales, highest first.
        val cashierGroup = headsToday.groupBy { it.userId?.trim().orEmpty().ifBlank { "Kasir" } }
        val kasirPerformance = cashierGroup.map { (kasir, list) ->
            BoKasirSummary(kasir, list.size, list.sumOf { it.total }, list.sumOf { it.tunai ?: 0.0 })
        }.sortedByDescending { it.totalSales }

        // Takes the first page of five heads with an empty first argument. A sale counts as
        // settled when `sisa` is null or ≤ 0.
        val recentSales = jualDao.selectHeadPaged("", null, null, 5, 0).map { h ->
            val name = h.namaCustomer?.trim().orEmpty().ifBlank { "Umum" }
            BoRecentSaleItem(h.noTrx, h.tanggal ?: "", name, h.total, h.metodeBayar ?: "Tunai", (h.sisa ?: 0.0) <= 0.0)
        }

        // Customer balances are summed. Any failure yields 0.
        val totalPiutang = try { 
            tenantDb.customerDao().selectAllList().sumOf { it.saldo ?: 0.0 } 
        } catch (e: Exception) { 0.0 }

        val totalHutang = try { 
            tenantDb.supplierDao().selectAllList().sumOf { it.saldo ?: 0.0 } 
        } catch (e: Exception) { 0.0 }

        // Stock value is stok × hpp over non-deleted rows. The stock list is read again separately
        // for the critical count.
        val nilaiStok = try { 
            tenantDb.stockDao().selectAfter(0L).filter { it.isDeleted == 0 }.sumOf { it.stok * it.hpp } 
        } catch (e: Exception) { 0.0 }
        
        // A non-deleted item is counted as critical when its stock is zero or negative.
        val stokKritis = try { 
            tenantDb.stockDao().selectAfter(0L).count { it.isDeleted == 0 && it.stok <= 0.0 } 
        } catch (e: Exception) { 0 }

        // A failure in one device's last-sale lookup gives null for that device only. A failure
        // anywhere else empties the whole terminal list.
        val devices = try {
            tenantDb.boundedDeviceDao().selectAll().filter { it.isDeleted == 0 }.map { dev ->
                val lastSaleForDevice = try {
                    // A blank terminal id skips the lookup. Otherwise the id is passed as the
                    // first argument with a page size of 1.
                    val prefix = dev.terminalId.trim()
                    if (prefix.isNotBlank()) {
                        tenantDb.jualDao().selectHeadPaged(prefix, null, null, 1, 0).firstOrNull()
                    } else null
                } catch (e: Exception) { null }

                // Matching checks "Java" before "Android", so a name containing both gets the
                // desktop label.
                val platformTitle = when {
                    dev.deviceName?.contains("Java", ignoreCase = true) == true -> "Kasir Desktop Windows (JVM)"
                    dev.deviceName?.contains("Android", ignoreCase = true) == true -> "Tablet Kasir Android"
                    else -> dev.deviceName ?: "Terminal Kasir"
                }

                // Sorting a Boolean in descending order puts authorized terminals (true) first.
                BoTerminalKasirItem(
                    terminalId = dev.terminalId,
                    deviceName = platformTitle,
                    operatorTerakhir = lastSaleForDevice?.userId?.trim().orEmpty().ifBlank { "-" },
                    waktuTerakhir = lastSaleForDevice?.tanggal ?: "Belum ada transaksi",
                    isAuthorized = dev.isAuthorized == 1
                )
            }.sortedByDescending { it.isAuthorized }
        } catch (e: Exception) {
            emptyList()
        }

        // No status is set here, so the response goes out with Ktor's default 200.
        context.call.respond(
            BoDashboardResponse(
                success = true,
                storeName = namaTokoReal,
                storeEmail = email,
                omzetHariIni = omzetHariIni,
                labaKotorHariIni = labaHariIni,
                transaksiHariIni = transaksiHariIni,
                itemTerjualHariIni = itemTerjualHariIni,
                omzetKemarin = omzetKemarin,
                omzetMingguLalu = omzetSeminggu,
                rataRataTransaksi = rataRata,
                tunaiHariIni = tunaiHariIni,
                nonTunaiHariIni = nonTunaiHariIni,
                piutangBaruHariIni = piutangHariIni,
                diskonHariIni = diskonHariIni,
                returJualHariIni = returJualHariIni,
                totalPiutang = totalPiutang,
                totalHutang = totalHutang,
                nilaiStok = nilaiStok,
                stokKritisCount = stokKritis,
                chartPoints = chart,
                topProducts = topProducts,
                cashierSales = kasirPerformance,
                recentSales = recentSales,
                registeredTerminals = devices
            )
        )
    }
}
