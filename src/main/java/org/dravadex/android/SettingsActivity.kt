/*
 * Builds a scrollable settings screen in code, with buttons for the system input method screens
 * and model preparation, switches that store booleans in the shared preferences returned by
 * settings(), and labels for the keyboard, dictionary and model status. onResume registers the
 * preference and Models listeners, resyncs the switches, starts the polling loop and runs
 * Catalog.ensure on Catalog.worker. onPause undoes each of these. Background work hands its
 * results back through runOnUiThread, and refreshLabels then redraws the two status labels from
 * base, downloadState and the maps in Models.
 */
package org.dravadex.android

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.provider.Settings
import android.text.util.Linkify
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

class SettingsActivity : Activity() {
  private lateinit var layout: LinearLayout
  private lateinit var status: TextView
  private lateinit var resource: TextView
  private var resumed = false
  /**
   * Dictionary status shown in the status label; it starts as a placeholder and onResume replaces
   * it once Catalog.ensure returns, using the failure text when ensure returns false or throws.
   */
  private var base = "检查中"

  /**
   * Last text produced by queryDownload; while it is empty, no download line is appended to the
   * resource label.
   */
  private var downloadState = ""

  // Every 3 seconds while resumed: refresh model states and, while a model is loading, the system download progress.
  private val poll: Runnable = object : Runnable {
    override fun run() {
      if (!resumed) return
      if (Models.states.containsValue(Resource.LOADING)) {
        Models.refresh()
        // The DownloadManager query runs on Catalog.worker, off the main thread; queryDownload
        // posts its result back itself.
        Catalog.worker.execute { queryDownload(this@SettingsActivity) }
      }
      // The loop reschedules itself even when nothing is loading, so it runs until onPause removes
      // it.
      layout.postDelayed(this, 3_000)
    }
  }

