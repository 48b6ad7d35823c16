package dev.dev7.lib.v2ray.utils;

public class V2rayConstants {
    /** Action of the state and traffic broadcasts the VPN service sends. */
    public static final String SERVICE_STATICS_INTENT = "V2RAY_SERVICE_STATICS_INTENT";

    public enum CONNECTION_STATES {
        CONNECTED,
        CONNECTING,
        DISCONNECTED
    }

    public enum SERVICE_MODES {
        VPN_MODE
    }
}
