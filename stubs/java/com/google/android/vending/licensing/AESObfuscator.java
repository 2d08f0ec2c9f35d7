// Stand-in for the Play licensing library's AESObfuscator: PreferenceObfuscator stores the values as they are.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) { }
}
