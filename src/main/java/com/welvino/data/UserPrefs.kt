/*
 * Keeps the theme, input mode, sound, note-label and microphone flags as Compose state backed by a
 * private SharedPreferences file. Each value is read from storage once, during construction. After
 * that, every setter updates the in-memory state first, so the UI recomposes at once, and then
 * writes the key with apply(), which persists it in the background. At startup, a stored input
 * mode is used only if the microphone flags show the user has already made a choice.
 */
package com.welvino.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welvino.domain.InputMode
import com.welvino.domain.ThemePref
import com.welvino.domain.defaultInputMode

/**
 * 用户偏好 —— 主题、输入方式等。
 *
 * 用一等 Compose 状态（[mutableStateOf]）承载，改值会**直接驱动界面**（切主题即生效），
 * 不必再在回调里手动 bump 重组计数；底层同步写 SharedPreferences 持久化。非 Compose 线程可
 * 经 [soundEnabled] 读取。
 *
 * 用户尚未做出过选择时，输入方式取 [defaultInputMode]。一旦用户做过选择（麦克风权限已请求过，
 * 或已推迟过），就沿用其记忆值。
 */
class UserPrefs(context: Context) {

    /**
     * This must stay above the state properties, because their initializers run in declaration
     * order and readTheme and readInput use sp, which would not be assigned yet.
     */
    private val sp = context.getSharedPreferences("welvino", Context.MODE_PRIVATE)

    var theme by mutableStateOf(readTheme())
        private set

    var input by mutableStateOf(readInput())
        private set

    var sound by mutableStateOf(sp.getBoolean(KEY_SOUND, true))
        private set

    /** 键盘上是否显示音名标签，默认显示。 */
    var noteLabels by mutableStateOf(sp.getBoolean(KEY_NOTE_LABELS, true))
        private set

    /** 用户是否已对麦克风权限发起过请求（是否已“做过选择”）。 */
    var micAsked by mutableStateOf(sp.getBoolean(KEY_MIC_ASKED, false))
        private set

    /**
     * 麦克风权限请求计数：每次 [markMicAsked] 递增，仅存于内存（不写入 SP），
     * 供界面以它为重启键重新判断。
     */
    var micEpoch by mutableStateOf(0)
        private set

    /** 主音效开关的线程安全镜像——供非 Compose 线程读取。*/
    @Volatile
    var soundEnabled: Boolean = sp.getBoolean(KEY_SOUND, true)
        private set

    fun chooseTheme(value: ThemePref) { theme = value; sp.edit().putString(KEY_THEME, value.name).apply() }
    fun chooseInput(value: InputMode) { input = value; sp.edit().putString(KEY_INPUT, value.name).apply() }
    /**
     * This is the only place soundEnabled changes, so a setter that updated just sound would leave
     * non-Compose readers with a stale value.
     */
    fun chooseSound(value: Boolean) { sound = value; soundEnabled = value; sp.edit().putBoolean(KEY_SOUND, value).apply() }
    fun chooseNoteLabels(value: Boolean) { noteLabels = value; sp.edit().putBoolean(KEY_NOTE_LABELS, value).apply() }

    /** 标记“麦克风权限的系统请求已发起过”，同时递增 [micEpoch]。*/
    fun markMicAsked() { micAsked = true; micEpoch += 1; sp.edit().putBoolean(KEY_MIC_ASKED, true).apply() }

    /** 推迟麦克风权限：只持久化 mic_declined 标志。*/
    fun declineMicForNow() { sp.edit().putBoolean(KEY_MIC_DECLINED, true).apply() }

    /** 读取旧的 mic_declined 标志。 */
    fun legacyDeclined(): Boolean = sp.getBoolean(KEY_MIC_DECLINED, false)

    /** 读取已保存的 input 键原始值，不存在则为 null。 */
    fun legacyInputName(): String? = sp.getString(KEY_INPUT, null)

    /** 读取已保存的音名标签设置；键不存在即 null。 */
    fun legacyNoteLabels(): Boolean? =
        if (sp.contains(KEY_NOTE_LABELS)) sp.getBoolean(KEY_NOTE_LABELS, true) else null

    /**
     * A missing key falls back to the name SYSTEM. A stored name that matches no constant makes
     * valueOf throw, and runCatching turns that into SYSTEM.
     */
    private fun readTheme(): ThemePref =
        runCatching { ThemePref.valueOf(sp.getString(KEY_THEME, null) ?: "SYSTEM") }
            .getOrDefault(ThemePref.SYSTEM)

    private fun readInput(): InputMode {
        val saved = runCatching {
            InputMode.valueOf(sp.getString(KEY_INPUT, null) ?: defaultInputMode().name)
        }.getOrDefault(defaultInputMode())
        // For example, a valid stored mode with neither mic_asked nor mic_declined set still
        // yields defaultInputMode(). declineMicForNow leaves input unchanged, so its flag only
        // takes effect at the next construction.
        val decided = sp.getBoolean(KEY_MIC_ASKED, false) || sp.getBoolean(KEY_MIC_DECLINED, false)
        return if (decided) saved else defaultInputMode()
    }

    /**
     * These strings are the stored key names, so renaming one resets existing saved values to
     * their defaults.
     */
    private companion object {
        const val KEY_THEME = "theme"
        const val KEY_INPUT = "input"
        const val KEY_SOUND = "sound"
        const val KEY_NOTE_LABELS = "note_labels"
        const val KEY_MIC_ASKED = "mic_asked"
        const val KEY_MIC_DECLINED = "mic_declined"
    }
}
