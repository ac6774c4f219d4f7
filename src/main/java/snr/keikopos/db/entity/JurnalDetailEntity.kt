package snr.keikopos.db.entity

/** The journal line entity under the package name some callers import. */
typealias JurnalDetailEntity = snr.keikopos.db.entities.JurnalDetailEntity
