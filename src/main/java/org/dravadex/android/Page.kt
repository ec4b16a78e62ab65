/*
 * Rebuilds a candidate page from the flat field list returned by Native.snapshot, or returns a
 * default Page when it is null.
 */
package org.dravadex.android

data class Page(
    val revision: Long = 0,
    val raw: String = "",
    val source: String = "",
    val number: Int = 0,
    val last: Boolean = true,
    val loading: Boolean = false,
    val rows: List<Row> = emptyList(),
) {
    companion object {
        fun read(): Page {
            val fields = Native.snapshot()?.map(ByteArray::decodeToString) ?: return Page()
            var index = 0
            fun next() = fields[index++]
            // The flags are true only for exactly "1".
            val page = Page(next().toLong(), next(), next(), next().toInt(), next() == "1", next() == "1")
            return page.copy(rows = buildList {
                while (index < fields.size) {
                    val word = next(); val hint = next(); val total = next().toInt()
                    // Each row reads a choice count, then that many pairs; a count of 2 consumes
                    // four more fields.
                    add(Row(word, hint, List(total) { Choice(next(), next()) }))
                }
            })
        }
    }
}
