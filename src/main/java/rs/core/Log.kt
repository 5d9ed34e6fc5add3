/*
 * Thin wrappers over android.util.Log: info and error go under the rs tag, and debug goes under it
 * or a given tag.
 */
package rs.core

import android.util.Log

private const val TAG = "rs"

fun log(message: String) {
    Log.i(TAG, message)
}

fun p(message: String) {
    Log.d(TAG, message)
}

fun p(tag: String, message: String) {
    Log.d(tag, message)
}

fun d(tag: String, message: String) {
    Log.d(tag, message)
}

fun severe(message: String) {
    Log.e(TAG, message)
}
