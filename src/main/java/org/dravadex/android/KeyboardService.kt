/*
 * An input method service that sends key presses to a native decoder on a background worker and
 * mirrors the decoder's state into the editor as composing and committed text. Each editor session
 * gets a serial owner id. begin() claims that id and finishEditor() releases it, and every worker
 * task or posted callback checks the id, so work left over from an earlier session is dropped. An
 * event runs its mutation on the worker and reads back a Page. The worker then waits until the
 * main thread has applied that Page through the InputConnection, and only then does it ack or
 * discard the pending native text. Translation requests go through schedule() once the page has
 * settled.
 */
package org.dravadex.android

import android.content.SharedPreferences
import android.inputmethodservice.InputMethodService
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong

class KeyboardService : InputMethodService(), SharedPreferences.OnSharedPreferenceChangeListener {
    private var keyboard: KeyboardView? = null
    /**
     * Holds the editor traits for the current session; begin replaces it through Field.from, and
     * it is passed to the keyboard on reset.
     */
    private var field = Field(true, false, true, true)
    /**
     * Holds the Page last read from the decoder and is touched only inside worker tasks, while
     * page is the copy the main thread has applied.
     */
    private var workerPage = Page()
    /**
     * Is true only while the decoder started successfully for decoderOwner, and it gates every
     * Native call made on the worker.
     */
    private var ready = false
    /**
     * Holds the main-thread owner id of the current session; 0 means there is no session, and
     * valid() also requires this id to match activeEditor.
     */
    private var editor = 0L
    /**
     * issued counts the events handed to the worker and applied records the last one the main
     * thread finished, so while the two differ, picks, turns and translation requests are held
     * back.
     */
    private var issued = 0L
    private var applied = 0L
    /**
     * Holds the identity of the translation currently wanted, or null when the page is not
     * eligible; callbacks for any other identity are ignored.
     */
    private var requested: RequestId? = null
    private var translationOwner = 0L
    /**
     * Holds the composing text the service believes sits just before cursor; verifiedMark checks
     * it against the editor's real text.
     */
    private var marked = ""
    private var cursor = -1
    /**
     * Stores (selection end, composing start) pairs for edits made here; the start is -1 when no
     * composing span should remain.
     */
    private val expected = ArrayDeque<Pair<Int, Int>>()
    internal var page = Page()
        private set
    internal var result = TranslationResult()
        private set
    /**
     * Is kept as a single lambda instance so the same reference can later be passed to
     * Models.remove.
     */
    private val modelChanged = { schedule() }

    override fun onCreate() {
        super.onCreate()
        settings(this).registerOnSharedPreferenceChangeListener(this)
        Models.listen(modelChanged)
    }

    override fun onCreateInputView(): View = KeyboardView(this).also { keyboard = it }

    override fun onEvaluateFullscreenMode() = false

    override fun onStartInput(info: EditorInfo, restarting: Boolean) {
        super.onStartInput(info, restarting)
        begin(info)
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Starts a session again only when finishEditor has already cleared it, for example after
        // onFinishInputView when the view returns without a new onStartInput.
        if (editor == 0L) begin(info)
        keyboard?.reset(field)
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        finishEditor()
        super.onFinishInputView(finishingInput)
    }

    override fun onFinishInput() {
        finishEditor()
        super.onFinishInput()
    }

    override fun onDestroy() {
        finishEditor()
        Models.remove(modelChanged)
        settings(this).unregisterOnSharedPreferenceChangeListener(this)
        keyboard = null
        // Queued behind the stop task that finishEditor posts; the catalog closes only if no
        // session has claimed the editor or the decoder by the time it runs.
        Catalog.worker.execute {
            if (activeEditor.get() == 0L && decoderOwner == 0L) Catalog.close()
        }
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        if (editor == 0L) return
        var restore = cursor
        currentInputConnection?.apply {
            // Removes the composing text only when it still matches the editor, and moves the
            // restore position back by its length. Example: cursor 10 with marked "ni" restores
            // the session at 8.
            if (marked.isNotEmpty() && verifiedMark(this) && setComposingText("", 1)) {
                restore -= marked.length
            }
            finishComposingText()
        }
        // Restarting the session for the same editor picks up changed settings such as wubi, learn
        // and private.
        begin(currentInputEditorInfo ?: return, restore)
        keyboard?.reset(field)
    }

