/*
 * Builds one StringCipher per instance in an initializer, passing configuration segment two before
 * segment one plus a new 16-byte array, and forwards encrypt and decrypt to it.
 */
package com.elvolor.tiktim.crypto;

import com.elvolor.tiktim.prefs.ConfigStrings;

public class Crypter {
    private StringCipher cipher;

    {
        String segmentTwo = ConfigStrings.getSegmentTwo();
        String segmentOne =ConfigStrings.getSegmentOne();

        cipher = StringCipher.create(segmentTwo, segmentOne, new byte[16]);
    }

    public Crypter() {
    }

    public String decrypt(String enc) {
        return cipher.decrypt(enc);
    }

    public String encrypt(String plaintext) {
        return cipher.encrypt(plaintext);
    }

}
