/* Stand-in for Firebase's FirebaseOptions: holds the values its Builder was given. */
package com.google.firebase;

public final class FirebaseOptions {

    final String applicationId;
    final String apiKey;
    final String databaseUrl;
    final String storageBucket;

    private FirebaseOptions(Builder builder) {
        applicationId = builder.applicationId;
        apiKey = builder.apiKey;
        databaseUrl = builder.databaseUrl;
        storageBucket = builder.storageBucket;
    }

    public static final class Builder {
        private String applicationId;
        private String apiKey;
        private String databaseUrl;
        private String storageBucket;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            this.storageBucket = storageBucket;
            return this;
        }

        /**
         * This stub checks no field, unlike Firebase's build, which rejects an empty application
         * id.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