    private fun begin(attribute: EditorInfo, restoredCursor: Int? = null) {
        finishEditor()
        val owner = serial.incrementAndGet()
        editor = owner
        activeEditor.set(owner)
        translationOwner = OfflineTranslation.bind()
        field = Field.from(
            attribute,
            settings(this).getBoolean("private", false)
        )
        cursor = restoredCursor ?: minOf(attribute.initialSelStart, attribute.initialSelEnd)
        val wubi = settings(this).getBoolean("wubi", false)
        val learn = settings(this).getBoolean("learn", true)
        val skipDecoder = field.direct
        Catalog.worker.execute {
            // Drops the task if another begin or a finishEditor replaced this session before it
            // ran.
            if (activeEditor.get() != owner) return@execute
            // Stops the decoder of a previous owner whose own stop task has not run yet.
            if (decoderOwner != 0L && ready) Native.stop()
            decoderOwner = owner
            workerPage = Page()
            // runCatching turns any exception from loading the catalog or starting the native
            // decoder into ready = false.
            ready = !skipDecoder && runCatching {
                Catalog.ensure(applicationContext) && Native.start(wubi, learn)
            }.getOrDefault(false)
            if (!skipDecoder && !ready) {
                Catalog.main.post {
                    if (valid(owner)) {
                        result = TranslationResult(status = "基础词库未就绪")
                        keyboard?.render()
                    }
                }
            }
        }
        if (!field.direct) Models.refresh()
    }

    /**
     * Requires both the main-thread id and the shared atomic to match this session, so queued work
     * becomes void once the session ends or a new one starts.
     */
    private fun valid(observedEditor: Long) =
        observedEditor != 0L && editor == observedEditor && activeEditor.get() == observedEditor

