package com.meldadex.shortdrama;

/** The content configuration fetched from the config server at start-up. */
public final class RemoteConfig {
    /** Where the JSON config is fetched. The default is the stand-in in stubs/remote-config. */
    public static String url = "http://127.0.0.1:8765/config.json";
    public static volatile boolean onlyIcpNumber;
}
