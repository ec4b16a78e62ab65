/*
 * Tests offline translation with RemoteModelManager and Translator from stubs. It covers preparing
 * the Chinese and Japanese models from SettingsActivity, a failed download and its retry, the
 * system download progress line, the translation candidate in the keyboard, withdrawal of stale
 * requests, and failing calls. Before each test the shared model store is emptied and Models
 * refreshed, so every test starts unprepared. After each test the source is restored, timed work
 * is drained and the decoder closed. Downloads take a second of main-looper time, so tests advance
 * the looper instead of sleeping.
 */
package org.dravadex.android

import android.app.DownloadManager
import android.database.Cursor
import android.database.MatrixCursor
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.google.mlkit.common.model.RemoteModelManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The system's download list, reporting one running download of 2 KiB so far. */
@Implements(DownloadManager::class)
class SystemDownloads {
    @Implementation
    fun query(query: DownloadManager.Query): Cursor = MatrixCursor(arrayOf(DownloadManager.COLUMN_STATUS,
        DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
        DownloadManager.COLUMN_TOTAL_SIZE_BYTES)).apply { addRow(arrayOf(DownloadManager.STATUS_RUNNING, 0, 2048, -1)) }
}

@RunWith(RobolectricTestRunner::class)
class TranslationTest {
    /**
     * The default model source, kept so tests that replace it can put it back, here and in
     * restore.
     */
    private val shipped = RemoteModelManager.source
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before fun noModels() {
        RemoteModelManager.downloaded.clear()
        Models.refresh()
        settle()
    }

    @After fun restore() {
        RemoteModelManager.source = shipped
        downloads()
        closeDecoder()
    }

    /** Runs the main looper a task at a time until condition holds. */
    private fun until(condition: () -> Boolean) {
        // Real time caps the wait at five seconds. The 1 ms sleep between tasks gives other
        // threads a chance to run.
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not reached" }
            looper.runOneTask()
            Thread.sleep(1)
        }
    }

    /**
     * Each round advances the paused looper one second, the length of one download, then settles.
     * Four rounds cover two downloads taken in turn with room to spare.
     */
    private fun downloads() = repeat(4) { looper.idleFor(Duration.ofSeconds(1)); settle() }

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup()

    private fun SettingsActivity.models() = window.decorView.all().filterIsInstance<TextView>()
        .first { it.text.startsWith("中文：") }.text.toString()

    @Test fun preparingTakesEachLanguageToReadyInTurn() {
        val activity = settings().get()
        settle()
        assertEquals("中文：未准备　日语：未准备", activity.models())
        val seen = mutableListOf<String>()
        // Snapshots the line on every change notification.
        val record = { seen += activity.models() }
        Models.listen(record)
        activity.window.decorView.labelled("准备离线语言资源 / 重试").performClick()
        downloads()
        Models.remove(record)
        val order = listOf("中文：准备中　日语：未准备", "中文：已就绪　日语：准备中", "中文：已就绪　日语：已就绪")
        // Only the three expected states are kept, without duplicates, but their order must hold:
        // Japanese starts only after Chinese is ready.
        assertEquals(order, seen.filter { it in order }.distinct())
        assertEquals("中文：已就绪　日语：已就绪", activity.models())
    }

    @Test fun aFailedDownloadShowsItsCodeAndCanBeRetried() {
        val activity = settings().get()
        // A null source makes the zh download throw code 14, which the line shows in parentheses
        // while ja still prepares.
        RemoteModelManager.source = { if (it == "zh") null else shipped(it) }
        activity.window.decorView.labelled("准备离线语言资源 / 重试").performClick()
        downloads()
        assertEquals("中文：检查或准备失败（14）　日语：已就绪", activity.models())
        RemoteModelManager.source = shipped
        // After the source is restored, the same button retries and brings both languages to
        // ready.
        activity.window.decorView.labelled("准备离线语言资源 / 重试").performClick()
        downloads()
        assertEquals("中文：已就绪　日语：已就绪", activity.models())
    }

    @Test @Config(shadows = [SystemDownloads::class])
    fun theSystemDownloadShowsWhileLoading() {
        val controller = settings()
        val activity = controller.get()
        activity.window.decorView.labelled("准备离线语言资源 / 重试").performClick()
        settle()
        assertEquals("中文：准备中　日语：未准备", activity.models())
        // The progress line appears only after pause and resume, and 2048 bytes show as 2 KiB.
        controller.pause().resume()
        settle()
        assertEquals("中文：准备中　日语：未准备\n下载中，已接收 2 KiB", activity.models())
    }

    private fun readyKeyboard(): Keyboard {
        // Prepares through Models directly, skipping the settings screen.
        Models.prepare(true)
        downloads()
        assertTrue(Models.ready)
        return Keyboard()
    }

    @Test fun aSentenceGetsItsMachineTranslation() {
        val keyboard = readyKeyboard()
        keyboard.type("woshixuesheng")
        // The translation is offered as a candidate labelled 机器翻译： plus its text, and tapping it
        // commits the result and clears the span.
        keyboard.tap("机器翻译：私は学生です")
        assertEquals("私は学生です", keyboard.text)
        assertEquals("", keyboard.composing)
    }

    @Test fun aNewerKeystrokeWithdrawsThePendingRequest() {
        val keyboard = readyKeyboard()
        keyboard.type("woshixueshen")
        val calls = OfflineTranslation.calls
        // No settle follows, so the request is still pending when backspace alters the input. Its
        // result must then be dropped: the result stays empty and no translation candidate
        // appears.
        keyboard.view.labelled("g").performClick()
        until { OfflineTranslation.calls > calls }
        keyboard.tap("退格")
        assertEquals("", keyboard.service.result.text)
        assertTrue(keyboard.view.all().none { it.contentDescription?.startsWith("机器翻译") == true })
    }

    @Test fun withTheSwitchOffNothingIsRequested() {
        RuntimeEnvironment.getApplication().settings().edit().putBoolean("translate", false).commit()
        val keyboard = readyKeyboard()
        val calls = OfflineTranslation.calls
        keyboard.type("woshixuesheng")
        // Every tap settles, so any request would already have counted.
        assertEquals(calls, OfflineTranslation.calls)
    }

    @Test fun failedCallsShowTheirStatus() {
        val keyboard = readyKeyboard()
        // Bytes without the header line make the translator fail with code 13, shown as 本次翻译失败.
        RemoteModelManager.downloaded["ja"] = "damaged".toByteArray()
        keyboard.type("woshixuesheng")
        keyboard.view.labelled("本次翻译失败")
        RemoteModelManager.downloaded.remove("ja")
        keyboard.tap("退格")
        keyboard.view.labelled("g").performClick()
        until { keyboard.view.all().any { (it as? TextView)?.text == "语言资源未就绪" } }
        settle()
        // With ja removed, the retyped g fails with NOT_FOUND; the keyboard reports 语言资源未就绪 and
        // Models marks ja as MISSING.
        assertEquals(Resource.MISSING, Models.states["ja"])
    }
}
