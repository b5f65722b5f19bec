/*
 * Holds one configured custom redirect: its type, a plain value and a map of localized values, all
 * read and written through accessors.
 */
package com.valdador.sso.authenticator.configuration.redirections;

import com.valdador.pwfl.security.CustomRedirectType;

import java.util.Map;

public class ConfigCustomRedirect {
    private CustomRedirectType redirectType;
    private String value;
    /**
     * Stored next to the plain value; this class neither chooses between the two nor checks that
     * either one is set.
     */
    private Map<String, String> localizedValue;

    public CustomRedirectType getRedirectType() {
        return redirectType;
    }

    public String getValue() {
        return value;
    }

    public Map<String, String> getLocalizedValue() {
        return localizedValue;
    }

    public void setRedirectType(final CustomRedirectType redirectType) {
        this.redirectType = redirectType;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public void setLocalizedValue(final Map<String, String> localizedValue) {
        this.localizedValue = localizedValue;
    }
}
