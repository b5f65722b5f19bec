/*
 * Builds a SAML 2.0 AuthnRequest as one XML string from a config DTO and returns it
 * Base64-encoded. generateSamlRequest joins attribute fragments from the prepare helpers in a
 * fixed order, then the namespace declarations that close the start tag, then the Issuer element.
 * ID and IssueInstant are always written, and the other attributes only when non-blank. The class
 * holds no state.
 */
package com.valdador.sso.authenticator.configuration.saml;

import com.valdador.sso.authenticator.configuration.SsoSolution;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class SamlRequestGenerator {

	public String generateSamlRequest(SsoSolution ssoSolution, SamlRequestConfigDto samlRequestConfigDto) {
		//@formatter:off
		String samlRequest = "<samlp:AuthnRequest" 
				+ prepareId(samlRequestConfigDto.getId()) 
				+ prepareIssueInstant(samlRequestConfigDto.getIssueInstantDateFormat()) 
				+ prepareVersion(samlRequestConfigDto.getVersion())
				+ prepareForceAuthn(samlRequestConfigDto.getForceAuthn()) 
				+ prepareAssertionConsumerServiceURL(samlRequestConfigDto.getAssertionConsumerServiceURL())
				+ prepareIsPassive(samlRequestConfigDto.getIsPassive())
				+ " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\">" 
				+ prepareIssuer(ssoSolution, samlRequestConfigDto.getIssuer())
				+ " </samlp:AuthnRequest>";
		// @formatter:on

		return Base64.encodeBase64String(samlRequest.getBytes());
	}

	/**
	 * Written every time, unlike the optional attributes below.
	 */
	private String prepareId(String id) {
		return " ID=\"" + id + "\"";
	}

	private String prepareIssueInstant(String issueInstant) {
		return " IssueInstant=\"" + nowDateAsISO(issueInstant) + "\"";
	}

	/**
	 * A null or blank value drops the whole attribute instead of writing an empty one, so "  "
	 * gives "".
	 */
	private String prepareVersion(String version) {
		return StringUtils.isNotBlank(version) ? " Version=\"" + version + "\"" : "";
	}

	private String prepareForceAuthn(String forceAuthn) {
		return StringUtils.isNotBlank(forceAuthn) ? " ForceAuthn=\"" + forceAuthn + "\"" : "";
	}

	private String prepareAssertionConsumerServiceURL(String assertionConsumerServiceURL) {
		return StringUtils.isNotBlank(assertionConsumerServiceURL)
				? " AssertionConsumerServiceURL=\"" + assertionConsumerServiceURL + "\""
				: "";
	}

	private String prepareIsPassive(String isPassive) {
		return StringUtils.isNotBlank(isPassive) ? " IsPassive=\"" + isPassive + "\"" : "";
	}

	private String prepareIssuer(SsoSolution ssoSolution, String issuer) {
		String issuerParam = "";
		String closingTag;
		// WAC uses the saml prefix declared on the root element. Any other solution, null
		// included, gets an unprefixed Issuer with its own default namespace, and both forms
		// resolve to the same assertion namespace.
		if (ssoSolution == SsoSolution.WAC) {
			issuerParam += " <saml:Issuer>";
			closingTag = "</saml:Issuer>";
		} else {
			issuerParam += " <Issuer xmlns=\"urn:oasis:names:tc:SAML:2.0:assertion\">";
			closingTag = "</Issuer>";
		}
		issuerParam += issuer + closingTag;
		return issuerParam;
	}

	/**
	 * dateFormat is a SimpleDateFormat pattern rendered in UTC. The formatter is built per call,
	 * so this shared bean keeps no formatter instance between calls.
	 */
	private String nowDateAsISO(String dateFormat) {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		DateFormat df = new SimpleDateFormat(dateFormat);
		df.setTimeZone(tz);
		return df.format(new Date());
	}

}
