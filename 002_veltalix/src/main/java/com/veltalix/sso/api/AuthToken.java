/*
 * Immutable value object for the three longs decoded from an auth token: a service provider id, an
 * instance id and a time value, all set once in the constructor.
 */
package com.veltalix.sso.api;

public class AuthToken {

    private final long ssoServiceProviderId;
    private final long instanceId;
    private final long time;

    public AuthToken(long ssoServiceProviderId, long instanceId, long time) {
        this.ssoServiceProviderId = ssoServiceProviderId;
        this.instanceId = instanceId;
        this.time = time;
    }

    public long getSsoServiceProviderId() {
        return ssoServiceProviderId;
    }

    public long getInstanceId() {
        return instanceId;
    }

    public long getTime() {
        return time;
    }
}
