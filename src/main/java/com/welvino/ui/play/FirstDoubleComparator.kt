/*
 * Orders pairs by their Double first element, ignoring the second.
 */
package com.welvino.ui.play

private class FirstDoubleComparator : Comparator<Pair<Double, *>> {
    override fun compare(a: Pair<Double, *>, b: Pair<Double, *>): Int = compareValues(a.first, b.first)
}
