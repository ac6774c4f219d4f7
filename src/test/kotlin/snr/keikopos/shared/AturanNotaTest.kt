/*
 * Checks the shared nota rules against fixed numbers. It covers the PPN split and sales value,
 * cash into the drawer, the choice of payment method, member points with their expiry, and a
 * customer or supplier card ledger with an opening balance and a running saldo. Each test calls
 * the functions directly and compares exact Doubles or strings, so any change in rounding or date
 * handling shows up here.
 */
package snr.keikopos.shared

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import snr.keikopos.shared.kartu.MutasiKartuShared
import snr.keikopos.shared.kartu.MutasiLawanShared
import snr.keikopos.shared.kartu.susunKartuMutasiShared
import snr.keikopos.shared.pajak.PpnNilai
import snr.keikopos.shared.pajak.nilaiPenjualanNota
import snr.keikopos.shared.pajak.pisahPpn
import snr.keikopos.shared.penjualan.CaraBayarNota
import snr.keikopos.shared.penjualan.NotaPembayaranShared
import snr.keikopos.shared.penjualan.caraBayarNotaShared
import snr.keikopos.shared.point.PointPelanggan
import snr.keikopos.shared.point.pointDidapatNota

class AturanNotaTest {
    @Test
    fun `PPN split of a nota and its sales value`() {
        // INCLUDED: 111.000 memuat PPN 11%; nota dengan charge kartu 2% (2.220) berpendapatan 100.000.
        assertEquals(PpnNilai(100_000.0, 11_000.0), pisahPpn(111_000.0, "INCLUDED", 11.0))
        // The expected sales value is the total less the card charge and the PPN: 113.220 − 2.220
        // − 11.000 = 100.000.
        assertEquals(100_000.0, nilaiPenjualanNota(113_220.0, 2_220.0, 11_000.0, "INCLUDED"))
        // EXCLUDED: PPN ditagih di atas total 100.000.
        assertEquals(PpnNilai(100_000.0, 11_000.0), pisahPpn(100_000.0, "EXCLUDED", 11.0))
        // With EXCLUDED and no charge, the expected sales value equals the total. The 11.000 PPN
        // is not taken off it.
        assertEquals(100_000.0, nilaiPenjualanNota(100_000.0, 0.0, 11_000.0, "EXCLUDED"))
        // NON_PPN ignores the 11 rate: the whole 50.000 is base and the PPN is zero.
        assertEquals(PpnNilai(50_000.0, 0.0), pisahPpn(50_000.0, "NON_PPN", 11.0))
        // Bayar 150.000 tunai untuk nota 120.000: kembali 30.000, laci bertambah 120.000.
        assertEquals(120_000.0, NotaPembayaranShared.tunaiMasukLaci(150_000.0, 0.0, 0.0, 30_000.0))
        // The payment method is picked from the first argument and the amounts: "tunai" with only
        // the second amount set gives TUNAI.
        assertEquals(CaraBayarNota.TUNAI, caraBayarNotaShared("tunai", 150_000.0, 0.0, 0.0))
        // "non_tunai" with 100.000 in the third argument beside 150.000 in the second is expected
        // as MIX.
        assertEquals(CaraBayarNota.MIX, caraBayarNotaShared("non_tunai", 150_000.0, 100_000.0, 0.0))
        // No method and all amounts at zero are expected to give PIUTANG.
        assertEquals(CaraBayarNota.PIUTANG, caraBayarNotaShared(null, 0.0, 0.0, 0.0))
    }

