// Stand-in for the platform's start (not served by any registry): embedded Tomcat on loopback with one
// DispatcherServlet over the platform's context (PlatformConfig), and mock-oauth2-server as the OAuth provider.
package stubs.host;

import java.net.InetAddress;
import java.nio.file.Files;

import lombok.extern.slf4j.Slf4j;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.OAuth2Config;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

@Slf4j
public final class PlatformHost {

    private PlatformHost() {
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("host.port", 8080);
        int oauthPort = Integer.getInteger("oauth.port", 8081);

        MockOAuth2Server oauthProvider = new MockOAuth2Server(new OAuth2Config(true));
        oauthProvider.start(InetAddress.getLoopbackAddress(), oauthPort);

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("platform-host").toString());
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", InetAddress.getLoopbackAddress().getHostAddress());
        Context context = tomcat.addContext("", null);
        context.setParentClassLoader(PlatformHost.class.getClassLoader());
        AnnotationConfigWebApplicationContext platformContext = new AnnotationConfigWebApplicationContext();
        platformContext.register(PlatformConfig.class);
        Tomcat.addServlet(context, "platform", new DispatcherServlet(platformContext)).setLoadOnStartup(1);
        context.addServletMappingDecoded("/", "platform");
        tomcat.start();
        log.info("Platform at http://localhost:{}/login, OAuth provider issuer http://localhost:{}/default", port, oauthPort);
        tomcat.getServer().await();
    }
}
