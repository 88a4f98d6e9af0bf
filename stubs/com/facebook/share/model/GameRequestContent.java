// Stands in for the Facebook SDK's GameRequestContent: a game request; only its recipients are kept.
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent {
    private final List<String> recipients;

    private GameRequestContent(Builder builder) {
        recipients = builder.recipients;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public static class Builder {
        private List<String> recipients;

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        /**
         * Title and message are dropped here; the Facebook SDK's builder keeps both on the
         * content.
         */
        public Builder setTitle(String title) {
            return this;
        }

        public Builder setMessage(String message) {
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
