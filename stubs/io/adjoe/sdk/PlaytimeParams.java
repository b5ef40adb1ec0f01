// Stand-in for the adjoe Playtime SDK's UA/placement parameters (io.adjoe.sdk.PlaytimeParams).
package io.adjoe.sdk;

public class PlaytimeParams {
    final String placement;

    private PlaytimeParams(Builder b) {
        placement = b.placement;
    }

    public static class Builder {
        private String placement;

        /**
         * This and setUaChannel drop their value, unlike the SDK's builder.
         */
        public Builder setUaNetwork(String value) { return this; }

        public Builder setUaChannel(String value) { return this; }

        public Builder setPlacement(String value) { placement = value; return this; }

        public PlaytimeParams build() { return new PlaytimeParams(this); }
    }
}
