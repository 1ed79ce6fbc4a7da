package com.rallano.octopus.sdk.core.config;

/**
 * Base address of the API server. The Java system property octopus.api.base (for example
 * http://127.0.0.1:18080) overrides the default; it is read on every getUrl.
 */
public final class ApiUrlConfig {

	public static final String BASE_PROPERTY = "octopus.api.base";
	public static final String DEFAULT_BASE = "http://api.example:8080";

	private static final ApiUrlConfig instance = new ApiUrlConfig();

	public static ApiUrlConfig getInstance() {
		return instance;
	}

	private ApiUrlConfig() {
	}

	public String getUrl(String action) {
		return System.getProperty(BASE_PROPERTY, DEFAULT_BASE) + action;
	}
}
