/*
 * Identifies a request by editor, revision and source, compared by value.
 */
package org.dravadex.android

data class RequestId(val editor: Long, val revision: Long, val source: String)
