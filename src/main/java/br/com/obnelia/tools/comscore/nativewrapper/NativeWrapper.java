/*
 * Static bridge to native encrypt and decrypt calls that take an int-array key; the library loads
 * when the class initializes.
 */
package br.com.obnelia.tools.comscore.nativewrapper;

public final class NativeWrapper {

    static {
        System.loadLibrary("ComscoreUOLNative");
    }

    private NativeWrapper() {
    }

    public static synchronized native byte[] encrypt(String plainText, int[] key);

    public static synchronized native byte[] decrypt(byte[] cipherData, int[] key);

}
