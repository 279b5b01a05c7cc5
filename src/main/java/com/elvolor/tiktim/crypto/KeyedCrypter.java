/*
 * Decrypts with a StringCipher built from a secret, salt and nonce supplied by the caller instead
 * of configuration values.
 */
package com.elvolor.tiktim.crypto;

public class KeyedCrypter {
    private StringCipher cipher;

    public KeyedCrypter(String secret, String salt, byte[] nonce){
        cipher = StringCipher.create(secret, salt, nonce);
    }

    public String decrypt(String enc) {
        return cipher.decrypt(enc);
    }

}
