// Stand-in for the host's SSL context service API: only the member this project calls.
package com.ge.dspmicro.security.sslcontext.api;

import javax.net.ssl.SSLContext;

/**
 * Hands out SSL contexts set up by the host.
 */
public interface ISSLContextFactoryService {
    /**
     * @return the SSL context for client connections
     */
    SSLContext createClientSSLContext();
}
