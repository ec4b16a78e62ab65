// Stand-in for ML Kit's translation model handle, which no registry here serves.
package com.google.mlkit.nl.translate

class TranslateRemoteModel private constructor(val language: String) {
    class Builder(private val language: String) {
        fun build() = TranslateRemoteModel(language)
    }
}
