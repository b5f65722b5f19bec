/*
 * Contract that each sign-in protocol implements for the SSO authenticator: it authenticates a
 * request, builds the login button, runs a hook after a successful login and handles logout,
 * reporting outcomes as booleans.
 */
package com.valdador.sso.authenticator.handler;

import com.coveo.saml.SamlException;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.AuthenticationResult;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ProtocolAuthenticationHandler {

    AuthenticationResult authenticate(HttpServletRequest request) throws Exception;

    AuthenticationButton buildButton() throws Exception;

    void afterSuccessLogIn(HttpServletRequest request) throws SamlException;

    boolean sendLogoutRequest(HttpServletRequest request, HttpServletResponse response, String userName) throws Exception;

    boolean allowExternalLogout();
}
