package com.welvino.domain

/** 演奏模式。 */
enum class PlayMode {
    /** 等待：逐步等待当前步的正确音。 */
    WAIT,
    /** 按时：按拍在命中窗内判定，过窗未弹记为漏音。 */
    TIMED,
}
