/* Stand-in for the 4399 operate centre SDK's settings (billing service, not served): holds what is set. */
package cn.m4399.operate;

import android.content.Context;

public class OperateCenterConfig {
    final String gameKey;
    final String gameName;

    private OperateCenterConfig(Builder builder) {
        gameKey = builder.gameKey;
        gameName = builder.gameName;
    }

    public static class Builder {
        private String gameKey;
        private String gameName;

        public Builder(Context context) {
        }

        /**
         * Ignored in this stub, as setOrientation and setSupportExcess are, while the SDK's
         * builder keeps these settings in the config.
         */
        public Builder setDebugEnabled(boolean debugEnabled) {
            return this;
        }

        public Builder setOrientation(int orientation) {
            return this;
        }

        public Builder setSupportExcess(boolean supportExcess) {
            return this;
        }

        public Builder setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        public Builder setGameName(String gameName) {
            this.gameName = gameName;
            return this;
        }

        public OperateCenterConfig build() {
            return new OperateCenterConfig(this);
        }
    }
}
