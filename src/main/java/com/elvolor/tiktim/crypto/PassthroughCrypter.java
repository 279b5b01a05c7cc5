/*
 * Both encrypt and decrypt return their input unchanged, and the context argument is ignored.
 */
package com.elvolor.tiktim.crypto;

import android.content.Context;

public class PassthroughCrypter {
    public PassthroughCrypter(Context context) {
    }
    public String decrypt(String enc) {
        return enc;
    }
    public String encrypt(String enc) {
        return enc;
    }
}
