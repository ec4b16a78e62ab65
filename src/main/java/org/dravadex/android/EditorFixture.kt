/*
 * Shows a vertical pair of text fields, one single-line and one at least two lines tall, exposed
 * as properties so input can be typed into each.
 */
package org.dravadex.android

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout

class EditorFixture : Activity() {
  lateinit var first: EditText
  lateinit var second: EditText

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    first = EditText(this).apply { hint = "单行试打"; isSingleLine = true }
    second = EditText(this).apply { hint = "多行试打"; minLines = 2 }
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      addView(first)
      addView(second)
    })
  }
}
