/*
 * Lists the deployment regions, each with a numeric id, a base host name and a region group, and
 * resolves a region from an id or a name. getUrl adds an environment prefix read from the injected
 * Configuration's instance properties.
 */
package com.veltalix.webservers.config;

import com.veltalix.sso.SsoConnect;

/**
 * Enum of the list of regions keeper is deployed in
 *
 */
public enum Region {

    eu(1, "veltalix.eu", 0),
    us(2, "veltalix.com", 0),
    usgov(3, "govcloud.veltalix.us", 3),
    au(4, "veltalix.com.au", 0),
    jp(5, "veltalix.jp", 0),
    ca(6, "veltalix.ca", 0),;

    private final int id;
    private final int regionGroup;
    private final String url;

    /**
     * The arguments are ordered id, url, group. For example usgov is id 3 with group 3, while
     * every other region has group 0.
     */
    Region(int id, String url, int regionGroup) {
        this.id = id;
        this.regionGroup = regionGroup;
        this.url = url;
    }

    /**
     * Scans all constants in turn; an unknown id throws IllegalStateException rather than
     * returning null.
     */
    public static Region lookup(int regionId) {
        for (Region region : values()) {
            if (region.getId() == regionId) {
                return region;
            }
        }
        throw new IllegalStateException("Invalid region: " + regionId);
    }

    /**
     * Names are compared case-sensitively with the constant names, and "go" is an extra alias for
     * usgov. A null or unmatched string throws.
     */
    public static Region lookup(String regionString) {
        if ("go".equals(regionString)) return usgov;
        for (Region region : values()) {
            if (region.name().equals(regionString)) {
                return region;
            }
        }
        throw new IllegalStateException("Invalid region: " + regionString);
    }

    public int getId() {
        return id;
    }

    public int getRegionGroup() {
        return regionGroup;
    }

    public String getUrl() {
        // The global injector is read on every call, so SsoConnect.injector must already be set
        // before any URL is requested.
        String environment = SsoConnect.injector.getInstance(Configuration.class).getInstanceProperties().getProperty("environment");
        // A missing or "prod" environment uses the base host; otherwise it is prefixed, so "dev"
        // gives "dev.veltalix.com" for us.
        if (environment == null || "prod".equals(environment)) {
            return url;
        } else {
            return environment + "." + url;
        }
    }

}
