package com.ge.dspmicro.wsclient.impl.jsr356;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import javax.websocket.WebSocketContainer;

import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.ProxyConfiguration;
import org.eclipse.jetty.client.util.BasicAuthentication;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.eclipse.jetty.websocket.jsr356.ClientContainer;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket Client implementation that perform the following:
 *
 * 1. Stand up a ClientContainer that will manages connections with the Java WebSocket API (JSR-356)
 * 2. Register/unregister the ClientContainer to enable support for 'nested' client connections
 *    (i.e. register the ClientContainer for access by any client component)
 *
 */
@Component(
        immediate = true,
        name = WebSocketClientManager.SERVICE_PID,
        configurationPolicy = ConfigurationPolicy.require,
        designate = WebSocketClientManager.Config.class,
        provide = WebSocketClientManager.class)
public class WebSocketClientManager {
    /**
     * Also the configuration PID that activate binds to this bundle's location.
     */
    public static final String SERVICE_PID = "com.ge.dspmicro.wsclient";

    private static Logger _logger = LoggerFactory.getLogger(WebSocketClientManager.class);
    private static WebSocketClientResources _resources = WebSocketClientResources.getInstance();

    private BundleContext bc;
    private ISSLContextFactoryService secAdminSslContextFactory;
    private ISecurityUtils secUtils;
    private Config config;
    /**
     * Created at construction, so getContainer never returns null; activate configures and starts
     * this same instance.
     */
    private ClientContainer container = new ClientContainer();
    private  LifeCycle.Listener containerLifecycleListener;

    // Configuration properties of this component, described with the @Meta annotations.
    // The interface carries the OCD annotation and each method a corresponding AD annotation.
    @Meta.OCD(
            name = "%component.name")
    interface Config {
        @Meta.AD(
                name = "%proxyHost.name",
                description = "%proxyHost.description",
                id = WsConfig.PROP_PROXYHOST,
                required = false,
                deflt = "")
        String proxyHost();

        /**
         * Range 0 to 65535, default 8080. Only read when proxyHost is non-empty.
         */
        @Meta.AD(
                name = "%proxyPort.name",
                description = "%proxyPort.description",
                type = Meta.Type.Integer,
                id = WsConfig.PROP_PROXYPORT,
                required = false,
                deflt = "8080",
                min = "" + WsConfig.LOWLIMIT_PROXYPORT,
                max = "" + WsConfig.HIGHLIMIT_PROXYPORT)
        int proxyPort();

        @Meta.AD(
                name = "%proxyUser.name",
                description = "%proxyUser.description",
                id = WsConfig.PROP_PROXYUSER,
                required = false,
                deflt = "")
        String proxyUser();


        @Meta.AD(
                name = "%proxyPassword.name",
                description = "%proxyPassword.description",
                id = WsConfig.PROP_PROXYPASSWORD,
                required = false,
                deflt = "")
        String proxyPassword();

        @Meta.AD(
                name = "%connMaxTotal.name",
                description = "%connMaxTotal.description",
                id = WsConfig.PROP_MAXCONNECTIONS,
                required = false,
                deflt = ""+WsConfig.DEFAULT_MAX_CONNECTIONS,
                min = "" + WsConfig.LOWLIMIT_MAX_CONNECTIONS)
        int connMaxTotal();

        /**
         * Passed to the Jetty client as milliseconds; 0 is the lowest value accepted.
         */
        @Meta.AD(
                name= "%idleTimeout.name",
                description = "%idleTimeout.description",
                type = Meta.Type.Integer,
                id = WsConfig.PROP_IDLE_TIMEOUT,
                required = false,
                deflt = ""+WsConfig.DEFAULT_IDLE_TIMEOUT,
                min = "0")
        int idleTimeout();

        @Meta.AD(
                name = "%connectionTimeout.name",
                description = "%connectionTimeout.description",
                type = Meta.Type.Integer,
                id = WsConfig.PROP_CONNECTION_TIMEOUT,
                required = false,
                deflt = ""+WsConfig.DEFAULT_CONNECTION_TIMEOUT,
                min = "0")
        int connectionTimeout();

    }


    /**
     * Activate the component.  Binds the configuration to this bundle, loads the configuration
     * and sets up the client container.
     *
     * Note, since the component is declared with "immediate = true", it will unconditionally
     * be started at startup time.
     *
     * @param context the component context
     */
    @Activate
    public void activate(ComponentContext context) {

        // get the bundle context from the component context
        bc = context.getBundleContext();

        // Bind the configuration to the bundle so calling bundles will be allowed to see
        // it.
        secUtils.bindConfigurationToBundle(SERVICE_PID, bc.getBundle().getLocation());

        // now that we have securty admin, we can load the config.
        config = MetaConfigurable.createConfigurable(Config.class, context.getProperties(), true);

        // Runs only after the configuration is loaded, since the proxy and timeout settings are
        // read from it.
        setupJettyClientContainer();

    }

