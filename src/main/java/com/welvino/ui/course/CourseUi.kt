/*
 * Course state: loading, failed with a message, or ready rows with an optional up-next id.
 */
package com.welvino.ui.course

internal sealed interface CourseUi {
    data object Loading : CourseUi
    data class Failed(val message: String) : CourseUi
    data class Ready(val rows: List<CourseRow>, val upNextId: String?) : CourseUi
}
