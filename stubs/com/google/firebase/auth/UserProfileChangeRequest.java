// Stand-in for Firebase's com.google.firebase.auth.UserProfileChangeRequest (not served by any
// registry here): the profile changes to apply to a user (only the display name).
package com.google.firebase.auth;

public class UserProfileChangeRequest {
    private final String displayName;

    private UserProfileChangeRequest(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The real builder can also set a photo URI.
     */
    public static class Builder {
        private String displayName;

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(displayName);
        }
    }
}
