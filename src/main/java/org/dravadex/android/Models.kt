/*
 * Tracks whether the ML Kit model for each listed language is downloaded, and downloads missing
 * ones one language at a time. verify asks RemoteModelManager, then maps the answer, any running
 * download and any recorded error onto a Resource state. Every state change notifies all
 * registered listeners. prepare walks the languages in order and downloads a model only after
 * verify reports it absent.
 */
package org.dravadex.android

import com.google.android.gms.tasks.Task
import com.google.mlkit.common.MlKitException
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel

object Models {
    val languages = listOf("zh", "ja")
    /**
     * Every language stays CHECKING until its first verify completes.
     */
    val states = languages.associateWith { Resource.CHECKING }.toMutableMap()

    val ready: Boolean
        get() = languages.all { states[it] == Resource.READY }

    private val manager
        get() = RemoteModelManager.getInstance()

    // Per-language counter; only the latest check may update the state.
    private val tickets = mutableMapOf<String, Long>()
    /**
     * Holds running downloads, so a repeated prepare reuses a task instead of starting another.
     */
    private val downloads = mutableMapOf<String, Task<Void>>()
    private val listeners = mutableSetOf<() -> Unit>()
    /**
     * Holds the last download error code, or -1 when the exception is not an MlKitException.
     * prepare clears the entry before it retries that language.
     */
    val errors = mutableMapOf<String, Int>()

    fun listen(callback: () -> Unit) {
        listeners += callback
    }

    fun remove(callback: () -> Unit) {
        listeners -= callback
    }

    private fun state(language: String, value: Resource) {
        states[language] = value
        // Iterates over a copy, so a listener may call listen or remove while being notified.
        listeners.toList().forEach { it() }
    }

    fun refresh() {
        languages.forEach { verify(it) }
    }

    private fun verify(lang: String, after: ((Boolean) -> Unit)? = null) {
        val ticket = (tickets[lang] ?: 0L) + 1
        tickets[lang] = ticket
        val model = TranslateRemoteModel.Builder(lang).build()
        // Leaves LOADING and READY in place during the check, so a refresh during a download does
        // not flash CHECKING.
        if (states[lang] != Resource.LOADING && states[lang] != Resource.READY) {
            state(lang, Resource.CHECKING)
        }
        manager.isModelDownloaded(model).addOnCompleteListener { task ->
            val installed = task.isSuccessful && task.result == true
            if (tickets[lang] == ticket) state(
                lang,
                if (installed) Resource.READY
                else if (!task.isSuccessful) Resource.ERROR
                else if (downloads[lang]?.isComplete == false) Resource.LOADING
                else if (lang in errors) Resource.ERROR
                else Resource.MISSING,
            )
            // If the check itself fails, after is not called, so prepare's chain stops at this
            // language.
            if (task.isSuccessful) after?.invoke(installed)
        }
    }

    fun prepare(wifi: Boolean) {
        val conditions = DownloadConditions.Builder()
            .apply { if (wifi) requireWifi() }
            .build()
        fun step(index: Int) {
            val lang = languages.getOrNull(index) ?: return
            errors -= lang
            verify(lang) { installed ->
                if (installed) { step(index + 1); return@verify }
                val model = TranslateRemoteModel.Builder(lang).build()
                val download = downloads[lang] ?: manager.download(model, conditions)
                    .also { downloads[lang] = it }
                state(lang, Resource.LOADING)
                download.addOnCompleteListener {
                    if (downloads[lang] == it) downloads -= lang
                    if (!it.isSuccessful) errors[lang] =
                        (it.exception as? MlKitException)?.errorCode ?: -1
                    verify(lang)
                    step(index + 1)
                }
            }
        }
        step(0)
    }
}
