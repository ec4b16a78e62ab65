/*
 * Holds an immutable translated text and status, both defaulting to empty.
 */
package org.dravadex.android

data class TranslationResult(val text: String = "", val status: String = "")
