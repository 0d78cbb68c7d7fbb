/*
 * Stand-in for the Play services Tasks API's Task. Every stand-in task is already finished when it
 * is handed out (see Tasks); listeners are called on the main thread, posted through a Handler on
 * the main looper, as the real library does.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    /** The result of a successful task. A failed task throws its exception wrapped. */
    public abstract TResult getResult();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
