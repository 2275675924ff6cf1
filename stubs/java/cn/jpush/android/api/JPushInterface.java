// Stand-in for the JPush push service's client (cn.jiguang.sdk:jpush), which no registry here
// serves and whose servers can't be reached: only the members the app calls. It keeps the alias
// it was given and a registration id made at init, where a test can read them.
package cn.jpush.android.api;

import android.content.Context;

import java.util.UUID;

public class JPushInterface {
    public static boolean debugMode;
    public static String registrationId = "";
    public static String alias;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        if (registrationId.isEmpty()) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public static void setAlias(Context context, int sequence, String newAlias) {
        alias = newAlias;
    }

    public static String getRegistrationID(Context context) {
        return registrationId;
    }
}
