// Stand-in for Google Play services' OnFailureListener (see Task.java in this folder).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
