package com.welvino.data.db

/** 一天（纪元日）累计练习秒数——供统计图按天聚合。 */
data class DayTotal(
    val epochDay: Long,
    val seconds: Long,
)
