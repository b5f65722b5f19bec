/*
 * Holds the configured values used for SAML requests, all as strings that default to empty.
 */
package com.valdador.sso.authenticator.configuration.saml;

public class SamlRequestConfigDto {
    /**
     * Every field starts as "", so an unset value reads as an empty string and not as null.
     */
    private String id = "";
    private String version = "";
    /**
     * Stores a date format pattern rather than a date, so the issue instant is formatted elsewhere
     * when needed.
     */
    private String issueInstantDateFormat = "";
    private String issuer = "";
    private String assertionConsumerServiceURL = "";
    /**
     * This flag and isPassive below are kept as strings, not booleans, so any use must interpret
     * the text itself, and an unset value stays "".
     */
    private String forceAuthn = "";
    private String isPassive = "";


    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getIssueInstantDateFormat() {
        return issueInstantDateFormat;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getAssertionConsumerServiceURL() {
        return assertionConsumerServiceURL;
    }

    public String getForceAuthn() {
        return forceAuthn;
    }

    /**
     * The getter name repeats the "is" of the field name, so property binding looks for a property
     * named isPassive.
     */
    public String getIsPassive() {
        return isPassive;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public void setIssueInstantDateFormat(final String issueInstantDateFormat) {
        this.issueInstantDateFormat = issueInstantDateFormat;
    }

    public void setIssuer(final String issuer) {
        this.issuer = issuer;
    }

    public void setAssertionConsumerServiceURL(final String assertionConsumerServiceURL) {
        this.assertionConsumerServiceURL = assertionConsumerServiceURL;
    }

    public void setForceAuthn(final String forceAuthn) {
        this.forceAuthn = forceAuthn;
    }

    public void setIsPassive(final String isPassive) {
        this.isPassive = isPassive;
    }
}
