// Stand-in for the platform (not served by any registry): only what the plug-in calls.
package com.valdador.pwfl.security.extraverifiers;

public enum ExtraAuthVerifierDataSourceValueProviderInputValueType {
    USERNAME,
    USERNAME_FROM_EXTERNAL_AUTHENTICATOR
}
