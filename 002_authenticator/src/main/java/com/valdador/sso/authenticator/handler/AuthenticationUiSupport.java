/*
 * Supplies the texts and CSS styles for the SSO sign-in button and its error variant, using the
 * translator registered for SsoAuthenticator. The translator is fetched once after construction,
 * so the methods depend on Spring having run init first.
 */
package com.valdador.sso.authenticator.handler;

import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;
import com.valdador.sso.authenticator.SsoAuthenticator;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class AuthenticationUiSupport {

    private Translator translator;

    /**
     * Runs once after Spring builds the bean; before that, getButtonName and errorButton would hit
     * a null translator.
     */
    @PostConstruct
    private void init() {
        translator = Translators.get(SsoAuthenticator.class);
    }

    public String getButtonName(String solutionName) {
        // The solution name is passed as the message's only argument.
        return translator.getMessage("sso.authenticator.buttonName", new Object[]{solutionName});
    }

    public AuthenticationButton errorButton() {
        return AuthenticationButton.builder()
                .name(translator.getMessage("sso.authenticator.buttonNameError"))
                .styles(buttonErrorStyles())
                .build();
    }

    /**
     * Each call returns a new HashMap, so a caller can change it without affecting any other
     * button.
     */
    public Map<String, String> buttonStyles() {
        Map<String, String> styles = new HashMap<>();
        styles.put("color", "white");
        styles.put("background", "linear-gradient(#007dc1,#0073b2)");
        styles.put("border-color", "#004b75");
        return styles;
    }

    private Map<String, String> buttonErrorStyles() {
        Map<String, String> styles = new HashMap<>();
        styles.put("color", "white");
        styles.put("background", "linear-gradient(#EB6262,#EF7272)");
        styles.put("border-color", "#FF2D2D");
        return styles;
    }
}
