/*
 * Builds the on-screen keyboard of the input method: a candidate strip on top and a key grid
 * below, both drawn as plain views, with colours chosen from the night-mode flag each time they
 * are drawn. `reset` takes a new `Field`, clears the local shift, expand and scroll state, and
 * rebuilds both parts. Key taps go to `ime.key`, `ime.swap` or `ime.picker`, and candidate taps go
 * to `ime.pick`. The strip reads `ime.page` and `ime.result`, and it reports which translations
 * are on screen through `ime.visible`. `drawKeys` must run before `render`, because it assigns the
 * lateinit action-key and space-badge views that `render` touches.
 */
package org.dravadex.android

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Space
import android.widget.TextView
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

class KeyboardView(private val ime: KeyboardService) : LinearLayout(ime) {
    private val candidates = LinearLayout(context)
    private val keys = LinearLayout(context)
    private lateinit var actionKey: ImageView
    private lateinit var spaceBadge: ImageView
    private lateinit var spaceLabel: TextView
    private var symbols = false
    private var shifted = false
    private var expanded = false
    private var offset = 0
    /**
     * Only its `symbols`, `direct` and `ascii` properties are read here. It is replaced on each
     * `reset`.
     */
    private var current = Field(false, false, false, false)
    /**
     * Starting at -1 means the first page whose revision is not -1 counts as new, which zeroes
     * `offset`.
     */
    private var previous = -1L
    /**
     * This is a getter, so colours follow a change of night mode at the next redraw rather than
     * being fixed when the view is built.
     */
    private val dark get() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    private val ink get() = if (dark) Color.WHITE else Color.rgb(24, 29, 35)
    private val accent get() = if (dark) Color.rgb(150, 212, 255) else Color.rgb(18, 90, 140)
    private val landscape get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    init {
        orientation = VERTICAL
        // Sets the bottom clearance up front. On API 30 and later, `onApplyWindowInsets` replaces
        // this padding once insets arrive.
        setPadding(0, 0, 0, navigationClearance)
        keys.orientation = VERTICAL
        addView(candidates)
        addView(keys)
        reset(current)
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, dp(5) is 13.75, which
     * rounds to 14.
     */
    private fun dp(n: Int) = (resources.displayMetrics.density * n).roundToInt()

	    /**
	     * On API 33 and later it keeps 44 dp (landscape) or 68 dp (portrait) above the bottom
	     * edge. On older APIs it is 0, so the insets alone decide the padding.
	     */
	    private val navigationClearance get() =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) dp(if (landscape) 44 else 68) else 0

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Prefers the root window insets when they exist. Ignoring visibility keeps the bar's
            // size even while the navigation bar is hidden, so the layout does not jump.
            val view = rootWindowInsets ?: insets
            val bar = view.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars())
            val rawBottom = bar.bottom
            // Takes the larger of the fixed clearance and the bar height, adding 12 dp to the bar
            // only when a clearance exists. For example, portrait at density 2 gives a clearance
            // of 136 px; a 48 px bar becomes 72, so the padding is 136.
            val bottom = max(
                navigationClearance,
                if (navigationClearance > 0 && rawBottom > 0) rawBottom + dp(12) else rawBottom,
            )
            setPadding(bar.left, 0, bar.right, bottom)
        }
        return super.onApplyWindowInsets(insets)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Asks for insets again once attached, so the padding is computed against the real window.
        requestApplyInsets()
    }

	    /**
	     * `drawKeys` runs before `render` because `render` calls `updateActionKey` and
	     * `showSpaceBadge`, which use `actionKey` and `spaceBadge`. Both are first assigned inside
	     * `drawKeys`, so the reverse order would throw on an uninitialised lateinit.
	     */
	    fun reset(field: Field) {
        current = field
        symbols = field.symbols
        shifted = false
        expanded = false
        offset = 0
        setBackgroundColor(if (dark) Color.rgb(25, 26, 32) else Color.rgb(233, 235, 241))
        drawKeys()
        render()
    }

    /**
     * Builds a single-line centred label. With a click action it also becomes focusable and gets
     * the theme's selectable background, unless that attribute resolves to resource 0.
     */
    private fun text(value: String, size: Float, color: Int = ink, click: (() -> Unit)? = null) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(color)
        gravity = Gravity.CENTER
        setSingleLine()
        setPadding(dp(5), 0, dp(5), 0)
        if (click != null) {
            isFocusable = true
            setOnClickListener { click() }
            val ripple = TypedValue()
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
            if (ripple.resourceId != 0) setBackgroundResource(ripple.resourceId)
        }
    }

    /**
     * Rebuilds the whole candidate strip from `ime.page` on each call. In direct mode it only
     * refreshes the action key and badge, then hides the strip and returns early.
     */
    fun render() {
        val page = ime.page
        updateActionKey()
	        candidates.removeAllViews()
	        candidates.visibility = if (current.direct) GONE else VISIBLE
        showSpaceBadge(!current.direct && ime.result.text.isNotEmpty())
        if (current.direct) return

	        candidates.setPadding(dp(4), dp(3), dp(4), dp(3))
        // A new page revision starts at the left edge. Re-rendering the same page, as the expand
        // toggle does, keeps the saved scroll position.
        if (page.revision != previous) {
            offset = 0
            previous = page.revision
        }
        // 候选滚动区：已滚到尽头时继续横滑即翻页。
        val area = object : HorizontalScrollView(context) {
            var downX = 0f
            var atStart = false
            var atEnd = false

            // The edge state is captured on the down event. A swipe therefore turns the page only
            // if the list was already at that edge when the finger went down, not if scrolling
            // reached the edge mid-gesture. For example, at density 2 the finger must travel more
            // than 84 px.
            override fun dispatchTouchEvent(e: MotionEvent): Boolean {
                if (e.actionMasked == MotionEvent.ACTION_DOWN) {
                    downX = e.x
                    atStart = !canScrollHorizontally(-1)
                    atEnd = !canScrollHorizontally(1)
                }
                val consumed = super.dispatchTouchEvent(e)
                if (e.actionMasked == MotionEvent.ACTION_UP && abs(e.x - downX) > dp(42)) {
                    if (atEnd && e.x < downX) ime.turn(false)
                    if (atStart && e.x > downX) ime.turn(true)
                }
                return consumed
            }
        }
        area.isHorizontalScrollBarEnabled = false
	        val rows = LinearLayout(context)
	        rows.orientation = VERTICAL
        area.addView(rows)
        // 未展开时候选排成一行，展开后分两行显示。
        val lineCount = if (expanded) 2 else 1
        val lineHeight = dp(if (landscape) 34 else 42)
	        val lines = List(lineCount) {
	            LinearLayout(context).also { it.gravity = Gravity.CENTER_VERTICAL; rows.addView(it, ViewGroup.LayoutParams.WRAP_CONTENT, lineHeight) }
	        }
        // Pairs each hint or choice-backed translation view with its row index, for the visibility
        // mask.
        val visible = mutableListOf<Pair<Int, View>>()
	        for ((index, item) in page.rows.withIndex()) {
	            // When expanded, the first half (rounded up) goes on line one. With 5 rows,
	            // (5+1)/2 is 3, so rows 0 to 2 go on line one and rows 3 and 4 on line two.
	            val row = lines[if (expanded && index >= (page.rows.size + 1) / 2) 1 else 0]
	            row.addView(text(item.word, 19f) { ime.pick(page, index, -1) }.apply { minWidth = dp(40) }, ViewGroup.LayoutParams.WRAP_CONTENT, lineHeight)
            // Only the first row can carry the pending translation, and only when it has no choice.
            val pending = if (index == 0 && item.choices.isEmpty()) ime.result.text else ""
            val translation = item.choices.firstOrNull()
            // A row with neither a choice nor a pending translation shows only its hint, which is
            // not clickable, and skips a blank hint entirely.
            if (translation == null && pending.isEmpty()) {
                if (item.hint.isNotBlank()) {
                    val hint = text(item.hint, 15f, accent)
                    row.addView(hint, ViewGroup.LayoutParams.WRAP_CONTENT, lineHeight)
                    visible += index to hint
                }
            } else {
                val translated = text(translation?.text ?: pending, 16f, accent) {
                    ime.pick(page, index, 0, pending)
                }.apply { minWidth = dp(40) }
                row.addView(translated, ViewGroup.LayoutParams.WRAP_CONTENT, lineHeight)
                // A pending translation is left out of `visible`, so only choice translations and
                // hints count toward the reported mask.
                if (pending.isNotEmpty()) {
                    translated.contentDescription = "机器翻译：$pending"
                } else {
                    visible += index to translated
                }
            }
            // The expander appears when there is more than one choice, or one choice plus a hint,
            // since the menu then shows something the row does not.
            if (item.choices.size > 1 || (translation != null && item.hint.isNotEmpty())) {
                val more = text("›", 20f)
                more.contentDescription = "展开${item.word}的义项"
                more.setOnClickListener {
                    PopupMenu(context, more).apply {
                        // The hint becomes a disabled header. Each choice item joins its non-empty
                        // hint and text with an ideographic space, and passes its own index to
                        // `pick`.
                        if (item.hint.isNotEmpty()) menu.add(item.hint).isEnabled = false
                        for ((choice, value) in item.choices.withIndex()) {
                            menu.add(listOf(value.hint, value.text).filter(String::isNotEmpty).joinToString("　"))
                                .setOnMenuItemClickListener { ime.pick(page, index, choice); true }
                        }
                    }.show()
                }
                row.addView(more, dp(36), lineHeight)
            }
        }
	        // Any status text is appended after the candidates on the first line.
	        if (ime.result.status.isNotEmpty()) lines.first().addView(text(ime.result.status, 14f, accent))
	        candidates.addView(area, LayoutParams(0, lineHeight * lineCount, 1f))

        // Toggling only flips `expanded` and re-renders. The page revision is unchanged, so the
        // scroll offset survives.
        val toggle = iconKey(R.drawable.ic_candidate_chevron, if (expanded) "收起候选" else "展开候选") {
            expanded = !expanded
            render()
        }
        toggle.rotation = if (expanded) 180f else 0f
        toggle.imageTintList = ColorStateList.valueOf(
            if (dark) Color.rgb(197, 201, 213) else Color.rgb(82, 89, 104)
        )
        val selectable = TypedValue()
        if (toggle.context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, selectable, true)) {
            toggle.setBackgroundResource(selectable.resourceId)
        }
        candidates.addView(toggle, dp(48), lineHeight * lineCount)
        // Posted so the saved scroll and the visibility check run after the new views are laid
        // out.
        area.post {
            area.scrollTo(offset, 0)
            reportVisible(area, page, visible)
        }
        area.setOnScrollChangeListener { _, x, _, _, _ ->
            offset = x
            reportVisible(area, page, visible)
        }
    }

	    /**
	     * The guard drops reports from a strip that a later `render` has detached, or from a page
	     * that `ime` has since replaced. Bit i is set for row i when its view has a visible width;
	     * for example, rows 0 and 2 visible give mask 5.
	     */
	    private fun reportVisible(area: HorizontalScrollView, page: Page, visible: List<Pair<Int, View>>) {
        if (!area.isShown || area.parent !== candidates || ime.page !== page) return
        val bounds = Rect()
        var mask = 0
        for ((index, view) in visible) {
            if (view.getGlobalVisibleRect(bounds) && bounds.width() > 0) mask = mask or (1 shl index)
        }
	        ime.visible(page, mask)
	    }

	    /**
	     * Wraps the space label in a frame with a 116 by 12 dp badge at the bottom centre. It is
	     * rerun by each `drawKeys`, so the lateinit fields always point at the newest space key.
	     */
	    private fun spaceKey(label: TextView): View {
        spaceLabel = label
        spaceBadge = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(dp(3), dp(1), dp(3), dp(1))
            contentDescription = "由 Google Translate 提供"
            visibility = GONE
        }
        return FrameLayout(context).apply {
            addView(label, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(spaceBadge, FrameLayout.LayoutParams(dp(116), dp(12), Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply {
                bottomMargin = dp(2)
            })
            showSpaceBadge(!current.direct && ime.result.text.isNotEmpty())
        }
	    }

    private fun showSpaceBadge(hasTranslation: Boolean) {
        // The attribution badge is only shown in non-debug builds.
        val shouldShow = hasTranslation && !BuildConfig.DEBUG
        // Returns early when the badge already has the target visibility. The image is loaded only
        // the first time it is shown, and the label is lifted by 13 dp so it sits above the badge.
        if (spaceBadge.visibility == if (shouldShow) VISIBLE else GONE) return
	        if (shouldShow && spaceBadge.drawable == null) {
            spaceBadge.setImageResource(R.drawable.google_translate_attribution)
        }
	        spaceBadge.visibility = if (shouldShow) VISIBLE else GONE
        spaceLabel.setPadding(0, 0, 0, if (shouldShow) dp(13) else 0)
    }

	    /**
	     * The editor's action is used only while `page.raw` is empty and the editor does not set
	     * `IME_FLAG_NO_ENTER_ACTION`; otherwise the plain return icon shows. The view's tag caches
	     * the last action to skip redundant updates. A fresh key has a null tag, so its first call
	     * always sets the icon.
	     */
	    private fun updateActionKey() {
        val info = ime.currentInputEditorInfo
        var action = if (ime.page.raw.isEmpty() && info != null &&
            info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION == 0
        ) info.imeOptions and EditorInfo.IME_MASK_ACTION else EditorInfo.IME_ACTION_NONE
        if (actionKey.tag == action) return
        actionKey.tag = action
        val (icon, name) = when (action) {
            EditorInfo.IME_ACTION_GO -> R.drawable.ic_key_go to "前往"
            EditorInfo.IME_ACTION_NEXT -> R.drawable.ic_key_next to "下一项"
            EditorInfo.IME_ACTION_SEARCH -> R.drawable.ic_key_search to "搜索"
            EditorInfo.IME_ACTION_SEND -> R.drawable.ic_key_send to "发送"
            EditorInfo.IME_ACTION_PREVIOUS -> R.drawable.ic_key_previous to "上一项"
            EditorInfo.IME_ACTION_DONE -> R.drawable.ic_key_done to "完成"
            else -> R.drawable.ic_key_return to "回车"
        }
        actionKey.setImageResource(icon)
        actionKey.contentDescription = name
    }

    private fun iconKey(icon: Int, name: String, onTap: () -> Unit) = ImageView(context).apply {
        setImageResource(icon)
        imageTintList = ColorStateList.valueOf(ink)
        scaleType = ImageView.ScaleType.CENTER
        contentDescription = name
        isFocusable = true
        setOnClickListener { onTap() }
    }

	    /**
	     * Rebuilds every key from `symbols`, `shifted`, `current` and the `wubi` setting,
	     * replacing any earlier grid.
	     */
	    private fun drawKeys() {
        keys.removeAllViews()
        val storage = ime.settings()
        val wubi = storage.getBoolean("wubi", false)
        val scheme = if (wubi) "五笔" else "拼音"
        val base = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
        // In symbol mode, shift swaps the second and third rows for an alternate punctuation set.
        // Letters are uppercased only when shifted outside symbol mode.
        val marks = if (shifted) listOf("1234567890", "[]{}#%^*+", "=_<>|~\\") else listOf("1234567890", "@#$&-()/:", "!?.,;\"'")
        val layout = (if (symbols) marks else base).map { line ->
            line.map { if (symbols || !shifted) it.toString() else it.uppercase(Locale.ROOT) }.toMutableList()
	        }.toMutableList()
        layout[2].add(0, "⇧")
        layout[2].add("退格")
        val system = mutableListOf(if (symbols) "ABC" else "123", ",", "方案", "空格", ".", "回车")
        // Below API 33 a switch-input-method key is inserted after the comma.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) system.add(2, "切换")
        layout += system

        val key = if (dark) Color.rgb(39, 41, 49) else Color.WHITE
        val special = if (dark) Color.rgb(50, 53, 68) else Color.rgb(215, 220, 233)
        val action = if (dark) Color.rgb(59, 65, 85) else Color.rgb(196, 210, 242)
        val extra = if (dark) Color.rgb(188, 191, 202) else Color.rgb(86, 92, 106)
        // Adds a spacer of weight 0.5, which is half a letter key.
        fun half(row: LinearLayout) = row.addView(Space(context), LayoutParams(0, 1, 0.5f))

	        for ((rindex, labels) in layout.withIndex()) {
            val row = LinearLayout(context)
            keys.addView(row)
            // The second row is inset by half a key on both sides.
            if (rindex == 1) half(row)
	            for (label in labels) {
                val systemRow = rindex == 3
                val enter = label == "回车"
                val control = label == "123" || label == "ABC"
                val meta = label == "⇧" || label == "退格"
            	                val tile: View = when (label) {
                    "123", "ABC" -> text(if (symbols) "ABC" else "?123", 15f) {
                        symbols = !symbols
                        shifted = false
                        drawKeys()
                    }.apply { contentDescription = label }
                    "⇧" -> iconKey(R.drawable.ic_key_shift, "切换大小写或符号") {
                        shifted = !shifted
                        drawKeys()
                    }.apply { if (shifted) imageTintList = ColorStateList.valueOf(accent) }
                    "退格" -> iconKey(R.drawable.ic_key_delete, "退格") { ime.key(label) }
                    // 回车键的图标随当前输入框动作变化。
                    "回车" -> iconKey(R.drawable.ic_key_return, "回车") { ime.key(label) }.also {
                        actionKey = it
                        updateActionKey()
                    }
                    "方案" -> iconKey(
                        R.drawable.ic_key_swap,
                        "切换到${if (scheme == "拼音") "五笔" else "拼音"}",
                    ) { ime.swap() }
                    "切换" -> iconKey(R.drawable.ic_key_globe, "切换输入法") { ime.picker() }
                    "空格" -> text(
                        if (current.direct) "" else scheme,
                        12f,
                        extra,
                    ) { ime.key(" ") }.apply {
                        contentDescription = "空格"
                        setOnLongClickListener { ime.picker(); true }
                    }
                    else -> {
                        // In the bottom row, unless the field is ASCII, the comma and period are
                        // shown as full-width Chinese marks. `ime.key` still receives the plain
                        // label.
                        val char = when {
                            !systemRow || current.ascii -> label
                            label == "," -> "，"
                            else -> "。"
                        }
	                        text(char, if (systemRow) 18f else 21f) {
                            ime.key(label)
                            // Shift is one-shot for letters: after one letter is typed, it clears
                            // and the grid redraws in lower case.
                            if (shifted && !symbols) {
                                shifted = false
                                drawKeys()
                            }
                        }
                    }
                }.apply { setPadding(0, 0, 0, 0) }
                val background = if (enter) action else if (meta || control) special else key
                tile.background = RippleDrawable(
                    ColorStateList.valueOf(if (dark) 0x33FFFFFF else 0x22000000),
                    GradientDrawable().apply {
                        setColor(background)
                        // Enter and the 123/ABC key get a pill radius; the other keys get small
                        // rounded corners.
                        cornerRadius = dp(if (enter || control) 28 else 7).toFloat()
                    },
                    null,
                )
                val cell = if (label == "空格") spaceKey(tile as TextView) else tile
	                // The weights make each of the first three rows total 10 units. Row 2 is 7
	                // letters plus two 1.5-weight keys; the bottom row is 1.5+1+1+4+1+1.5, or 11
	                // with the switch key below API 33.
	                val weight = if (label == "空格") 4f else if (meta || enter || control) 1.5f else 1f
	                val param = LayoutParams(0, dp(if (landscape) 32 else 48), weight)
                val vertical = dp(if (landscape) 2 else 5)
                param.setMargins(dp(2), vertical, dp(2), vertical)
                row.addView(cell, param)
            }
        	            // Closes the half-key inset on the second row's right side.
        	            if (rindex == 1) half(row)
        }
	    }
}
