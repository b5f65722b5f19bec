/*
 * Carries the key store settings for SAML: where the store is, how to open it, and which key to
 * use and how to unlock it.
 */
package com.valdador.sso.authenticator.configuration.saml;

public class KeyStoreConfigDto {
    /**
     * All four fields start as empty strings, so a getter returns "" rather than null for any
     * value that was never configured; a setter can still store null.
     */
    private String keyStorePath = "";
    private String keyStorePassword = "";
    private String alias = "";
    /**
     * Stored separately from the key store password, so the store and the key inside it can use
     * different passwords.
     */
    private String privateKeyPassword = "";

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getAlias() {
        return alias;
    }

    public String getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    public void setKeyStorePath(final String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    public void setKeyStorePassword(final String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    public void setPrivateKeyPassword(final String privateKeyPassword) {
        this.privateKeyPassword = privateKeyPassword;
    }
}
