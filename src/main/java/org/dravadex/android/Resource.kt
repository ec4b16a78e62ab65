/*
 * Lists the states of a language model, each with its label.
 */
package org.dravadex.android

enum class Resource(val label: String) {
    CHECKING("检查中"),
    MISSING("未准备"),
    LOADING("准备中"),
    READY("已就绪"),
    ERROR("检查或准备失败"),
}
