// Stand-in for the platform's Spring context (not served by any registry): it scans the plug-in's package, as the
// platform does when it loads the plug-in, and holds the platform's beans that the plug-in is given.
package stubs.host;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.initconfiguration.InitConfigurationDto;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.initconfiguration.InitConfigurationProvider;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service.ConfigurationFileService;
import com.valdador.pwfl.administration.authentication.AuthenticationInterceptorService;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@Configuration
@EnableWebMvc
@ComponentScan({"com.valdador.sso.authenticator", "stubs"})
public class PlatformConfig {

    public static final String PLUGIN_KEY = "sso-authenticator";

    @Bean
    public Plugin plugin() {
        return new Plugin(PLUGIN_KEY);
    }

    @Bean
    public ConfigurationFileService configurationFileService(@Value("${host.config.dir:target/host-config}") String folder) {
        return new ConfigurationFileService(Path.of(folder));
    }

    @Bean
    public AuthenticationInterceptorService authenticationInterceptorService() {
        return new AuthenticationInterceptorService();
    }

    // As the configuration manager does on start: each initial file that the folder lacks is stored.
    @EventListener
    public void storeInitialFiles(ContextRefreshedEvent event) {
        ApplicationContext context = event.getApplicationContext();
        ConfigurationFileService files = context.getBean(ConfigurationFileService.class);
        for (InitConfigurationDto file : context.getBean(InitConfigurationProvider.class).getInitConfigurations()) {
            if (!files.exists(PLUGIN_KEY, file.getReadableFileId())) {
                files.saveFile(PLUGIN_KEY, file.getReadableFileId(), file.getContent());
            }
        }
    }
}
