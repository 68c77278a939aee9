/*
 * Declares a single-method callback that receives one int value.
 */
package de.brirovio.unrar;

public interface CallBack {

    void callBack(int callBack);
}
