// Stand-in for the UTS host runtime that loads this plug-in; no registry serves it. It holds only
// the members the plug-in calls, written from those callers.
package io.dcloud.uts

import android.content.Context

annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject

object UTSAndroid {
	/** The host app's Context; the host sets it before calling the plug-in. */
	var appContext: Context? = null
}

/** The host's handle on a script function; the host implements invoke. */
abstract class UTSCallback {
	var fnJS: Any? = null
	abstract fun invoke(vararg args: Any?): Any?
}

// Script numbers: arithmetic on the double value; bitwise operators on its 32-bit integer value.
operator fun Number.plus(other: Number): Number = toDouble() + other.toDouble()
operator fun Number.times(other: Number): Number = toDouble() * other.toDouble()
operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()
operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())
fun Number.and(other: Number): Int = toLong().toInt() and other.toLong().toInt()
fun Number.shr(other: Number): Int = toLong().toInt() shr other.toLong().toInt()
