/*
 * Loads the asagao-jni native library on class initialization and declares one native string
 * getter.
 */
package jp.nortarex.AsagaoLib.jni;

public class JniParamUtil {
	static{
		System.loadLibrary("asagao-jni");
	}
	public native String getPropLibemoji();
}
