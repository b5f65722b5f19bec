// Stand-in for the platform's web side (not served by any registry): what the platform does with its Authenticator,
// its OAuthTokenProvider and the plug-in's configuration files, and no more.
package stubs.host;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.aftersave.AfterSaveConfigHookProvider;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.beforesave.BeforeSaveConfigModifierProvider;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.content.exception.NoSuchConfigurationException;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.graphicschema.ConfigurationFileGraphicSchemaProvider;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.model.FileType;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service.ConfigurationFileService;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.CustomRedirectInfo;
import com.valdador.pwfl.security.RedirectEvent;
import com.valdador.pwfl.security.SSOLogoutStatusCode;
import com.valdador.pwfl.security.SSORedirectType;
import com.valdador.pwfl.security.oauth.OAuthTokenProvider;
import com.valdador.sso.authenticator.SsoAuthenticator;
import com.valdador.sso.authenticator.configuration.BeforeSaveConfigModifierProviderImpl;
import com.valdador.sso.authenticator.configuration.ConfigurationGraphicSchemaProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.HtmlUtils;

@Slf4j
@Controller
public class PlatformController {

    static final String USER_KEY = "platformUser";

    @Autowired
    private Authenticator authenticator;
    @Autowired
    private OAuthTokenProvider tokenProvider;
    @Autowired
    private Plugin plugin;
    @Autowired
    private ConfigurationFileService files;
    @Autowired
    private AfterSaveConfigHookProvider afterSaveConfigHook;

    private final BeforeSaveConfigModifierProvider beforeSaveConfigModifier = new BeforeSaveConfigModifierProviderImpl();
    private final ConfigurationFileGraphicSchemaProvider graphicSchemas = new ConfigurationGraphicSchemaProvider();
    private final Map<String, HttpSession> sessionsByUser = new ConcurrentHashMap<>();

    @GetMapping("/login")
    public void login(HttpServletResponse response) throws IOException {
        AuthenticationButton button = authenticator.authenticationButtonDefinition();
        if (button == null) {
            page(response, "Login", "<p>no SSO</p>");
            return;
        }
        String style = button.getStyles() == null ? "" : button.getStyles().entrySet().stream()
                .map(entry -> entry.getKey() + ":" + entry.getValue())
                .collect(Collectors.joining(";"));
        String label = "style=\"" + escape(style) + "\">" + escape(button.getName());
        if (button.getRedirectType() == SSORedirectType.POST) {
            String fields = button.getPostParameters().entrySet().stream()
                    .map(entry -> "<input type=\"hidden\" name=\"" + escape(entry.getKey()) + "\" value=\"" + escape(entry.getValue()) + "\">")
                    .collect(Collectors.joining());
            page(response, "Login", "<form method=\"post\" action=\"" + escape(button.getUrl()) + "\">" + fields + "<button " + label + "</button></form>");
        } else if (button.getRedirectType() == SSORedirectType.GET) {
            page(response, "Login", "<a href=\"" + escape(button.getUrl()) + "\" " + label + "</a>");
        } else {
            page(response, "Login", "<button disabled " + label + "</button>");
        }
    }

    @RequestMapping("/sso/acs")
    public void assertionConsumer(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AuthenticationResult result = authenticator.authenticate(request);
        if (!result.isAuthenticated()) {
            redirectOrPage(RedirectEvent.AUTHENTICATION_FAILED, response, "Sign-in failed");
            return;
        }
        HttpSession previous = request.getSession(false);
        if (previous != null) {
            previous.invalidate();
        }
        HttpSession session = request.getSession(true);
        session.setAttribute(USER_KEY, result.getUserName());
        sessionsByUser.put(result.getUserName().toLowerCase(), session);
        authenticator.afterSuccessLogIn(request);
        page(response, "Signed in as " + result.getUserName(), "<pre>" + escape("authenticator: " + authenticator.getName()
                + "\nattributes: " + result.getAttributes()
                + "\nuser creation: " + authenticator.getUserCreationStrategyDuringAuthentication()
                + "\nextra verifiers: " + authenticator.getExtraAuthVerifiers()
                + "\nredirections: " + authenticator.getRedirections()) + "</pre><a href=\"/logout\">Log out</a>");
    }

