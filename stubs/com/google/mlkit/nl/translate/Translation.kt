// Stand-in for ML Kit's translation entry point, which no registry here serves.
package com.google.mlkit.nl.translate

object Translation {
    fun getClient(options: TranslatorOptions) = Translator(options)
}
