// Stand-in for the platform (not served by any registry): only what the plug-in calls.
package com.valdador.pwfl.security;

import com.valdador.pwfl.security.extraverifiers.ExtraAuthVerifier;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Authenticator {

    String getName();

    AuthenticationResult authenticate(HttpServletRequest request);

    AuthenticationButton authenticationButtonDefinition();

    UserCreationStrategyDuringAuthentication getUserCreationStrategyDuringAuthentication();

    String getLogoutRequest(HttpServletRequest request);

    boolean validLogoutRequest(HttpServletRequest request, HttpServletResponse response, String encodedRequest, String userName) throws Exception;

    String getNameIdFromLogoutRequest(String encodedRequest) throws Exception;

    String getLogoutResponse(HttpServletRequest request);

    boolean validLogoutResponse(HttpServletRequest request, HttpServletResponse response, String logoutResponse) throws Exception;

    void sendLogoutResponse(HttpServletRequest request, HttpServletResponse response, String logoutRequest, SSOLogoutStatusCode status) throws Exception;

    boolean sendLogoutRequest(HttpServletRequest request, HttpServletResponse response, String userName) throws Exception;

    boolean allowExternalLogout();

    void afterSuccessLogIn(HttpServletRequest request) throws Exception;

    Map<RedirectEvent, CustomRedirectInfo> getRedirections();

    List<ExtraAuthVerifier> getExtraAuthVerifiers();
}
