// Stand-in for play-services-tasks (Task, OnSuccessListener), as the stand-in fused location client returns them:
// the real client binds to the Google Play services app, absent under Robolectric.
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult?)
}

/** A task already done with its result; as the real one, it calls success listeners on the main thread. */
class Task<TResult>(private val result: TResult?) {
    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> {
        Handler(Looper.getMainLooper()).post { listener.onSuccess(result) }
        return this
    }

    fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TResult>) = addOnSuccessListener(listener)
}
