package org.dravadex.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Every view below root, depth first. */
fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

/** The view whose text or content description is exactly label. */
fun View.labelled(label: String): View =
    all().first { (it as? TextView)?.text?.toString() == label || it.contentDescription == label }

/** Lets Catalog.worker and the main looper run until both are idle. */
fun settle() {
    repeat(5) {
        Catalog.worker.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
