// Stand-in for Google Play services' OnCompleteListener (see Task.java in this folder).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
