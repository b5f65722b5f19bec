/*
 * Lists the provider kinds the factory can build; each constant needs its own case in the
 * factory's switch.
 */
package com.valdador.sso.authenticator.configuration.extraverifiers;

public enum ConfigurationExtraAuthVerifierValueProviderType {
    STATIC_VALUE,
    AUTHENTICATION_RESULT_ATTRIBUTE,
    VALUE_FROM_DATA_SOURCE_WITH_PWFL_USERNAME_AS_INPUT_VALUE,
    VALUE_FROM_DATA_SOURCE_WITH_SSO_USERNAME_AS_INPUT_VALUE;
}
