// Stand-in for the host's metatype helper: hands on to bnd's Configurable.
package com.ge.dspmicro.security.metatype;

import aQute.bnd.annotation.metatype.Configurable;

import java.util.Dictionary;

/**
 * Turns configuration properties into a typed configuration interface.
 */
public final class MetaConfigurable {
    private MetaConfigurable() {
    }

    /**
     * Creates the configuration; the @Meta.AD defaults fill what is missing.
     *
     * @param type the configuration interface
     * @param properties the configuration properties
     * @param secure kept for the callers; not used by this stand-in
     * @return the configuration
     */
    public static <T> T createConfigurable(Class<T> type, Dictionary<String, ?> properties, boolean secure) {
        return Configurable.createConfigurable(type, properties);
    }
}
