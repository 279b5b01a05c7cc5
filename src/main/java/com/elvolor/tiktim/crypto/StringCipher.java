package com.elvolor.tiktim.crypto;

/**
 * Stand-in for the cipher that hides the app's strings. It holds no working decoder: encrypt and
 * decrypt return what they are given, so a hidden string stays as it is stored.
 */
public class StringCipher {

    public static StringCipher create(String secret, String salt, byte[] nonce) {
        return new StringCipher();
    }

    public String encrypt(String plaintext) {
        return plaintext;
    }

    public String decrypt(String enc) {
        return enc;
    }
}
