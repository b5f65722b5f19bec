/*
 * Gives the plug-in's integration tests the platform's Spring web context built from
 * PlatformConfig. Its configuration directory is a temporary folder created when the context is
 * built, and the authenticator, plug-in, file service and after-save hook are injected from it.
 * save() writes a configuration through the same steps the configuration manager takes. bound()
 * attaches a request to the current thread for code that reads it from RequestContextHolder. The
 * binding is reset after each test, so no request carries over.
 */
package com.valdador.sso.authenticator;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.aftersave.AfterSaveConfigHookProvider;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.model.FileType;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service.ConfigurationFileService;
import com.valdador.sso.authenticator.configuration.BeforeSaveConfigModifierProviderImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import stubs.host.PlatformConfig;

/** The plug-in as the platform loads it: the platform's context over a fresh configuration folder for each test class. */
@SpringJUnitWebConfig(PlatformConfig.class)
@DirtiesContext
abstract class PluginContextTest {

    static Path configFolder;

    @Autowired
    SsoAuthenticator authenticator;
    @Autowired
    Plugin plugin;
    @Autowired
    ConfigurationFileService files;
    @Autowired
    AfterSaveConfigHookProvider afterSaveConfigHook;

    @DynamicPropertySource
    static void configurationFolder(DynamicPropertyRegistry registry) throws IOException {
        // A new folder each time the context is built; the supplier hands its path to the context
        // as host.config.dir.
        configFolder = Files.createTempDirectory("sso-config");
        registry.add("host.config.dir", configFolder::toString);
    }

    @AfterEach
    void unbindRequest() {
        // Clears what bound() set, so a later test never sees this test's request or session.
        RequestContextHolder.resetRequestAttributes();
    }

    /** Saves a file as the configuration manager does: the plug-in's modifier, the store, then its hook. */
    void save(String fileId, String content) {
        // The entity descriptor is stored as XML and every other file as JSON. The modifier
        // receives the type together with the content.
        FileType type = SsoAuthenticator.ENTITY_DESCRIPTOR_FILE_ID.equals(fileId) ? FileType.XML : FileType.JSON;
        files.saveFile(plugin.getKey(), fileId, new BeforeSaveConfigModifierProviderImpl()
                .modifyConfig(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), fileId, type));
        // The hook runs only after the file is stored, matching the manager's order; tests expect
        // the next authenticator call to see the saved content.
        afterSaveConfigHook.afterSaveConfig();
    }

    /** A request bound to the thread, as the platform's DispatcherServlet binds it. */
    static MockHttpServletRequest bound(MockHttpServletRequest request) {
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, new MockHttpServletResponse()));
        return request;
    }
}