    @GetMapping("/logout")
    public void logout(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession(false);
        String user = session == null ? null : (String) session.getAttribute(USER_KEY);
        if (user == null) {
            page(response, "Not signed in", "");
            return;
        }
        boolean sent = authenticator.sendLogoutRequest(request, response, user);
        sessionsByUser.remove(user.toLowerCase());
        session.invalidate();
        if (!sent) {
            redirectOrPage(RedirectEvent.MANUAL_LOGOUT, response, "Signed out");
        }
    }

    @RequestMapping("/sso/slo")
    public void singleLogout(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String logoutRequest = authenticator.getLogoutRequest(request);
        if (logoutRequest != null) {
            if (!authenticator.allowExternalLogout()) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Logout from the identity provider is not allowed");
                return;
            }
            String user;
            try {
                authenticator.validLogoutRequest(request, response, logoutRequest, null);
                user = authenticator.getNameIdFromLogoutRequest(logoutRequest);
            } catch (Exception e) {
                log.warn("Refused logout request: {}", e.getMessage());
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid logout request");
                return;
            }
            HttpSession session = sessionsByUser.remove(user.toLowerCase());
            if (session != null) {
                session.invalidate();
            }
            authenticator.sendLogoutResponse(request, response, logoutRequest, SSOLogoutStatusCode.SUCCESS);
            return;
        }
        String logoutResponse = authenticator.getLogoutResponse(request);
        boolean completed;
        try {
            completed = logoutResponse != null && authenticator.validLogoutResponse(request, response, logoutResponse);
        } catch (Exception e) {
            log.warn("Refused logout response: {}", e.getMessage());
            completed = false;
        }
        page(response, completed ? "Logout completed" : "Logout not completed", "<a href=\"/login\">Login</a>");
    }

    @GetMapping("/token")
    @ResponseBody
    public ResponseEntity<String> accessToken() {
        return tokenAnswer(tokenProvider.getAccessToken());
    }

    @PostMapping("/token/refresh")
    @ResponseBody
    public ResponseEntity<String> refreshAccessToken() {
        return tokenAnswer(tokenProvider.refreshAccessToken());
    }

    @GetMapping("/configuration-files/{fileId}")
    @ResponseBody
    public ResponseEntity<byte[]> readConfigurationFile(@PathVariable String fileId) throws IOException {
        try (InputStream content = files.readFile(plugin.getKey(), fileId)) {
            return ResponseEntity.ok(content.readAllBytes());
        } catch (NoSuchConfigurationException e) {
            return ResponseEntity.notFound().build();
        }
    }

    @PutMapping("/configuration-files/{fileId}")
    @ResponseBody
    public String saveConfigurationFile(@PathVariable String fileId, HttpServletRequest request) throws IOException {
        FileType type = SsoAuthenticator.ENTITY_DESCRIPTOR_FILE_ID.equals(fileId) ? FileType.XML : FileType.JSON;
        files.saveFile(plugin.getKey(), fileId, beforeSaveConfigModifier.modifyConfig(request.getInputStream(), fileId, type));
        afterSaveConfigHook.afterSaveConfig();
        return "saved " + fileId;
    }

    @GetMapping("/configuration-files/{fileId}/schema")
    @ResponseBody
    public ResponseEntity<byte[]> readGraphicSchema(@PathVariable String fileId) throws IOException {
        InputStream schema = graphicSchemas.readSchemaForFile(fileId);
        if (schema == null) {
            return ResponseEntity.notFound().build();
        }
        try (schema) {
            return ResponseEntity.ok(schema.readAllBytes());
        }
    }

    private ResponseEntity<String> tokenAnswer(Optional<String> token) {
        return token.map(ResponseEntity::ok).orElseGet(() -> ResponseEntity.status(HttpServletResponse.SC_NOT_FOUND).body("no token"));
    }

    private void redirectOrPage(RedirectEvent event, HttpServletResponse response, String title) throws IOException {
        CustomRedirectInfo redirect = authenticator.getRedirections().get(event);
        if (redirect != null && redirect.getValues().containsKey(CustomRedirectInfo.DEFAULT_LOCALE_KEY)) {
            response.sendRedirect(redirect.getValues().get(CustomRedirectInfo.DEFAULT_LOCALE_KEY));
            return;
        }
        page(response, title, "<a href=\"/login\">Login</a>");
    }

    public static void page(HttpServletResponse response, String title, String body) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<!DOCTYPE html><html><head><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1>" + body + "</body></html>");
    }

    public static String escape(String text) {
        return HtmlUtils.htmlEscape(String.valueOf(text));
    }
}
