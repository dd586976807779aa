/*
 * Stand-in for Google Play services' OnSuccessListener (Google's push services cannot be had in
 * this build).
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
