/*
 * Pairs an encoded SAML request with its request ID.
 */
package com.valdador.sso.authenticator.configuration.saml;

public class SamlRequest {
    private String encodedSamlRequest;
    private String requestId;

    /**
     * Both values are fixed here, but only the request ID has a setter; the encoded request cannot
     * change after construction.
     */
    public SamlRequest(final String encodedSamlRequest, final String requestId) {
        this.encodedSamlRequest = encodedSamlRequest;
        this.requestId = requestId;
    }

    public String getEncodedSamlRequest() {
        return encodedSamlRequest;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(final String requestId) {
        this.requestId = requestId;
    }
}
