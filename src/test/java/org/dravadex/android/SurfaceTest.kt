/*
 * Exercises the keyboard surface itself. It covers fields that bypass conversion, the layout
 * opened for number-like fields, backspace and enter in direct fields, the action key's label,
 * shift and symbol pages, the scheme key, a long press on space and the candidate strip's expand
 * control. Each test sets up the fixture's EditText through Keyboard's configure callback before
 * the service binds, then taps labelled keys and checks which labels are present. has requires an
 * exact match of text or content description.
 */
package org.dravadex.android

import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PickerShadow::class])
class SurfaceTest {
    @After fun close() = closeDecoder()

    private fun Keyboard.has(label: String) = view.all().any {
        ((it as? android.widget.TextView)?.text?.toString() == label || it.contentDescription == label)
    }

    /**
     * The candidate strip is the first HorizontalScrollView, and null means no strip is shown.
     */
    private fun Keyboard.strip() = view.all().filterIsInstance<HorizontalScrollView>().firstOrNull()

    @Test fun directFieldsTakeKeysAsTheyAre() {
        // In a password field, letters and ASCII punctuation are committed at once, nothing
        // composes and no strip is built.
        val password = Keyboard({ it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD })
        password.type("ni")
        password.tap(",")
        password.tap(".")
        assertEquals("ni,.", password.text)
        assertEquals("", password.composing)
        assertEquals(null, password.strip())

        // IME_FLAG_NO_PERSONALIZED_LEARNING alone also makes typing direct, as does the private
        // preference for a plain field below.
        val unlearned = Keyboard({ it.imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING })
        unlearned.type("ni")
        assertEquals("ni", unlearned.text)

        RuntimeEnvironment.getApplication().settings().edit().putBoolean("private", true).commit()
        val secret = Keyboard()
        secret.type("ni")
        assertEquals("ni", secret.text)
        assertEquals("", secret.composing)
    }

    @Test fun numberPhoneAndDateFieldsOpenOnSymbols() {
        for (kind in listOf(InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_DATETIME)) {
            val keyboard = Keyboard({ it.inputType = kind })
            // Number, phone and datetime fields all open on symbols: digits and ABC are shown, and
            // the letter q is not.
            assertTrue(keyboard.has("1") && keyboard.has("ABC") && !keyboard.has("q"))
        }
    }

    @Test fun directBackspaceDeletesTheSelectionOrOneCodePoint() {
        val keyboard = Keyboard({ it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD })
        // The emoji is two UTF-16 units, so the caret at 4 sits after it, and one backspace
        // removes both units, leaving ab.
        keyboard.editor.setText("ab😀")
        keyboard.editor.setSelection(4)
        keyboard.tap("退格")
        assertEquals("ab", keyboard.text)
        // With 0 to 2 selected, backspace removes the whole selection.
        keyboard.editor.setSelection(0, 2)
        keyboard.tap("退格")
        assertEquals("", keyboard.text)
    }

    @Test fun enterPerformsTheEditorsActionElseANewline() {
        var performed = -1
        val search = Keyboard({
            it.imeOptions = EditorInfo.IME_ACTION_SEARCH
            // Records the action code and returns true to mark it handled.
            it.setOnEditorActionListener { _, action, _ -> performed = action; true }
        })
        search.type("ni")
        // While letters compose, the action key reads 回车 and commits them as typed without running
        // the action.
        search.tap("回车")
        assertEquals("ni", search.text)
        // With nothing composing, the key is labelled 搜索 again and fires the editor action.
        search.tap("搜索")
        assertEquals(EditorInfo.IME_ACTION_SEARCH, performed)

        val lines = Keyboard(multiLine = true)
        // In the multi-line editor, enter inserts a newline.
        lines.tap("回车")
        assertEquals("\n", lines.text)
    }

    @Test fun theActionKeyNamesTheEditorsAction() {
        for ((action, name) in listOf(EditorInfo.IME_ACTION_GO to "前往", EditorInfo.IME_ACTION_NEXT to "下一项",
                EditorInfo.IME_ACTION_SEND to "发送", EditorInfo.IME_ACTION_PREVIOUS to "上一项",
                EditorInfo.IME_ACTION_DONE to "完成")) {
            // Each action names the key while idle, and once a letter composes, the key falls back
            // to 回车.
            val keyboard = Keyboard({ it.imeOptions = action })
            assertTrue(keyboard.has(name))
            keyboard.type("n")
            assertTrue(keyboard.has("回车") && !keyboard.has(name))
        }
    }

    @Test fun shiftAndSymbolPages() {
        val keyboard = Keyboard()
        keyboard.tap("切换大小写或符号")
        // After one capital the letter keys are lowercase again, since the tap finds i. N is
        // committed directly while i composes.
        keyboard.tap("N")
        keyboard.type("i")
        assertEquals("Ni", keyboard.text)
        assertEquals("i", keyboard.composing)
        keyboard.tap("?123")
        assertTrue(keyboard.has("@") && !keyboard.has("["))
        // On the symbol page the same key swaps between two symbol pages, told apart by @ and [.
        keyboard.tap("切换大小写或符号")
        assertTrue(keyboard.has("[") && !keyboard.has("@"))
        keyboard.tap("ABC")
        assertTrue(keyboard.has("q") && !keyboard.has("1"))
    }

    @Test fun theSchemeKeySwitchesPinyinAndWubi() {
        val keyboard = Keyboard()
        // The key's label names the current scheme, and its description names the one it switches
        // to.
        assertTrue(keyboard.has("拼音"))
        keyboard.type("ni")
        keyboard.tap("切换到五笔")
        // Switching drops the pending ni without committing it and stores wubi in the preferences.
        assertEquals("", keyboard.text)
        assertTrue(RuntimeEnvironment.getApplication().settings().getBoolean("wubi", false))
        assertTrue(keyboard.has("五笔"))
        keyboard.type("wqvb")
        assertEquals("你好", keyboard.rows.first())
        keyboard.tap("切换到拼音")
        assertTrue(keyboard.has("拼音"))
    }

    @Test fun aLongPressOnSpaceAsksForThePicker() {
        val keyboard = Keyboard()
        val before = PickerShadow.pickers
        keyboard.view.labelled("空格").performLongClick()
        assertEquals(before + 1, PickerShadow.pickers)
    }

    @Test fun theChevronExpandsAndCollapsesTheCandidates() {
        val keyboard = Keyboard()
        keyboard.type("s")
        // Counts the rows in the strip's first child: one when collapsed and two when expanded for
        // s.
        fun lines() = (keyboard.strip()!!.getChildAt(0) as LinearLayout).childCount
        assertEquals(1, lines())
        keyboard.tap("展开候选")
        assertEquals(2, lines())
        keyboard.tap("收起候选")
        assertEquals(1, lines())
    }
}
