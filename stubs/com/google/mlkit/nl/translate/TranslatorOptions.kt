// Stand-in for ML Kit's translator options, which no registry here serves.
package com.google.mlkit.nl.translate

/**
 * Builder keeps the source and target language strings, which stay empty until set, and build()
 * puts them into the options.
 */
class TranslatorOptions private constructor(val source: String, val target: String) {
    class Builder {
        private var source = ""
        private var target = ""

        fun setSourceLanguage(language: String) = apply { source = language }

        fun setTargetLanguage(language: String) = apply { target = language }

        fun build() = TranslatorOptions(source, target)
    }
}
