/*
 * Translates Chinese to Japanese through one lazily created ML Kit Translator, on behalf of a
 * single bound editor. bind issues a new owner id that replaces the previous one, and offer
 * forwards requests to the Latest scheduler only for that owner. The scheduler runs translate. The
 * translator is closed once no owner remains, either in release when no call is in flight or
 * through the scheduler's second callback.
 */
package org.dravadex.android

import android.os.SystemClock
import android.util.Log
import com.google.mlkit.common.MlKitException
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions

object OfflineTranslation {
    private val callScheduler = Latest<RequestId, TranslationResult>(
        { id, done -> translate(id, done) },
        { if (owner == 0L) { translator?.close(); translator = null } },
    )
    private var translator: Translator? = null
    private var owner = 0L
    private var sequence = 0L
    /**
     * Counts calls started but not yet completed; peak keeps the highest count.
     */
    private var activeCount = 0
    var peak = 0
        private set
    var calls = 0L
        private set

    fun bind(): Long {
        owner = ++sequence
        callScheduler.update(null)
        return owner
    }

    fun release(editor: Long) {
        // Ignores an id that a later bind has already replaced.
        if (owner != editor) return
        owner = 0
        callScheduler.update(null)
        if (activeCount == 0) { translator?.close(); translator = null }
    }

    fun offer(
        editor: Long,
        request: RequestId?,
        receive: ((TranslationResult) -> Unit)? = null,
    ) {
        if (editor == owner) callScheduler.update(request, receive)
    }

    private fun translate(id: RequestId, done: (TranslationResult) -> Unit) {
        // Fails each request immediately while any language is not READY.
        if (!Models.ready) { done(TranslationResult("", "语言资源未就绪")); return }
        try {
            val client = translator ?: Translation.getClient(
                TranslatorOptions.Builder()
                    .setSourceLanguage(TranslateLanguage.CHINESE)
                    .setTargetLanguage(TranslateLanguage.JAPANESE)
                    .build(),
            ).also { translator = it }
            val call = client.translate(id.source)
            // Incremented only after translate returns, so a throwing call never leaves the count
            // raised.
            activeCount += 1
            peak = maxOf(peak, activeCount)
            val ordinal = ++calls
            val started = SystemClock.elapsedRealtime()
            call.addOnCompleteListener {
                activeCount -= 1
                if (BuildConfig.DEBUG) Log.d(
                    "MJTranslate",
                    "call=$ordinal length=${id.source.length} " +
                        "elapsedMs=${SystemClock.elapsedRealtime() - started} activePeak=$peak",
                )
                // Cancelled, empty and failed results all return empty text with a message.
                // NOT_FOUND also re-checks the models, which can make Models.ready false.
                done(
                if (it.isCanceled) TranslationResult("", "翻译已取消")
                else if (it.isSuccessful) (it.result ?: "").trim().let { text ->
                    TranslationResult(text, if (text.isEmpty()) "未取得译文" else "")
                } else if ((it.exception as? MlKitException)?.errorCode == MlKitException.NOT_FOUND) {
                    Models.refresh()
                    TranslationResult("", "语言资源未就绪")
                } else TranslationResult("", "本次翻译失败")
                )
            }
        } catch (e: RuntimeException) {
            // Failures from creating the client or starting the call go through done instead of
            // propagating.
            done(TranslationResult("", "翻译服务未就绪"))
        }
    }
}