    @Test
    fun `points earned by a member`() {
        // A member qualifies while the expiry date lies after the transaction date. The next three
        // lines each break one condition: an expiry already passed, customer code 000, and 1 in
        // the second argument.
        assertTrue(PointPelanggan.anggotaEligible("C001", 0, true, "2099-12-31", "2025-01-15"))
        assertFalse(PointPelanggan.anggotaEligible("C001", 0, true, "2024-12-31", "2025-01-15"))
        assertFalse(PointPelanggan.anggotaEligible("000", 0, true, null, "2025-01-15"))
        assertFalse(PointPelanggan.anggotaEligible("C001", 1, true, null, "2025-01-15"))
        // A null conversion falls back to the second argument, 10.000. The point count below
        // relies on that value.
        val konversi = PointPelanggan.konversiBerlaku(null, 10_000.0)
        // A conversion set on the member wins over the default.
        assertEquals(5_000.0, PointPelanggan.konversiBerlaku(5_000.0, 10_000.0))
        // Subtotal ber-point 125.000, 20.000 dibayar dengan point: 105.000 / 10.000 = 10 point.
        assertEquals(10.0, pointDidapatNota(125_000.0, konversi, 20_000.0))
        // The points of this nota are added to the points already held: 10 + 25 = 35.
        assertEquals(35.0, PointPelanggan.pointTurunan(10.0, 25.0))
        // An expiry still ahead of the transaction date moves one year on from the old expiry.
        assertEquals("2026-03-01", PointPelanggan.tanggalPerpanjang("2025-03-01", "2025-01-15"))
        // An expiry already passed restarts one year from the transaction date instead.
        assertEquals("2026-01-15", PointPelanggan.tanggalPerpanjang("2024-06-30", "2025-01-15"))
    }

    @Test
    fun `card ledger running balance`() {
        // The mutations are listed out of date order (J2 after P1), yet the expected rows come out
        // in date order. The 50.000 is the opening balance stated at the last argument's date.
        val budi = MutasiLawanShared(
            "Budi",
            listOf(
                MutasiKartuShared("2024-12-20", "J0", "NOTA", 999.0, 0.0),
                MutasiKartuShared("2025-01-05 10:00:00", "J1", "NOTA", 100_000.0, 0.0),
                MutasiKartuShared("2025-01-05 10:00:00", "J1", "PELUNASAN NOTA", 0.0, 40_000.0),
                MutasiKartuShared("2025-02-10 09:00:00", "P1", "PEMBAYARAN", 0.0, 150_000.0),
                MutasiKartuShared("2025-02-03 08:00:00", "J2", "NOTA", 200_000.0, 0.0),
            ),
            50_000.0,
        )
        // A counterparty with no mutations and no opening balance is expected to give no rows at
        // all.
        val kosong = MutasiLawanShared("Ani", emptyList(), null)
        // The rows expected below drop the time part of dates and leave debit and credit blank on
        // the opening row. The running saldo goes 110.000 + 200.000 = 310.000, then − 150.000 =
        // 160.000. TOTAL sums only the in-period debit 200.000 and credit 150.000 and repeats the
        // closing saldo. The flag is false here and true for the payable card below.
        val hasil = susunKartuMutasiShared(
            listOf(kosong, budi), "2025-02-01", "2025-02-28", "Customer", "Debit (Nota)", "Kredit (Bayar)",
            { it.toLong().toString() }, false, "2025-01-01",
        )
        // J0 sebelum tanggal saldo awal sudah termuat; saldo awal periode 50.000 + 100.000 − 40.000.
        assertEquals(
            listOf(
                listOf("Budi", "2025-02-01", "", "SALDO AWAL (per 2025-01-01)", "", "", "110000"),
                listOf("Budi", "2025-02-03", "J2", "NOTA", "200000", "0", "310000"),
                listOf("Budi", "2025-02-10", "P1", "PEMBAYARAN", "0", "150000", "160000"),
                listOf("Budi", "2025-02-28", "", "TOTAL", "200000", "150000", "160000"),
            ),
            hasil.rows,
        )
        // Kartu hutang: nota di kredit menambah saldo, bayar di debit menguranginya.
        val pbf = MutasiLawanShared(
            "PBF", listOf(
                MutasiKartuShared("2025-02-02", "B1", "NOTA", 0.0, 300_000.0),
                MutasiKartuShared("2025-02-09", "H1", "PEMBAYARAN", 100_000.0, 0.0),
            ), null,
        )
        // With the flag true, the 300.000 credit raises the saldo and the 100.000 debit lowers it:
        // 300.000 − 100.000 = 200.000. An empty opening-balance date is accepted.
        val hutang = susunKartuMutasiShared(listOf(pbf), "2025-02-01", "2025-02-28", "Supplier", "D", "K", { it.toLong().toString() }, true, "")
        // The last cell of the last (TOTAL) row holds the closing saldo.
        assertEquals("200000", hutang.rows.last().last())
    }
}
