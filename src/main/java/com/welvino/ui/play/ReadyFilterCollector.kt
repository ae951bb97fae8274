/*
 * Collector that forwards only Catalog.Ready values downstream and drops every other value, null
 * included.
 */
package com.welvino.ui.play

import com.welvino.domain.Catalog

import kotlinx.coroutines.flow.FlowCollector

internal class ReadyFilterCollector(private val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is Catalog.Ready) {
            downstream.emit(value)
        }
    }
}
