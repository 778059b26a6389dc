/*
 * Guice singleton Properties holder; getClientVersion returns the client_version entry, or null
 * while nothing has loaded it.
 */
package com.veltalix.typesafety;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Properties;

@Singleton
public class BuildProperties extends Properties {
    private static final long serialVersionUID = 1L;

    @Inject
    public BuildProperties(){
    }

    public String getClientVersion(){
        return this.getProperty("client_version");
    }

}
