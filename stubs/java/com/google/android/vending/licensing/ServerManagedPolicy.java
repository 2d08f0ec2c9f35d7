// Stand-in for the Play licensing library's ServerManagedPolicy: the stand-in LicenseChecker refuses without asking it.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) { }
}
