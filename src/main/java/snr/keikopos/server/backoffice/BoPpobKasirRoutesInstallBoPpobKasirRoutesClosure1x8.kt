/*
 * Serves a fixed, in-memory list of deposit channels. The handler reads no parameters and needs no
 * email or tenant database, so every caller gets the same list.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Kanal setoran deposit PPOB yang diterima endpoint deposit penyedia: Virtual Account bank dan
 * aplikasi dompet. [BoPpobDepositCaraBayar.bank] adalah kode yang dikirim ke `/deposit`;
 * biaya dalam rupiah ditanggung penyetor di luar jumlah setoran.
 */
internal val caraBayarDepositPpob = listOf(
    BoPpobDepositCaraBayar("BCA", "Virtual Account BCA", 4_000, "Transfer ke nomor VA BCA yang diberikan; saldo masuk otomatis."),
    BoPpobDepositCaraBayar("BNI", "Virtual Account BNI", 4_000, "Transfer ke nomor VA BNI yang diberikan; saldo masuk otomatis."),
    BoPpobDepositCaraBayar("BRI", "Virtual Account BRI", 4_000, "Transfer ke nomor VA BRI yang diberikan; saldo masuk otomatis."),
    BoPpobDepositCaraBayar("MANDIRI", "Virtual Account Mandiri", 4_000, "Transfer ke nomor VA Mandiri yang diberikan; saldo masuk otomatis."),
    BoPpobDepositCaraBayar("QRIS", "QRIS (aplikasi dompet)", 0, "Pindai kode QRIS dengan aplikasi dompet atau m-banking mana pun."),
)

/** Daftar kanal setoran deposit PPOB untuk dipilih di back office. */
internal class BoPpobKasirRoutesInstallBoPpobKasirRoutesClosure1x8 : suspend (RoutingContext) -> Unit {
    // Each call wraps the same `caraBayarDepositPpob` list in BoPpobDepositCaraBayarDaftar, so
    // editing that list is the only way to change what the back office shows.
    override suspend fun invoke(routingContext: RoutingContext) {
        routingContext.call.respond(BoPpobDepositCaraBayarDaftar(caraBayarDepositPpob))
    }
}
