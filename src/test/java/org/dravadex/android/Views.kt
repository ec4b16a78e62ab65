/*
 * Test harness shared by the Robolectric tests. It offers view-tree search by label, a settle
 * routine that drains Catalog.worker and the main looper, and Keyboard, which binds a
 * KeyboardService to one of EditorFixture's editors. Keyboard starts input on the input method
 * interface before creating the input view and calling onStartInputView. Each tap settles, so
 * text, composing and rows reflect the service's work when read.
 */
package org.dravadex.android

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Every view below root, depth first. */
fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

/** The view whose text or content description is exactly label. */
fun View.labelled(label: String): View =
    all().first { (it as? TextView)?.text?.toString() == label || it.contentDescription == label }

/** Lets Catalog.worker and the main looper run until both are idle; the worker waits on the main thread. */
fun settle() {
    // Three rounds cover work that hops between the two threads and back more than once; a longer
    // chain stays pending.
    repeat(3) {
        val marker = Catalog.worker.submit {}
        while (!marker.isDone) {
            // Idling the main looper while waiting keeps a worker task that blocks on the main
            // thread from stalling the marker forever.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(1)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Closes the decoder, so the next start opens this test's catalog and learning directory. */
fun closeDecoder() { Catalog.worker.submit { Catalog.close() }.get() }

/** KeyboardService bound to an editor of EditorFixture as the system would bind it. */
class Keyboard(configure: (EditText) -> Unit = {}, multiLine: Boolean = false) {
    val fixture = Robolectric.buildActivity(EditorFixture::class.java).setup().get()
    // configure runs before the input connection is created, so inputType and imeOptions set there
    // reach info.
    val editor: EditText = (if (multiLine) fixture.second else fixture.first).also { configure(it); it.requestFocus() }
    val info = EditorInfo()
    /** Key events from the service reach the editor as the system's window would deliver them. */
    val connection = object : InputConnectionWrapper(editor.onCreateInputConnection(info), true) {
        // Key events go straight to the editor, since no window routes them here.
        override fun sendKeyEvent(event: KeyEvent) = editor.dispatchKeyEvent(event)
    }
    val service: KeyboardService = Robolectric.buildService(KeyboardService::class.java).create().get()
    val view: KeyboardView

    init {
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        view = service.onCreateInputView() as KeyboardView
        service.onStartInputView(info, false)
        settle()
    }

    val text get() = editor.text.toString()
    val composing get() = editor.text.let {
        val start = BaseInputConnection.getComposingSpanStart(it)
        // A start below zero means the text has no composing span.
        if (start < 0) "" else it.substring(start, BaseInputConnection.getComposingSpanEnd(it))
    }
    val rows get() = service.page.rows.map { it.word }

    fun tap(label: String) {
        view.labelled(label).performClick()
        settle()
    }

    fun type(letters: String) = letters.forEach { tap(it.toString()) }
}
