/* Stand-in for the Play services Tasks API's OnCompleteListener: called once a Task has finished. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
