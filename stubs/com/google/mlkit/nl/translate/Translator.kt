// Stand-in for ML Kit's on-device translator, which no registry here serves. It fails with code 5
// while either language's model is not downloaded, and with code 13 while either model file lacks
// its header line ("model" and its language); otherwise it converts the text by longest match
// on the small glossary in stubs/ (glossary.tsv, source⇥target), passing through what it lacks.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.mlkit.common.MlKitException
import com.google.mlkit.common.model.RemoteModelManager

class Translator internal constructor(private val options: TranslatorOptions) {
    private var closed = false

    fun translate(text: String): Task<String> = Task.later {
        check(!closed) { "translator closed" }
        val missing = listOf(options.source, options.target).filter { it !in RemoteModelManager.downloaded }
        if (missing.isNotEmpty()) throw MlKitException("model not downloaded: $missing", MlKitException.NOT_FOUND)
        for (language in listOf(options.source, options.target)) {
            val header = RemoteModelManager.downloaded.getValue(language).decodeToString().substringBefore('\n')
            if (header != "model $language") throw MlKitException("model for $language is damaged", 13)
        }
        buildString {
            var at = 0
            while (at < text.length) {
                // Takes the longest glossary key at each position; if both 学 and 学生 were keys, 学生
                // would win. ML Kit instead translates with a neural model.
                val key = (minOf(longest, text.length - at) downTo 1)
                    .map { text.substring(at, at + it) }.firstOrNull { it in glossary }
                append(if (key == null) text[at] else glossary.getValue(key))
                at += key?.length ?: 1
            }
        }
    }

    fun close() {
        closed = true
    }

    private companion object {
        val glossary: Map<String, String> = Translator::class.java.getResourceAsStream("glossary.tsv")!!
            .bufferedReader().readLines().filter { it.isNotBlank() }
            .associate { it.substringBefore('\t') to it.substringAfter('\t') }
        val longest = glossary.keys.maxOf { it.length }
    }
}
