/*
 * Flow that, on each collect, wraps the collector so only Catalog.Ready values from the source
 * reach it.
 */
package com.welvino.ui.play

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReadyFilterFlow(private val source: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(ReadyFilterCollector(collector))
    }
}
