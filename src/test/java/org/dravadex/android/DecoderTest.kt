/*
 * Drives the keyboard end to end through the Keyboard harness and SettingsActivity under
 * Robolectric. It covers pinyin and wubi conversion, partial picks, undo by backspace, candidate
 * paging, Japanese readings chosen from a popup, and the learning switch. Each test types key by
 * key and reads back the editor text, its composing span and the current page's words. Every tap
 * settles the catalog worker before assertions run. The After hook closes the decoder so the next
 * test starts from fresh stores, and TamperedAssets swaps one asset to drive the catalog failure
 * path.
 */
package org.dravadex.android

import android.app.Activity
import android.content.res.AssetManager
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.HorizontalScrollView
import android.widget.TextView
import com.android.internal.view.menu.MenuBuilder
import java.io.InputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowArscAssetManager14
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** Serves a words.tsv that no longer matches catalog.sha256. */
@Implements(AssetManager::class)
class TamperedAssets : ShadowArscAssetManager14() {
    /**
     * The AssetManager this shadow replaces, injected by Robolectric; the forwarding path in open
     * needs it.
     */
    @RealObject private lateinit var assets: AssetManager

    /**
     * Only base/words.tsv is swapped, for a one-line entry. Every other name goes through the
     * unshadowed open, so only the catalog check sees altered data.
     */
    @Implementation
    fun open(name: String, mode: Int): InputStream =
        if (name == "base/words.tsv") "篡改\tcuangai\tramt\tcuàn gǎi\n".byteInputStream()
        else reflector(Assets::class.java, assets).open(name, mode)

    @ForType(AssetManager::class)
    interface Assets { @Direct fun open(name: String, mode: Int): InputStream }
}

@RunWith(RobolectricTestRunner::class)
class DecoderTest {
    @After fun close() = closeDecoder()

    /**
     * Keeps the text before the first full-width space, because the same line goes on with other
     * statuses; StartTest reads it ending with the input method state.
     */
    private fun Activity.base() = window.decorView.all().filterIsInstance<TextView>()
        .first { it.text.startsWith("基础词库") }.text.toString().substringBefore('　')

