/*
 * Holds one candidate's text together with its accompanying hint string.
 */
package org.dravadex.android

data class Choice(val text: String, val hint: String)
