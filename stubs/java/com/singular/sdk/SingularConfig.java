/* Stand-in for the Singular SDK's SingularConfig: holds the api key, secret and logging flag. */
package com.singular.sdk;

public class SingularConfig {

    public final String apiKey;
    public final String secret;
    public boolean enableLogging;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }
}
