// Stand-in for ML Kit's model manager, which no registry here serves: a process-wide store of
// downloaded models. A download fetches the language's model file shipped in stubs/ (models/zh,
// models/ja) and takes a second, as a transfer would; a language without one fails.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.mlkit.common.MlKitException
import com.google.mlkit.nl.translate.TranslateRemoteModel
import java.io.InputStream

class RemoteModelManager private constructor() {
    fun isModelDownloaded(model: TranslateRemoteModel): Task<Boolean> =
        Task.later { model.language in downloaded }

    /**
     * conditions is ignored here, whereas ML Kit waits until the device meets them before
     * downloading.
     */
    fun download(model: TranslateRemoteModel, conditions: DownloadConditions): Task<Void> = Task.later(1_000) {
        val file = source(model.language) ?: throw MlKitException("no model for ${model.language}", 14)
        downloaded[model.language] = file.use { it.readBytes() }
        null
    }

    companion object {
        private val instance = RemoteModelManager()

        /** Downloaded models by language, shared by every client in the process. */
        internal val downloaded = mutableMapOf<String, ByteArray>()

        /** Where a download fetches a language's model from. */
        internal var source: (String) -> InputStream? =
            { TranslateRemoteModel::class.java.getResourceAsStream("models/$it") }

        fun getInstance() = instance
    }
}
