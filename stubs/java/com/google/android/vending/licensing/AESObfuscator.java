// Stand-in for the Play licensing library's obfuscator (not served): the stand-in policy stores
// nothing, so there is nothing to obfuscate.
package com.google.android.vending.licensing;

public class AESObfuscator {
    /**
     * Arguments are ignored, while the library derives an AES key from them.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
