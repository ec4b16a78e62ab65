/*
 * Checks how SettingsActivity reflects and reaches the system: the status line for whether the
 * input method is enabled and current, four preference switches, the buttons for input method
 * settings and the picker, and the notices dialog. It also checks EditorFixture's two editors and
 * the service's input view. PickerShadow turns showInputMethodPicker into a counter, so tests
 * compare the count before and after a click instead of looking for a system dialog. Nothing here
 * resets the counter, which is why each test reads it first.
 */
package org.dravadex.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInputMethodManager

/** Records the picker request that the real manager would hand to the system. */
@Implements(InputMethodManager::class)
class PickerShadow : ShadowInputMethodManager() {
    @Implementation
    fun showInputMethodPicker() { pickers++ }

    companion object { var pickers = 0 }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PickerShadow::class])
class StartTest {
    /**
     * A getter, so every access fetches the application of the running test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup()

    /**
     * Returns the whole line, so the input method state at its end can be checked.
     */
    private fun Activity.status() = (window.decorView.all().first {
        (it as? TextView)?.text?.startsWith("基础词库") == true
    } as TextView).text.toString()

    @Test fun inputMethodLineFollowsTheSystem() {
        val controller = open()
        val activity = controller.get()
        assertTrue(activity.status().endsWith("输入法：未启用"))
        val info = InputMethodInfo(context.packageName, KeyboardService::class.java.name, "键盘", null)
        shadowOf(context.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(listOf(info))
        // The enabled list is read again on resume, which is why the activity is paused and
        // resumed after it changes.
        controller.pause().resume()
        assertTrue(activity.status().endsWith("输入法：已启用"))
        // The default input method is given in package/.class short form. The line changes only
        // after onWindowFocusChanged(true).
        Settings.Secure.putString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD,
            "${context.packageName}/.KeyboardService")
        activity.onWindowFocusChanged(true)
        assertTrue(activity.status().endsWith("输入法：使用中"))
    }

    @Test fun switchesStoreAndFollowPreferences() {
        val controller = open()
        val root = controller.get().window.decorView
        val prefs = context.settings()
        for ((label, key) in listOf("使用五笔 86（关闭时使用拼音）" to "wubi", "自动整句翻译" to "translate",
                "记住选词" to "learn", "私密输入" to "private")) {
            // Each switch must flip its preference when clicked. The preference is then set back
            // while the activity is paused, and on resume the switch must show the stored value,
            // so the activity cannot keep its own copy.
            val view = root.labelled(label) as Switch
            val before = view.isChecked
            view.performClick()
            // Using before as the default makes a switch that wrote nothing fail here.
            assertEquals(!before, prefs.getBoolean(key, before))
            controller.pause()
            prefs.edit().putBoolean(key, before).commit()
            controller.resume()
            assertEquals(before, view.isChecked)
        }
    }

    @Test fun buttonsAskTheSystem() {
        val activity = open().get()
        activity.window.decorView.labelled("启用系统输入法").performClick()
        // The shadow records the started intent instead of launching it.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        val before = PickerShadow.pickers
        activity.window.decorView.labelled("选择当前输入法").performClick()
        assertEquals(before + 1, PickerShadow.pickers)
    }

    @Test fun noticesListAndOpen() {
        val activity = open().get()
        activity.window.decorView.labelled("第三方许可与署名").performClick()
        // Looks the list up by android.R.id.list first, then falls back to the first ListView in
        // the dialog, so either dialog layout passes.
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(android.R.id.list) ?:
            ShadowDialog.getLatestDialog().window!!.decorView.all().filterIsInstance<ListView>().first()
        val names = context.assets.list("notices")!!.toList()
        // Entries must match the notice asset names in the order AssetManager.list returns them.
        assertEquals(names, (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        shadowOf(list).performItemClick(0)
        val body = ShadowDialog.getLatestDialog().window!!.decorView.all().filterIsInstance<TextView>()
            .map { it.text.toString() }
        val text = context.assets.open("notices/${names[0]}").bufferedReader().readText()
        // Clicking the first entry opens a dialog whose text views must hold that file's full
        // text.
        assertTrue(body.contains(text))
    }

    @Test fun editorFixtureHasTwoEditors() {
        val fixture = Robolectric.buildActivity(EditorFixture::class.java).setup().get()
        assertEquals(2, fixture.window.decorView.all().filterIsInstance<EditText>().size)
        // Keyboard's multiLine chooses between these: first is single-line, second allows two
        // lines or more.
        assertTrue(fixture.first.maxLines == 1 && fixture.second.minLines == 2)
    }

    @Test fun serviceCreatesItsKeyboard() {
        val service = Robolectric.buildService(KeyboardService::class.java).create().get()
        assertTrue(service.onCreateInputView() is KeyboardView)
    }
}
