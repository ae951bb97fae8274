/*
 * Models a course as one flat list in which unit header rows and node rows share a key.
 */
package com.welvino.ui.course

/** 一个扁平的课程行: 单元标题行，或节点行。 */
sealed interface CourseRow {
    /**
     * Declared on the interface, so both row kinds must supply one.
     */
    val key: String

    data class Header(override val key: String, val title: String, val subtitle: String) : CourseRow

    data class Node(
        override val key: String,
        val id: String,
        val title: String,
        val number: Int,
        val stars: Int,
        val hand: String,
        val alignEnd: Boolean,
        /** 节点点击导航到的路由。 */
        val route: String,
    ) : CourseRow
}
