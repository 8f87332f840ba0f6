/*
 * Lets a plain callback serve as a LiveData Observer, with equality and hashing based on the
 * wrapped function.
 */
package de.tordevo.android.app.spon.activities

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Adapts a function to a LiveData [Observer].
 */
internal class LiveDataFunctionObserver<T>(private val function: (T?) -> Unit): Observer<T>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function
    override fun onChanged(value: T) {
        // Passes the value on unchanged, null included.
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            // Any adapter whose delegate is an equal function matches.
            return functionDelegate == (other as FunctionAdapter).functionDelegate
        }
        return false
    }

    /**
     * Hashes the delegate, matching equals.
     */
    override fun hashCode(): Int = functionDelegate.hashCode()
}
