package com.rallano.octopus.sdk.config;

/**
 * Values the host hands over at init.
 */
public class AppConfig {

    /**
     * The key passed to init (also used as channel id and "from").
     */
    public static volatile String appId;
}
