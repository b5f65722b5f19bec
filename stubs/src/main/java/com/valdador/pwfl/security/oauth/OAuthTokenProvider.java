// Stand-in for the platform (not served by any registry): only what the plug-in calls.
package com.valdador.pwfl.security.oauth;

import java.util.Optional;

public interface OAuthTokenProvider {

    Optional<String> getAccessToken();

    Optional<String> refreshAccessToken();
}
