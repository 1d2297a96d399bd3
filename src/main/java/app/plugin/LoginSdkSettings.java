package app.plugin;

/** The login SDK's switches: whether it is enabled and the server it talks to. */
public final class LoginSdkSettings {
    public static boolean enabled;
    public static String channel;
}
