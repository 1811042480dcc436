// Stand-in for the host's security services: Configuration Admin binding and the JVM's SSL context.
package com.ge.dspmicro.security.stub;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Provides both security services.
 */
@Component(provide = { ISecurityUtils.class, ISSLContextFactoryService.class })
public class SecurityServices implements ISecurityUtils, ISSLContextFactoryService {
    private ConfigurationAdmin configAdmin;

    /**
     * @param configAdmin the Configuration Admin service
     */
    @Reference
    public void setConfigurationAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    @Override
    public void bindConfigurationToBundle(String pid, String location) {
        try {
            configAdmin.getConfiguration(pid, null).setBundleLocation(location);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the JVM's default SSL context, set up by the javax.net.ssl system properties
     */
    @Override
    public SSLContext createClientSSLContext() {
        try {
            return SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
