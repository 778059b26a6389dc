/*
 * Stand-in of the cloud backend of the SSO service, for development and tests; not the real backend.
 * This file starts the program so that it trusts the stand-in's server key.
 */
package com.veltalix.stubs.cloud;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

/**
 * Starts the SSO service against a running stand-in: puts the stand-in's server key in place of
 * the program's built-in key with the stand-in's key id, points the JVM at the stand-in's trust
 * store and hosts file (unless set on the command line), then calls the program's main with the
 * remaining arguments. Development and tests only; the program's own code stays unchanged.
 * <p>
 * Usage: {@code java -cp <program classpath>:<this jar> com.veltalix.stubs.cloud.Launcher
 * <stand-in data directory> [program arguments]}. The program reads {@code environment} and
 * {@code transmission.public.key} from ssoconnect.properties in its working directory (see the
 * stand-in's -programDir).
 */
public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Properties stub = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(args[0]).resolve("cloud-stub.properties"))) {
            stub.load(in);
        }
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", stub.getProperty("trust_store"));
            System.setProperty("javax.net.ssl.trustStorePassword", stub.getProperty("trust_store_password"));
        }
        if (System.getProperty("jdk.net.hosts.file") == null) {
            System.setProperty("jdk.net.hosts.file", stub.getProperty("hosts_file"));
        }

        String[] publicKeys = (String[]) Class.forName("com.veltalix.util.KeeperEncryption")
                .getField("PUBLIC_KEYS").get(null);
        publicKeys[Integer.parseInt(stub.getProperty("key_id"))] = stub.getProperty("server_public_key");

        Class.forName("com.veltalix.sso.SsoConnect").getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }
}