    /**
     * To create the Jetty client container, we first need to get the WebSocketClient that the
     * container internally uses.  We register a lifecycle listener on the container.
     * The idea is that whenever this client container starts, we'll register the container
     * in the OSGI service layer.  That way, it will be available to anyone in the OSGI within the
     * security context of this bundle.  When this container is stopped, we'll unregister it.
     *
     * Once the client and container is created, we configure the client with the proxy and ssl
     * information.
     *
     * Once this is configured, we then start the Container by calling container.start().
     */
    private void setupJettyClientContainer() {
        // Get reference to the client and put configurations, then start it
        WebSocketClient client = container.getClient();
        
        // The listener must be attached before container.start(); otherwise lifeCycleStarted never
        // fires and the container is never registered as a service.
        containerLifecycleListener = new ContainerLifecycleListener(bc);
        container.addLifeCycleListener(containerLifecycleListener);

        // Configure the SSLClient
        SslContextFactory sslContextFactory = client.getSslContextFactory();
        // The SSL context comes from the security admin service and must be set before start,
        // because Jetty applies it to the client when it starts.
        sslContextFactory.setSslContext(secAdminSslContextFactory.createClientSSLContext());


        // Setup the Proxy configuration
        ProxyConfiguration proxyConfig = client.getHttpClient().getProxyConfiguration();
        // A null or empty host means no proxy. Clearing the proxies first also drops any earlier
        // proxy setting on the client.
        proxyConfig.getProxies().clear();
        if ( config.proxyHost()!= null && !config.proxyHost().isEmpty()) {
            HttpProxy proxy = new HttpProxy(config.proxyHost(), config.proxyPort());
            proxyConfig.getProxies().add(proxy);
            client.getHttpClient().getAuthenticationStore().addAuthenticationResult(new BasicAuthentication.BasicResult(
                    proxy.getURI(), HttpHeader.PROXY_AUTHORIZATION, config.proxyUser(), config.proxyPassword()));
        }

        // At most this many connections to one server open at once while upgrading.
        client.getHttpClient().setMaxConnectionsPerDestination(config.connMaxTotal());

        // set idle timeout and connect timeout
        client.setMaxIdleTimeout(config.idleTimeout());
        // Both timeouts are in milliseconds. With the defaults, idle is 300000 ms (5 min) and
        // connect is 15000 ms (15 s).
        client.setConnectTimeout(config.connectionTimeout());

        // Now that we've configured the client, start the container.  This should start up the
        // client container and allow us to use it.
        try {
            // Start failures are rethrown unchecked, so activation fails instead of leaving an
            // unstarted container.
            container.start();
        } catch (Exception ee) {
            throw new WebSocketClientException(_resources.getString("WebSocketClientConnector.start_container_failed"), ee);
        }
    }


    /**
     * Deactivate the component.  Stops the client container and removes its lifecycle listener.
     *
     * @param context the component context
     */
    @Deactivate
    public void deactivate(ComponentContext context) {
        // A stop failure is only logged, so deactivation still goes on to detach the listener.
        try {
            container.stop();
        } catch (Exception ee) {
            _logger.error(_resources.getString("WebSocketClientConnector.stop_container_failed"));
        }

        // Removed only after stop, so lifeCycleStopped has already run and unregistered the
        // service.
        container.removeLifeCycleListener(containerLifecycleListener);
    }

    /**
     * Retrieves the Jetty Client Container, which can be used to retrieve client connections outside
     * of this bundle
     * @return the client container
     */
    public ClientContainer getContainer() {
        return container;
    }

    /**
     * Static mandatory reference; it must be bound before activate, which dereferences it.
     */
    @Reference
    public void setSslContextFactory (ISSLContextFactoryService sslContextFactory) {
        secAdminSslContextFactory = sslContextFactory;
    }

    public void unsetSslContextFactory (ISSLContextFactoryService sslContextFactory) {
        secAdminSslContextFactory = null;
    }

    /**
     * Must be bound before activate, which calls bindConfigurationToBundle on it.
     */
    @Reference
    public void setSecurityUtils(ISecurityUtils secUtilsService) {
        secUtils = secUtilsService;
    }

    public void unsetSecurityUtils(ISecurityUtils secUtilsService) {
        secUtils = null;
    }

    /**
     * Helper class to register the WebSocketClient Container.
     */
    static class ContainerLifecycleListener implements LifeCycle.Listener {
        private static Logger  _listenerLogger = LoggerFactory.getLogger(ContainerLifecycleListener. class);

        private  BundleContext   bc;
        private  ServiceRegistration<?> serviceRegistration;

        public ContainerLifecycleListener(BundleContext context) {
            this.bc = context;
        }

        @Override
        public void lifeCycleStarting(LifeCycle event) {

        }

        /**
         * The event source is the container itself. It is registered as a WebSocketContainer under
         * this bundle's context, so the framework also drops it when the bundle stops.
         */
        @Override
        public void lifeCycleStarted(LifeCycle event) {
            // the client is started, we should register the client
            serviceRegistration = bc.registerService(WebSocketContainer.class.getName(), event, null);
            if (_listenerLogger.isDebugEnabled()) {
                _listenerLogger.debug("WebSocket Client Container registered");
            }
        }

        /**
         * Nothing has been registered yet on a failed start, so there is nothing to undo.
         */
        @Override
        public void lifeCycleFailure(LifeCycle event, Throwable cause) {


        }

        @Override
        public void lifeCycleStopping(LifeCycle event) {
        }

        @Override
        public void lifeCycleStopped(LifeCycle event) {
            // The null check makes repeated or start-less stops a no-op.
            if ( serviceRegistration != null ) {
                try {
                    serviceRegistration.unregister();
                    if (_listenerLogger.isDebugEnabled()) {
                        _listenerLogger.debug("WebSocket Client Container unregistered");
                    }
                } catch (IllegalStateException ee ) {
                    _listenerLogger.warn(WebSocketClientResources.getInstance().getString("WebSocketClientConnector.unregister_container_failed"),ee);
                }
                // Cleared so a later restart registers afresh.
                serviceRegistration = null;
            }
        }
    }
}
