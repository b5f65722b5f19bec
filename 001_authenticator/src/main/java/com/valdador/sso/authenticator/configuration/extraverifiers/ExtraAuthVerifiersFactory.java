/*
 * Converts the extra verifiers from post-authentication configuration into runtime
 * ExtraAuthVerifier objects. generateExtraVerifiers walks the configured list, and for each entry
 * resolves both value providers through getExtraAuthVerifierValueProvider, which switches on the
 * configured type. The factory keeps no state between calls.
 */
package com.valdador.sso.authenticator.configuration.extraverifiers;

import com.valdador.pwfl.security.extraverifiers.ExtraAuthVerifier;
import com.valdador.pwfl.security.extraverifiers.ExtraAuthVerifierDataSourceValueProvider;
import com.valdador.pwfl.security.extraverifiers.ExtraAuthVerifierDataSourceValueProviderInputValueType;
import com.valdador.pwfl.security.extraverifiers.ExtraAuthVerifierExternalAuthAttributeValueProvider;
import com.valdador.pwfl.security.extraverifiers.ExtraAuthVerifierStaticValueProvider;
import com.valdador.pwfl.security.extraverifiers.ExtraAuthVerifierValueProvider;
import com.valdador.sso.authenticator.configuration.PostAuthHandlersConfigDto;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class ExtraAuthVerifiersFactory {

    /**
     * Returns one verifier per configured entry, in configuration order; for example, three
     * configured entries yield a list of three verifiers.
     */
    public List<ExtraAuthVerifier> generateExtraVerifiers(PostAuthHandlersConfigDto configuration) {
        // A null configuration gives a new empty list rather than null, so callers can iterate the
        // result without a check.
        if (configuration == null) {
            return new ArrayList<>();
        }
        List<ExtraAuthVerifier> verifiers = new ArrayList<>();

        List<ConfigurationExtraAuthVerifier> configuredExtraVerifiers = configuration.getExtraAuthVerifiers();
        // Covers both a null and an empty verifier list, and either one leads to an empty result.
        if (CollectionUtils.isNotEmpty(configuredExtraVerifiers)) {
            for (ConfigurationExtraAuthVerifier extraVerifierFromConfig : configuredExtraVerifiers) {
                ExtraAuthVerifierValueProvider firstValueProvider =
                        getExtraAuthVerifierValueProvider(extraVerifierFromConfig.getFirstVerifierValueProvider());
                ExtraAuthVerifierValueProvider secondValueProvider =
                        getExtraAuthVerifierValueProvider(extraVerifierFromConfig.getSecondVerifierValueProvider());

                ExtraAuthVerifier extraAuthVerifier = new ExtraAuthVerifier(firstValueProvider, secondValueProvider,
                        extraVerifierFromConfig.isIgnoreCase());
                verifiers.add(extraAuthVerifier);
            }
        }


        return verifiers;
    }

    /**
     * Maps a configured provider onto the matching runtime provider, passing the configured
     * parameter through as it is.
     */
    private ExtraAuthVerifierValueProvider getExtraAuthVerifierValueProvider(ConfigurationExtraAuthVerifierValueProvider extraAuthVerifierValueProviderFromConfig) {
        // Both the provider and its type must be non-null: a null provider fails on getType, and
        // switching on a null enum value throws NullPointerException.
        switch (extraAuthVerifierValueProviderFromConfig.getType()) {
            case STATIC_VALUE:
                return new ExtraAuthVerifierStaticValueProvider(extraAuthVerifierValueProviderFromConfig.getParam());
            case AUTHENTICATION_RESULT_ATTRIBUTE:
                return new ExtraAuthVerifierExternalAuthAttributeValueProvider(extraAuthVerifierValueProviderFromConfig.getParam());
            // The two data-source cases build the same provider class and differ only in the input
            // value type: USERNAME here and USERNAME_FROM_EXTERNAL_AUTHENTICATOR below.
            case VALUE_FROM_DATA_SOURCE_WITH_PWFL_USERNAME_AS_INPUT_VALUE:
                return new ExtraAuthVerifierDataSourceValueProvider(extraAuthVerifierValueProviderFromConfig.getParam(),
                        ExtraAuthVerifierDataSourceValueProviderInputValueType.USERNAME);
            case VALUE_FROM_DATA_SOURCE_WITH_SSO_USERNAME_AS_INPUT_VALUE:
                return new ExtraAuthVerifierDataSourceValueProvider(extraAuthVerifierValueProviderFromConfig.getParam(),
                        ExtraAuthVerifierDataSourceValueProviderInputValueType.USERNAME_FROM_EXTERNAL_AUTHENTICATOR);
        }

        // Reached only when the type matches none of the cases, for instance a constant added to
        // the enum without a case here; it throws an Error instead of returning null.
        throw new IncompatibleClassChangeError();
    }
}
