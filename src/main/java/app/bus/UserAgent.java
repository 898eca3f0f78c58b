/*
 * Builds one HTTP user-agent string at class load from the system http.agent property, or a fixed
 * fallback when it is unset, plus an app suffix.
 */
package app.bus;

import android.os.Build;

public class UserAgent {

    public static final String userAgent;

    static {
        int sdk = Build.VERSION.SDK_INT;
        String agent = System.getProperty("http.agent");

        if (agent == null) {
            agent = "Dalvik/1.4.0 (Linux; U; Android 2.3.5; CATA+ Build/71)";
        }
        userAgent = agent + " CATAPlus/71";
    }
}
