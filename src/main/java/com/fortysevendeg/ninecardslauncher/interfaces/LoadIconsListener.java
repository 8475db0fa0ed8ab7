/*
 * Receives a progress value together with its maximum while icons load.
 */
package com.fortysevendeg.ninecardslauncher.interfaces;

public interface LoadIconsListener {

    void onProgress(int progress, int max);

}