    @Test fun settingsShowsTheCatalogReady() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Preparation runs on Catalog.worker, so without settle the line could still show an
        // earlier state.
        settle()
        assertEquals("基础词库：已就绪", activity.base())
    }

    @Test @Config(shadows = [TamperedAssets::class])
    fun aCatalogThatFailsItsDigestIsNotReady() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settle()
        assertEquals("基础词库：准备失败", activity.base())
        val keyboard = Keyboard()
        // labelled throws NoSuchElementException when nothing carries that text, so this line is
        // itself the assertion that the keyboard reports the catalog as not ready.
        keyboard.view.labelled("基础词库未就绪")
    }

    @Test fun pinyinComposesAndCommits() {
        val keyboard = Keyboard()
        keyboard.type("nihao")
        assertEquals("nihao", keyboard.composing)
        // The full phrase ranks first, then the single character for the first syllable.
        assertEquals(listOf("你好", "你"), keyboard.rows)
        keyboard.tap("你好")
        assertEquals("你好", keyboard.text)
        assertEquals("", keyboard.composing)
    }

    @Test fun japaneseChoicesCommitTheirText() {
        val keyboard = Keyboard()
        keyboard.type("nihao")
        keyboard.tap("こんにちは")
        keyboard.type("xuexi")
        // The expand control of 学习 opens a popup menu, which is read back through ShadowPopupMenu.
        keyboard.tap("展开学习的义项")
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu as MenuBuilder
        // The pinyin reading comes first, then Japanese readings, each joined to its written form
        // by a full-width space; item 2 is 学習.
        assertEquals(listOf("xué xí", "べんきょう　勉強", "がくしゅう　学習"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        menu.performItemAction(menu.getItem(2), 0)
        settle()
        // Both Japanese choices are committed in place of the Chinese candidates' text.
        assertEquals("こんにちは学習", keyboard.text)
    }

    @Test fun coversAndShorterPicks() {
        val keyboard = Keyboard()
        keyboard.type("woshixuesheng")
        assertEquals("我是学生", keyboard.rows.first())
        keyboard.tap("我是学生")
        assertEquals("我是学生", keyboard.text)
        keyboard.type("woshixuesheng")
        // Picking 我 commits nothing yet. The span holds the picked character and the letters it
        // left uncovered, and the candidates now cover only shixuesheng.
        keyboard.tap("我")
        assertEquals("我shixuesheng", keyboard.composing)
        assertEquals("是学生", keyboard.rows.first())
        keyboard.tap("是学生")
        assertEquals("我是学生我是学生", keyboard.text)
    }

    @Test fun backspaceUndoesTheLastSelectionOnceItsLettersAreGone() {
        val keyboard = Keyboard()
        keyboard.type("woshi")
        keyboard.tap("我")
        // After the pick the span is 我shi, and three backspaces remove i, h and s.
        repeat(3) { keyboard.tap("退格") }
        assertEquals("我", keyboard.composing)
        // With no letters left, backspace reverts the pick to the letters it consumed, giving wo
        // again, rather than deleting 我.
        keyboard.tap("退格")
        assertEquals("wo", keyboard.composing)
        assertEquals("我", keyboard.rows.first())
    }

    @Test fun spaceEnterBackspacePunctuationAndRejectedKeys() {
        val keyboard = Keyboard()
        keyboard.tap("，")
        assertEquals("，", keyboard.text)
        keyboard.tap("退格")
        keyboard.type("nihao")
        // Space commits the top candidate, 你好.
        keyboard.tap("空格")
        keyboard.type("ni")
        // Enter commits the composing letters as typed, not a candidate.
        keyboard.tap("回车")
        assertEquals("你好ni", keyboard.text)
        keyboard.type("ha")
        keyboard.tap("退格")
        assertEquals("h", keyboard.composing)
        keyboard.tap("退格")
        // The first backspace empties the span, and the second reaches committed text and removes
        // the i of ni, giving 你好n.
        keyboard.tap("退格")
        assertEquals("你好n", keyboard.text)
        keyboard.type("nihao")
        // Punctuation commits the top candidate for nihao first, then itself.
        keyboard.tap("，")
        keyboard.type("xiexie")
        keyboard.tap("。")
        assertEquals("你好n你好，谢谢。", keyboard.text)
        keyboard.type("ni")
        keyboard.tap("?123")
        keyboard.tap("1")
        // By the time 1 is entered, the pending ni has been committed as typed.
        assertEquals("你好n你好，谢谢。ni1", keyboard.text)
        assertEquals("", keyboard.composing)
    }

    @Test fun swipingPastTheEndTurnsThePage() {
        val keyboard = Keyboard()
        keyboard.type("s")
        // Six candidates fit the first page for s, and the rest, 书 and 水, are on page 1.
        assertEquals(6, keyboard.rows.size)
        // Sends a down and an up event 50 ms apart with no moves between. Going 300 to 100 turns
        // to the next page, and 100 to 300 turns back.
        fun swipe(from: Float, to: Float) {
            val area = keyboard.view.all().filterIsInstance<HorizontalScrollView>().first()
            val time = SystemClock.uptimeMillis()
            area.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, 10f, 0))
            area.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, to, 10f, 0))
            settle()
        }
        swipe(300f, 100f)
        assertEquals(1, keyboard.service.page.number)
        assertEquals(listOf("书", "水"), keyboard.rows)
        swipe(100f, 300f)
        assertEquals(0, keyboard.service.page.number)
    }

    @Test fun wubiCodesOfferTheirWords() {
        // Written before Keyboard() so the preference is already set when the service starts.
        RuntimeEnvironment.getApplication().settings().edit().putBoolean("wubi", true).commit()
        val keyboard = Keyboard()
        keyboard.type("wqvb")
        assertEquals("你好", keyboard.rows.first())
        keyboard.tap("空格")
        assertEquals("你好", keyboard.text)
    }

    /**
     * 时 is fourth in the catalog order. It is picked, the decoder is closed and a fresh keyboard
     * types shi again, so only what survives the restart can reorder the list.
     */
    private fun pickAndRetype(learn: Boolean): List<String> {
        RuntimeEnvironment.getApplication().settings().edit().putBoolean("learn", learn).commit()
        Keyboard().apply { type("shi"); assertEquals(listOf("是", "十", "事", "时", "时间"), rows); tap("时") }
        closeDecoder()
        return Keyboard().apply { type("shi") }.rows
    }

    @Test fun learnedPicksComeFirstAcrossARestart() {
        assertEquals("时", pickAndRetype(learn = true).first())
    }

    @Test fun withoutLearningTheCatalogOrderStays() {
        assertEquals("是", pickAndRetype(learn = false).first())
    }
}
