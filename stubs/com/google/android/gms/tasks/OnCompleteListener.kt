// Stand-in for Play services Tasks' listener, which no registry here serves.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
