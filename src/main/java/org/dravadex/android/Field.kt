/*
 * Classifies an editor's EditorInfo into four flags: direct entry, symbol layout, ASCII-only input
 * and secret handling. Each flag comes from the input class, its variation and the IME options.
 */
package org.dravadex.android

import android.text.InputType
import android.view.inputmethod.EditorInfo

data class Field(val direct: Boolean, val symbols: Boolean, val ascii: Boolean, val secret: Boolean) {
  companion object {
    fun from(info: EditorInfo, manual: Boolean): Field {
      val kind = info.inputType and InputType.TYPE_MASK_CLASS
      val variation = info.inputType and InputType.TYPE_MASK_VARIATION
      // Secret also covers a manual request and editors that set the no-personalized-learning
      // flag.
      val secret = (kind == InputType.TYPE_CLASS_TEXT && variation in setOf(
          InputType.TYPE_TEXT_VARIATION_PASSWORD,
          InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
          InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
      )) || (kind == InputType.TYPE_CLASS_NUMBER &&
          variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD) || manual ||
          (info.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0)
      val symbols = kind in setOf(InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_DATETIME,
          InputType.TYPE_CLASS_PHONE)
      val ascii = kind == InputType.TYPE_CLASS_TEXT && variation in setOf(
          InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
          InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
          InputType.TYPE_TEXT_VARIATION_URI,
      ) || secret || symbols
      // Direct is set whenever any other flag is, or for TYPE_NULL editors. For example, a phone
      // field makes symbols, ascii and direct true, with secret false.
      return Field(secret || symbols || ascii || kind == InputType.TYPE_NULL, symbols, ascii, secret)
    }
  }
}
