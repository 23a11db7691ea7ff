// Stand-in for Google Play services' Task, as the Firebase stand-in beside it hands out: a task
// that has already completed with its result.
package com.google.android.gms.tasks

class Task<T>(val result: T) {
  val isSuccessful = true
  val exception: Exception? = null

  fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
    listener.onComplete(this)
    return this
  }
}

fun interface OnCompleteListener<T> {
  fun onComplete(task: Task<T>)
}
