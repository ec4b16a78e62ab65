/*
 * One candidate row: a word, its hint and its choices.
 */
package org.dravadex.android

data class Row(val word: String, val hint: String, val choices: List<Choice>)
