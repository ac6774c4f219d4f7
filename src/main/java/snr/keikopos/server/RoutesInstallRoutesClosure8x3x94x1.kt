/*
 * Serves one tenant's per-user daily records for a date. It looks up the tenant database from the
 * email path parameter and answers 404 when there is none. When calculate is requested, it
 * rebuilds each user's totals for that date from the daily-user sums and upserts them. In every
 * case it then responds with the stored rows for the date, mapped to models.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.DailyUserEntity
import snr.keikopos.db.entities.toModel

/**
 * Implemented as a suspend function type so it can serve as a route handler; it holds only the
 * RegistryService used to find the tenant database on each call.
 */
internal class RoutesInstallRoutesClosure8x3x94x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // The non-null assertion throws if the route supplies no email parameter, so this
            // handler must be mounted on a path that declares it.
            val email = call.parameters["email"]!!
            // A missing date is not rejected; the value is passed unchanged to every query and id
            // below.
            val date = call.request.queryParameters["date"] ?: ""
            // Only a value equal to "true", ignoring case, turns calculation on; any other value,
            // or none, leaves it off.
            val calculate = call.request.queryParameters["calculate"]?.toBoolean() ?: false
            
            logger.info("[API][R_Sales_DailyUser] request: email={} date={} calculate={}", email, date, calculate)
            
            val db = registryService.getTenantDb(email)
            
            // With no tenant database, the request ends with a bare 404 and nothing is read or
            // written.
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            
            if (calculate) {
                val users = db.userDao().getAllUsers()
                // The row id is the date with its dashes removed followed by the user id, so each
                // user has one row per date, and the upsert below replaces that row rather than
                // adding another.
                val dateNoDash = date.replace("-", "")
                logger.info("[API][R_Sales_DailyUser] Calculate All: Found {} users for date {}", users.size, date)
                
                for (user in users) {
                    // Errors are caught per user, so one failing user is logged and skipped while
                    // rows already upserted for other users stay.
                    try {
                        val userId = user.userId
                        val id = dateNoDash + userId
                        
                        // Calculate the user's totals for the date
                        val totJual = db.dailyUserDao().sumJual(date, userId) ?: 0.0
                        val totJualTunai = db.dailyUserDao().sumJualTunai(date, userId) ?: 0.0
                        val totPiutangTunai = db.dailyUserDao().sumPiutangTunai(date, userId) ?: 0.0
                        val totBeliTunai = db.dailyUserDao().sumBeliTunai(date, userId) ?: 0.0
                        
                        // An existing row keeps its modal and setoran, which this loop never
                        // computes and only reads.
                        val existing = db.dailyUserDao().selectById(id)
                        
                        // Users without a record and without any activity are skipped
                        if (existing != null || totJual != 0.0 || totJualTunai != 0.0 || totPiutangTunai != 0.0 || totBeliTunai != 0.0) {
                            // A new row starts with modal and setoran at zero.
                            val entity = existing ?: DailyUserEntity(id, date, userId, modal = 0.0, setoran = 0.0)
                            
                            // These sums are queried only for users that pass the check above,
                            // which saves queries for inactive users.
                            val totJualNonTunai = db.dailyUserDao().sumJualNonTunai(date, userId) ?: 0.0
                            val totJualKredit = db.dailyUserDao().sumJualKredit(date, userId) ?: 0.0
                            val totPiutang = db.dailyUserDao().sumPiutang(date, userId) ?: 0.0
                            val totPiutangNonTunai = db.dailyUserDao().sumPiutangNonTunai(date, userId) ?: 0.0
                            val totBeli = db.dailyUserDao().sumBeli(date, userId) ?: 0.0
                            val totBeliNonTunai = db.dailyUserDao().sumBeliNonTunai(date, userId) ?: 0.0
                            val totHutang = db.dailyUserDao().sumHutang(date, userId) ?: 0.0
                            val totHutangTunai = db.dailyUserDao().sumHutangTunai(date, userId) ?: 0.0
                            val totHutangNonTunai = db.dailyUserDao().sumHutangNonTunai(date, userId) ?: 0.0
                            val totBiayaOp = db.dailyUserDao().sumBiayaOperasional(date, userId) ?: 0.0
                            val totBiayaOpTunai = db.dailyUserDao().sumBiayaOperasionalTunai(date, userId) ?: 0.0
                            val totBiayaOpNonTunai = db.dailyUserDao().sumBiayaOperasionalNonTunai(date, userId) ?: 0.0
                            val totReturJual = db.dailyUserDao().sumReturJual(date, userId) ?: 0.0
                            val totReturJualTunai = db.dailyUserDao().sumReturJualTunai(date, userId) ?: 0.0
                            val totReturJualNonTunai = db.dailyUserDao().sumReturJualNonTunai(date, userId) ?: 0.0
                            val totReturBeli = db.dailyUserDao().sumReturBeli(date, userId) ?: 0.0
                            val totReturBeliTunai = db.dailyUserDao().sumReturBeliTunai(date, userId) ?: 0.0
                            val totReturBeliNonTunai = db.dailyUserDao().sumReturBeliNonTunai(date, userId) ?: 0.0
                            
                            val modal = entity.modal ?: 0.0
                            val setoran = entity.setoran ?: 0.0
                            
                            // Example: modal 100, jualTunai 50, piutangTunai 20, returBeliTunai 0,
                            // beliTunai 30, hutangTunai 10, biayaOpTunai 5, returJualTunai 5 gives
                            // 100+50+20+0-30-10-5-5 = 120.
                            val saldoTunai = modal + totJualTunai + totPiutangTunai + totReturBeliTunai - totBeliTunai - totHutangTunai - totBiayaOpTunai - totReturJualTunai
                            // Unlike the cash balance, this one has no modal term.
                            val saldoNonTunai = totJualNonTunai + totPiutangNonTunai - totBeliNonTunai - totHutangNonTunai - totBiayaOpNonTunai - totReturJualNonTunai + totReturBeliNonTunai
                            
                            // With setoran 110 and saldoTunai 120 this is -10, so a negative value
                            // means setoran is below saldoTunai.
                            val selisih = setoran - saldoTunai
                            
                            // The copy keeps id, date, userId, modal and setoran from the entity,
                            // replaces every computed total and stamps updatedAt in epoch
                            // milliseconds.
                            val updatedEntity = entity.copy(
                                totalJual = totJual,
                                jualTunai = totJualTunai,
                                jualNonTunai = totJualNonTunai,
                                jualKredit = totJualKredit,
                                totalPiutang = totPiutang,
                                piutangTunai = totPiutangTunai,
                                piutangNonTunai = totPiutangNonTunai,
                                totalReturBeli = totReturBeli,
                                returBeliTunai = totReturBeliTunai,
                                returBeliNonTunai = totReturBeliNonTunai,
                                totalBeli = totBeli,
                                beliTunai = totBeliTunai,
                                beliNonTunai = totBeliNonTunai,
                                totalHutang = totHutang,
                                hutangTunai = totHutangTunai,
                                hutangNonTunai = totHutangNonTunai,
                                biayaOperasional = totBiayaOp,
                                biayaOperasionalTunai = totBiayaOpTunai,
                                biayaOperasionalNonTunai = totBiayaOpNonTunai,
                                totalReturJual = totReturJual,
                                returJualTunai = totReturJualTunai,
                                returJualNonTunai = totReturJualNonTunai,
                                saldoTunai = saldoTunai,
                                saldoNonTunai = saldoNonTunai,
                                selisih = selisih,
                                updatedAt = System.currentTimeMillis()
                            )
                            
                            db.dailyUserDao().upsert(updatedEntity)
                        }
                    } catch (e: Exception) {
                        logger.error("[API][R_Sales_DailyUser] Calc Error user={}", user.userId, e)
                    }
                }
                
                // Logged once after the loop, even when some users failed.
                TenantLogBuffer.log(email, "Calc DailyUser $date (All Users)")
            }
            
            // Read after any recalculation so the response shows the new values; without calculate
            // the stored rows come back as they are.
            val results = db.dailyUserDao().selectByDate(date).map { it.toModel() }
            call.respond(results)
        }
    }
}
