// Stand-in for androidx.sqlite:sqlite-bundled-jvm, which no registry here serves: the same class
// name, holding only what Room's runtime calls, handing on to org.xerial:sqlite-jdbc.
package androidx.sqlite.driver.bundled

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.SQLiteException
import androidx.sqlite.SQLiteStatement
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types

class BundledSQLiteDriver : SQLiteDriver {
    override fun open(fileName: String): SQLiteConnection = wrapped {
        // No automatic generated keys: their open SELECT after each INSERT blocks VACUUM on the connection.
        JdbcConnection(DriverManager.getConnection("jdbc:sqlite:$fileName", java.util.Properties().apply { setProperty("jdbc.get_generated_keys", "false") }))
    }
}

private fun SQLException.toSQLite(): SQLiteException {
    val code = (this as? org.sqlite.SQLiteException)?.resultCode?.code ?: errorCode
    return SQLiteException("Error code: $code, message: $message")
}

private inline fun <T> wrapped(block: () -> T): T =
    try { block() } catch (e: SQLException) { throw e.toSQLite() }

private class JdbcConnection(private val conn: Connection) : SQLiteConnection {
    override fun prepare(sql: String): SQLiteStatement = wrapped { JdbcStatement(conn.prepareStatement(sql)) }

    /** sqlite-jdbc keeps auto-commit on; a plain BEGIN fails exactly while a transaction is open. */
    override fun inTransaction(): Boolean {
        // The bundled driver asks SQLite for its autocommit state. This stub instead runs a real
        // BEGIN and then ROLLBACK on the connection, so any failure of BEGIN counts as an open
        // transaction.
        try {
            conn.prepareStatement("BEGIN").use { it.execute() }
        } catch (e: SQLException) {
            return true
        }
        conn.prepareStatement("ROLLBACK").use { it.execute() }
        return false
    }

    override fun close() = wrapped { conn.close() }
}

private class JdbcStatement(private val st: PreparedStatement) : SQLiteStatement {
    private val names: List<String> = wrapped {
        val meta = try { st.metaData } catch (e: SQLException) { null }
        val n = try { meta?.columnCount ?: 0 } catch (e: SQLException) { 0 }
        (1..n).map { meta!!.getColumnName(it) }
    }
    private val params: Int = wrapped { st.parameterMetaData.parameterCount }
    private var rs: ResultSet? = null
    private var executed = false
    private var row: Array<Any?> = emptyArray()

    private fun bind(index: Int, block: () -> Unit) {
        if (index < 1 || index > params) throw SQLiteException("Error code: 25, message: column index out of range")
        wrapped(block)
    }

    override fun bindBlob(index: Int, value: ByteArray) = bind(index) { st.setBytes(index, value) }
    override fun bindDouble(index: Int, value: Double) = bind(index) { st.setDouble(index, value) }
    override fun bindLong(index: Int, value: Long) = bind(index) { st.setLong(index, value) }
    override fun bindText(index: Int, value: String) = bind(index) { st.setString(index, value) }
    override fun bindNull(index: Int) = bind(index) { st.setNull(index, Types.NULL) }

    private fun value(index: Int): Any? {
        if (index < 0 || index >= row.size) throw SQLiteException("Error code: 25, message: column index out of range")
        return row[index]
    }

    override fun getBlob(index: Int): ByteArray = when (val v = value(index)) {
        null -> ByteArray(0)
        is ByteArray -> v
        else -> v.toString().toByteArray()
    }
    override fun getDouble(index: Int): Double = when (val v = value(index)) {
        null -> 0.0
        is Number -> v.toDouble()
        else -> v.toString().toDoubleOrNull() ?: 0.0
    }
    override fun getLong(index: Int): Long = when (val v = value(index)) {
        null -> 0L
        is Number -> v.toLong()
        else -> v.toString().toDoubleOrNull()?.toLong() ?: 0L
    }
    override fun getText(index: Int): String = when (val v = value(index)) {
        null -> ""
        is ByteArray -> String(v)
        else -> v.toString()
    }
    override fun isNull(index: Int): Boolean = value(index) == null
    override fun getColumnCount(): Int = names.size
    override fun getColumnName(index: Int): String = names[index]
    override fun getColumnType(index: Int): Int = when (value(index)) {
        null -> 5
        is Int, is Long, is Short, is Byte -> 1
        is Double, is Float -> 2
        is ByteArray -> 4
        else -> 3
    }

    override fun step(): Boolean = wrapped {
        if (!executed) {
            executed = true
            // The whole statement runs on the first step, and later steps only walk the JDBC
            // result set. The bundled driver steps SQLite itself, one row per step.
            if (st.execute()) rs = st.resultSet
        }
        val r = rs ?: return@wrapped false
        if (!r.next()) { row = emptyArray(); return@wrapped false }
        row = Array(names.size) { r.getObject(it + 1) }
        true
    }

    override fun reset() = wrapped {
        rs?.close()
        rs = null
        executed = false
        row = emptyArray()
    }

    override fun clearBindings() = wrapped { st.clearParameters() }

    override fun close() = wrapped {
        rs?.close()
        st.close()
    }
}
