// Stand-in for ML Kit's language codes, which no registry here serves.
package com.google.mlkit.nl.translate

object TranslateLanguage {
    const val CHINESE = "zh"
    const val JAPANESE = "ja"
}
