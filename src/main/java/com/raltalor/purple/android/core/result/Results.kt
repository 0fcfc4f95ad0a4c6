/*
 * Filters a map of kotlin-result values down to its successes, keeping the input's key iteration
 * order.
 */
package com.raltalor.purple.android.core.result

import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result

/** The Ok values of [results]; keys whose result is an error are dropped. */
fun <K, V, E> filterErrorValues(results: Map<K, Result<V, E>>): Map<K, V> = buildMap {
    results.forEach { (key, result) -> if (result is Ok) put(key, result.value) }
}
