/*
 * Stand-in for the Facebook SDK's GameRequestContent: message, data, title and recipients of a
 * game request.
 */
package com.facebook.share.model;

import java.util.List;

/**
 * Unlike the SDK's GameRequestContent, this is not Parcelable and has no action type, object id,
 * filters or suggestions.
 */
public final class GameRequestContent {
    private final String message;
    private final String data;
    private final String title;
    private final List<String> recipients;

    private GameRequestContent(Builder builder) {
        this.message = builder.message;
        this.data = builder.data;
        this.title = builder.title;
        this.recipients = builder.recipients;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public static class Builder {
        private String message;
        private String data;
        private String title;
        private List<String> recipients;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
