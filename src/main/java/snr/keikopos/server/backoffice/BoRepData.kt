package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Class to hold report data, including rows and footers.
 * @property success Indicates whether the report generation was successful.
 * @property message A message describing the result of the report generation.
 * @property title Title of the report.
 * @property subtitle Subtitle of the report.
 * @property headers List of column headers.
 * @property columnWidths List of column widths.
 * @property rows List of rows, where each row is a list of column values.
 * @property footers List of footer values (e.g., totals).
 * @property groups List of groups for grouped reports.
 * @property landscape Indicates whether the report should be in landscape orientation.
 */
@Serializable
data class BoRepData(
    val success: Boolean,
    val message: String,
    val title: String,
    val subtitle: String,
    val headers: List<String> = emptyList(),
    val columnWidths: List<String> = emptyList(),
    val rows: List<List<String>> = emptyList(),
    val footers: List<String> = emptyList(),
    val groups: List<BoRepGroup> = emptyList(),
    val landscape: Boolean = false
)
