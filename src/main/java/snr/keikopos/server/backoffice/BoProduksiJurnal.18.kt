package snr.keikopos.server.backoffice

// createTitipCloseJournal(headDao: JurnalHeadDao, detailDao: JurnalDetailDao,
//     accountDao: ConnectedAccountDao, code: String, id: Long, amount: Double,
//     tax: Double, note: String = "", date: String, flag: Int = 1)
// falls back to an empty note and a flag of 1 when those arguments are omitted.
class BoProduksiJurnal
{
}
