// Stand-in for the Facebook SDK's GameRequestContent: the stand-in sends no request, so it keeps nothing.
package com.facebook.share.model;

public final class GameRequestContent {

    private GameRequestContent() { }

    public static class Builder {
        public Builder setTitle(String title) {
            return this;
        }

        public Builder setMessage(String message) {
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent();
        }
    }
}
