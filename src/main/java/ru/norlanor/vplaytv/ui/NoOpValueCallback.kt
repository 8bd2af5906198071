/*
 * Empty callback for evaluateJavascript calls whose result is ignored.
 */
package ru.norlanor.vplaytv.ui

import android.webkit.ValueCallback

object NoOpValueCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) = Unit
}