  /**
   * One stored instance, so the same reference reaches both Models.listen and Models.remove.
   */
  private val changed: () -> Unit = { refreshLabels() }
  private val switches = mutableMapOf<String, Switch>()

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    setTitle(R.string.app_name)
    // 20 dp in pixels, for example density 2.0 gives 40 px.
    val pad = (20 * resources.displayMetrics.density).toInt()
    layout = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(pad, pad, pad, pad)
    }
    val viewport = ScrollView(this)
    viewport.addView(layout)
    setContentView(viewport)
    // Pads the top and bottom by the system bar insets and returns the insets unconsumed.
    viewport.setOnApplyWindowInsetsListener { v, insets ->
      v.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom)
      insets
    }

    // Left empty here and filled by refreshLabels; onWindowFocusChanged checks that this field is
    // initialized.
    status = label("")
    button("启用系统输入法") { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) }
    button("选择当前输入法") { manager().showInputMethodPicker() }

    resource = label("")
    val cellular = CheckBox(this).apply { text = "允许本次使用移动数据" }
    layout.addView(cellular)
    // Models.prepare receives the inverse of the checkbox, so ticking it passes false.
    button("准备离线语言资源 / 重试") { Models.prepare(!cellular.isChecked) }
    toggle("使用五笔 86（关闭时使用拼音）", "wubi", false)
    toggle("自动整句翻译", "translate", true)
    toggle("记住选词", "learn", true)
    toggle("私密输入", "private", false)
    layout.addView(EditText(this).apply { hint = "在这里试打"; isSingleLine = true })
    label("0.1.0 · 输入与译文在本机处理。中文、日语模型准备完成后可断网使用。Google SDK 可能发送性能或使用指标。")
    label("本应用的机器翻译由 Google Translate 提供。Google 对译文的准确性、可靠性、适销性、特定用途适用性及不侵权不作任何明示或默示保证。")
    val google = label("https://translate.google.com")
    Linkify.addLinks(google, Linkify.WEB_URLS)
    button("第三方许可与署名") {
      // If the list is null, an empty array is used and the dialog shows no entries.
      val notices = assets.list("notices") ?: emptyArray()
      AlertDialog.Builder(this)
        .setItems(notices) { _, i ->
          val body = assets.open("notices/${notices[i]}").bufferedReader().use { it.readText() }
          val text = TextView(this).apply { text = body }
          AlertDialog.Builder(this)
            .setTitle(notices[i])
            .setView(ScrollView(this).apply { addView(text) })
            .setPositiveButton("关闭", null)
            .show()
        }
        .show()
    }
  }

  override fun onResume() {
    super.onResume()
    settings(this).registerOnSharedPreferenceChangeListener(preferenceChange)
    // Listener calls are lost while paused, so each switch is reread; a missing key keeps the
    // switch's current state.
    switches.forEach { (key, view) -> view.isChecked = settings(this).getBoolean(key, view.isChecked) }
    resumed = true
    layout.post(poll)
    Models.listen(changed)
    Models.refresh()
    Catalog.worker.execute {
      // Any exception counts as not ready, and the result is applied on the UI thread.
      val ready = runCatching { Catalog.ensure(applicationContext) }.getOrDefault(false)
      runOnUiThread { base = if (ready) "已就绪" else "准备失败"; refreshLabels() }
    }
    refreshLabels()
  }

  override fun onPause() {
    resumed = false
    layout.removeCallbacks(poll)
    settings(this).unregisterOnSharedPreferenceChangeListener(preferenceChange)
    Models.remove(changed)
    super.onPause()
  }

  override fun onWindowFocusChanged(focus: Boolean) {
    super.onWindowFocusChanged(focus)
    if (focus && ::status.isInitialized) refreshLabels()
  }

  private fun manager() = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager

  private fun refreshLabels() {
    val enabled = manager().enabledInputMethodList.any { it.packageName == packageName }
    // The stored value has the form "package/class", for example "com.example/.Ime" gives
    // "com.example"; a null value falls through to the enabled check.
    val selected = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
    status.text =
      "基础词库：$base　输入法：${if (selected?.substringBefore('/') == packageName) "使用中" else if (enabled) "已启用" else "未启用"}"
    // zip pairs each language with a label and drops any entries beyond two; getValue throws if a
    // language has no state, and the error text is shown only for ERROR.
    resource.text = Models.languages.zip(listOf("中文", "日语")).joinToString("　") { (id, label) ->
      val detail = Models.errors[id].takeIf { Models.states[id] == Resource.ERROR }
      "$label：${Models.states.getValue(id).label}${detail?.let { "（$it）" }.orEmpty()}"
    } + if (Models.states.containsValue(Resource.LOADING) && downloadState.isNotEmpty()) "\n$downloadState" else ""
  }

  /**
   * Each view is appended on creation, so the call order in onCreate sets the screen order.
   */
  private fun label(value: String) = TextView(this).also {
    it.text = value; layout.addView(it)
  }

  private fun button(value: String, click: () -> Unit) {
    layout.addView(Button(this).apply { text = value; setOnClickListener { click() } })
  }

  private fun toggle(label: String, key: String, initial: Boolean) {
    val view = Switch(this).apply {
      text = label
      isChecked = settings(this@SettingsActivity).getBoolean(key, initial)
      // setChecked fires this listener only on a real change, so the echo from preferenceChange
      // cannot loop.
      setOnCheckedChangeListener { _, checked ->
        settings(this@SettingsActivity).edit().putBoolean(key, checked).apply()
      }
    }
    switches[key] = view
    layout.addView(view)
  }

  /**
   * Mirrors preference changes made elsewhere onto the matching switch and ignores keys that have
   * none.
   */
  private val preferenceChange = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
    switches[key]?.let { it.isChecked = preferences.getBoolean(key, it.isChecked) }
  }

  private fun queryDownload(activity: SettingsActivity) {
    val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    val value = runCatching {
      manager.query(DownloadManager.Query())?.use { cursor ->
        if (!cursor.moveToFirst()) return@use ""
        // Only the first row of an unfiltered query is read; any exception, including a missing
        // column, yields an empty string.
        val received = cursor.long(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
        val total = cursor.long(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
        val status = cursor.long(DownloadManager.COLUMN_STATUS).toInt()
        val reason = cursor.long(DownloadManager.COLUMN_REASON)
        when (status) {
          DownloadManager.STATUS_PENDING -> "等待系统开始下载"
          // Sizes use integer division, for example 1536000 bytes shows as 1500 KiB; a total of
          // zero or less omits the total.
          DownloadManager.STATUS_RUNNING ->
            if (total > 0) "下载中，已接收 ${received / 1024} / ${total / 1024} KiB"
            else "下载中，已接收 ${received / 1024} KiB"
          DownloadManager.STATUS_PAUSED -> "系统暂停下载（原因 $reason）"
          DownloadManager.STATUS_FAILED -> "系统下载失败（原因 $reason）"
          else -> ""
        }
      }.orEmpty()
    }.getOrDefault("")
    activity.runOnUiThread {
      activity.downloadState = value
      // Redraws only while resumed; a stopped screen still keeps the value for its next refresh.
      if (activity.resumed) activity.refreshLabels()
    }
  }

  private fun Cursor.long(column: String) = getLong(getColumnIndexOrThrow(column))
}
