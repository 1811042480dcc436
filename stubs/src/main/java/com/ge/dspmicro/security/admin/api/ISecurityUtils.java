// Stand-in for the host's security admin API: only the member this project calls.
package com.ge.dspmicro.security.admin.api;

/**
 * Security helpers of the host.
 */
public interface ISecurityUtils {
    /**
     * Binds a configuration to a bundle so that only that bundle sees it.
     *
     * @param pid the configuration PID
     * @param location the bundle location
     */
    void bindConfigurationToBundle(String pid, String location);
}
