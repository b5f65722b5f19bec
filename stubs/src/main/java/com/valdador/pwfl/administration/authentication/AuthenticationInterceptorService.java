// Stand-in for the platform (not served by any registry): only what the plug-in calls.
package com.valdador.pwfl.administration.authentication;

public class AuthenticationInterceptorService {

    // The platform's reverse login mapping: with no interceptors configured the name comes back as it is.
    public String runReverseBeforeSystemLogin(String userName, LoginType loginType) {
        return userName;
    }
}
