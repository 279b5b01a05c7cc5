/*
 * Decrypts configuration segments three and four, joined in that order, with a cipher built from
 * segments two and one as in Crypter.
 */
package com.elvolor.tiktim.crypto;

import com.elvolor.tiktim.prefs.ConfigStrings;

public class EndpointDecryptor {
    private final StringCipher cipher;

    {
        cipher = StringCipher.create(ConfigStrings.getSegmentTwo(), ConfigStrings.getSegmentOne(), new byte[16]);
    }
    public String decryptEndpoint(){
        return cipher.decrypt(ConfigStrings.getSegmentThree() + ConfigStrings.getSegmentFour());
    }
}