    private fun finishEditor() {
        val observedEditor = editor
        if (observedEditor == 0L) return
        // Uses compareAndSet so the shared id is cleared only if it still names this session,
        // which leaves a newer owner in place.
        activeEditor.compareAndSet(observedEditor, 0L)
        editor = 0L
        OfflineTranslation.release(translationOwner)
        Catalog.worker.execute {
            if (decoderOwner == observedEditor) {
                if (ready) Native.stop()
                decoderOwner = 0L
                ready = false
            }
        }
        // Resets the page, composing state, echo queue and counters together, so the next session
        // starts with issued == applied at 0.
        page = Page()
        marked = ""
        expected.clear()
        requested = null
        result = TranslationResult()
        issued = 0L
        applied = 0L
        keyboard?.render()
    }

    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int
    ) {
        super.onUpdateSelection(
            oldSelStart,
            oldSelEnd,
            newSelStart,
            newSelEnd,
            candidatesStart,
            candidatesEnd
        )
        if (editor == 0L) return
        // Selection updates caused by this service's own edits are consumed here.
        val echo = expected.indexOfFirst {
            newSelStart == newSelEnd && it.first == newSelEnd &&
                (it.second == candidatesStart ||
                    candidatesStart < 0 && marked.isEmpty())
        }
        if (echo >= 0) {
            repeat(echo + 1) { expected.removeFirst() }
            return
        }
        // A collapsed caret at the known cursor, with the composing span exactly where marked says
        // it is, means nothing changed.
        if (newSelStart == newSelEnd && newSelEnd == cursor &&
            (marked.isEmpty() || candidatesEnd == newSelEnd &&
                candidatesStart == newSelEnd - marked.length)
        ) return
        // Any other move while text is composing or events are in flight breaks the decoder's view
        // of the text, so the composition is finished and the session restarts.
        if (marked.isNotEmpty() || issued != applied) {
            currentInputConnection?.finishComposingText()
            begin(currentInputEditorInfo ?: return)
        }
        cursor = minOf(newSelStart, newSelEnd)
    }

    private fun expect(selectionEnd: Int, start: Int = -1) {
        cursor = selectionEnd
        expected.addLast(selectionEnd to start)
        // Caps the queue at 64 so that echoes which never arrive cannot grow it without bound.
        if (expected.size > 64) expected.removeFirst()
    }

    private fun verifiedMark(connection: InputConnection): Boolean {
        if (marked.isEmpty()) return true
        return connection.getTextBeforeCursor(marked.length, 0)?.toString() == marked
    }

    private fun schedule() {
        // A source longer than 128 characters, a direct field, or an event in flight makes the
        // identity null, which clears any shown result.
        val eligible = editor != 0L && !field.direct && issued == applied &&
            Models.ready &&
            settings(this).getBoolean("translate", true) &&
            page.source.isNotBlank() && page.source.length <= 128
        val identity = if (eligible) RequestId(translationOwner, page.revision, page.source)
        else null
        if (requested == identity) return
        requested = identity
        result = TranslationResult()
        keyboard?.render()
        OfflineTranslation.offer(translationOwner, identity) { computed ->
            val connection = currentInputConnection
            if (identity != null && identity == requested && connection != null && verifiedMark(connection)) {
                result = computed
                keyboard?.render()
            }
        }
    }

    /**
     * Runs mutate against the decoder on the worker and then applies the page on the main thread.
     * fallback is typed directly when nothing changed, and machine is committed when a pick
     * changed the decoder without pending text.
     */
    private fun event(
        fallback: String = "",
        machine: String = "",
        mutate: (Page) -> Boolean
    ) {
        val observedEditor = editor
        if (!valid(observedEditor)) return
        issued += 1
        val revision = issued
        val learn = settings(this).getBoolean("learn", true)
        // Because issued now differs from applied, this call clears any outstanding translation
        // until the event is applied.
        schedule()
        Catalog.worker.execute {
            if (activeEditor.get() != observedEditor || decoderOwner != observedEditor) return@execute
            val changed = ready && mutate(workerPage)
            val pending = if (ready) Native.pending()?.decodeToString() else null
            val next = if (ready) Page.read() else Page()
            workerPage = next
            // The worker blocks until the main-thread step ends, so the ack or discard below knows
            // whether commitText succeeded.
            val done = CountDownLatch(1)
            var accepted = false
            Catalog.main.post {
                try {
                    val connection = currentInputConnection
                    if (!valid(observedEditor) || connection == null) return@post
                    if (!verifiedMark(connection)) {
                        connection.finishComposingText()
                        begin(currentInputEditorInfo ?: return@post)
                        return@post
                    }
                    // Pending decoder output takes precedence; a machine translation is committed
                    // only if mutate reported a change.
                    val finished = pending
                        ?: machine.takeIf { changed && it.isNotEmpty() }
                    // commitText replaces the composing span, so the caret lands at the span's
                    // start plus the committed length. Example: cursor 12, marked "abc" and
                    // finished "你好" give an expected end of 9 + 2 = 11.
                    val committedAt = cursor - marked.length
                    connection.beginBatchEdit()
                    try {
                        if (finished != null) {
                            accepted = connection.commitText(finished, 1)
                            if (!accepted) {
                                begin(currentInputEditorInfo ?: return@post)
                                return@post
                            }
                            marked = ""
                            expect(committedAt + finished.length)
                        }
                        if (next.raw != marked) {
                            val start = cursor - marked.length
                            if (!connection.setComposingText(next.raw, 1)) {
                                begin(currentInputEditorInfo ?: return@post)
                                return@post
                            }
                            marked = next.raw
                            // An empty composing text also ends the span, so the echo is recorded
                            // with start -1.
                            if (marked.isEmpty()) connection.finishComposingText()
                            expect(start + marked.length, if (marked.isEmpty()) -1 else start)
                        }
                        if (!changed && fallback.isNotEmpty()) direct(connection, fallback)
                    } finally {
                        connection.endBatchEdit()
                    }
                    applied = revision
                    page = next
                    // Rendering and translation are skipped when a newer event is already queued,
                    // because that event will apply its own page.
                    if (issued != revision) return@post
                    keyboard?.render()
                    schedule()
                    // While the decoder reports loading with raw input, a no-op event is re-issued
                    // every 100 ms until the page settles or a newer event arrives.
                    if (!next.loading || next.raw.isEmpty()) return@post
                    Catalog.main.postDelayed({
                        if (valid(observedEditor) && issued == revision) {
                            event { true }
                        }
                    }, 100)
                } finally {
                    done.countDown()
                }
            }
            done.await()
            pending?.let {
                // Lets the decoder learn from the text only if the commit was accepted, learning
                // is enabled and the session still owns the editor; otherwise the pending text is
                // discarded.
                if (activeEditor.get() == observedEditor && accepted && learn) {
                    Native.ack()
                } else {
                    Native.discard()
                }
            }
        }
    }

    private fun direct(connection: InputConnection, text: String) {
        when (text) {
            "退格" -> {
                // Backspace removes a selection by committing empty text; otherwise it deletes one
                // code point before the caret, and sends a key event if the editor refuses.
                if (connection.getSelectedText(0)?.isNotEmpty() == true) {
                    connection.commitText("", 1)
                } else if (!connection.deleteSurroundingTextInCodePoints(1, 0)) {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
                }
            }
            "回车" -> if (!sendDefaultEditorAction(true)) {
                sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER)
            }
            else -> if (connection.commitText(text, 1)) expect(cursor + text.length)
        }
    }

    internal fun key(text: String) {
        if (editor == 0L) return
        if (field.direct) {
            currentInputConnection?.let { direct(it, text) }
            return
        }
        // Backspace and enter are mapped to fixed code points for Native.key; any other key uses
        // the first code point of its text.
        val codePoint = when (text) {
            "退格" -> 0xff08
            "回车" -> 0xff0d
            else -> text.codePointAt(0)
        }
        event(fallback = text) { reading ->
            val enter = text == "回车"
            when {
                // Space selects the first candidate row with variant -1.
                text == " " && reading.rows.isNotEmpty() ->
                    Native.select(reading.revision, 0, -1, reading.rows.first().word.encodeToByteArray())
                enter && reading.raw.isNotEmpty() -> {
                    Native.commit()
                    true
                }
                // With no raw input, enter, backspace and space return false, so the event types
                // them through the fallback.
                reading.raw.isEmpty() && (text == "回车" || text == "退格" || text == " ") ->
                    false
                else -> Native.key(codePoint).also {
                    // A key the decoder rejects while input is composing commits that input first,
                    // so the fallback text follows it.
                    if (!it && reading.raw.isNotEmpty() && Native.pending() == null) {
                        Native.commit()
                    }
                }
            }
        }
    }

    internal fun pick(viewPage: Page, index: Int, variant: Int, machine: String = "") {
        // Works only on a settled page that is still the one the view rendered.
        if (issued != applied || page !== viewPage) return
        val row = viewPage.rows.getOrNull(index) ?: return
        // A machine pick must match the translation currently shown for this revision.
        if (machine.isNotEmpty() &&
            (machine != result.text || requested?.revision != viewPage.revision)
        ) return
        event(machine = machine) {
            // Checks the revision and word again on the worker, because the decoder may have moved
            // on since the tap.
            if (it.revision != viewPage.revision || it.rows.getOrNull(index)?.word != row.word) {
                return@event false
            }
            if (machine.isEmpty()) {
                Native.select(it.revision, index, variant, row.word.encodeToByteArray())
            } else if (it.source == row.word) {
                Native.cancel()
                true
            } else {
                false
            }
        }
    }

    internal fun visible(viewPage: Page, mask: Int) {
        if (page !== viewPage ||
            !settings(this).getBoolean("learn", true) || field.direct
        ) return
        val observedEditor = editor
        Catalog.worker.execute {
            // Reports which rows were visible only while the worker's page still has the revision
            // the view drew.
            if (activeEditor.get() == observedEditor && ready &&
                workerPage.revision == viewPage.revision
            ) Native.visible(viewPage.revision, mask)
        }
    }

    internal fun turn(back: Boolean) {
        if (issued != applied) return
        // Ignores a turn before the first page or past the last one.
        if (if (back) page.number <= 0 else page.last) return
        event { Native.turn(back) }
    }

    internal fun swap() {
        // Flipping the wubi preference reaches onSharedPreferenceChanged, which restarts the
        // session with the other mode.
        settings(this).edit()
            .putBoolean(
                "wubi",
                !settings(this).getBoolean("wubi", false)
            )
            .apply()
    }

    internal fun picker() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
    }

    companion object {
        private val activeEditor = AtomicLong()
        private val serial = AtomicLong()
        /**
         * Is read and written only inside worker tasks, and is shared across service instances
         * like the two atomics.
         */
        private var decoderOwner = 0L
    }
}
