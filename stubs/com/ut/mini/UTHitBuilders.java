// Stand-in for the user-tracking SDK's hit builders (outside library com.ut.mini): build() gives
// the hit as a map of the page/event fields and the properties set.
package com.ut.mini;

import java.util.HashMap;
import java.util.Map;

public class UTHitBuilders {

    public static class UTHitBuilder {
        protected final Map<String, String> mHit = new HashMap<String, String>();

        public UTHitBuilder setProperties(Map<String, String> properties) {
            if (properties != null) {
                mHit.putAll(properties);
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mHit);
        }
    }

    public static class UTPageHitBuilder extends UTHitBuilder {

        public UTPageHitBuilder(String page) {
            mHit.put("page", page);
        }

        public UTPageHitBuilder setReferPage(String referPage) {
            if (referPage != null) {
                mHit.put("refer_page", referPage);
            }
            return this;
        }

        public UTPageHitBuilder setDurationOnPage(long durationMs) {
            mHit.put("duration_on_page", String.valueOf(durationMs));
            return this;
        }
    }

    public static class UTCustomHitBuilder extends UTHitBuilder {

        public UTCustomHitBuilder(String eventName) {
            mHit.put("event", eventName);
        }

        public UTCustomHitBuilder setEventPage(String page) {
            mHit.put("event_page", page);
            return this;
        }
    }
}
