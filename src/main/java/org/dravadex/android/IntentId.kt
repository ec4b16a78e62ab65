package org.dravadex.android

/**
 * Equality needs editor, revision and source all to match.
 */
data class IntentId(val editor: Long, val revision: Long, val source: String)
