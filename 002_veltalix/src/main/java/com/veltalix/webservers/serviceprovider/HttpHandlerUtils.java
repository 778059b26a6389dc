/*
 * Shared helpers for the SAML handlers: rendering Mustache pages from the working directory,
 * writing JSON replies, building and parsing the comma-separated RelayState that carries request
 * options through the IdP round trip, restricting dest and key values, and packing JSON into
 * Base64url path tokens. makeRelayState sanitizes values before encoding them, and
 * AfterIdpLogoutHandler sanitizes dest again after parseRelayState, so dest is checked on both
 * legs. The instance holds only the working directory, and the rest is constant tables.
 */
package com.veltalix.webservers.serviceprovider;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.json.JSONObject;

@Singleton
public class HttpHandlerUtils {

    private static final Logger logger = LogManager.getLogger(HttpHandlerUtils.class);
    private static final String PATH_FOR_HTML_FILE = "static";
    public static  final String RESULT = "result";
    public static  final String SUCCESS = "success";
    public static  final String FAIL = "fail";
    public static  final String RS_RESULT_CODE = "result_code";
    public static  final String RS_NO_SAML_METADATA = "no_saml_metadata";
    public static  final String RS_INTERNAL_ERROR = "internal_error";
    public static  final String MESSAGE = "message";
    public static final String RELAY_STATE = "RelayState";
    public static final String RsBadRequest = "bad_request";
    public static final String RsEmailAttributeIsMissing = "email_is_missing";
    public static final String RsNoEnterpriseInfo = "no_enterprise_info";
    public static final String RsEnterpriseAddUser = "enterprise_add_user";
    public static final String RsBadRequestMessage = "Bad request";
    public static final String RsUserNotEnrolled = "Is not enrolled in Company SSO Login";
    private final String workingDirectory; // base directory of the static page templates

    /**
     * The only accepted dest values; sanitizeParameterValue maps anything else to "vault", and
     * AfterIdpLogoutHandler turns the entries starting with "app" into custom-scheme redirects.
     */
    private static final Set<String> SSO_DESTINATIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "vault",
            "vault/beta",
            "console",
            "commander",
            "app.veltalix",
            "app.veltalix-sso-reg-login",
            "app.veltalix-sso-login",
            "app.veltalix-sso-logout",
            "app.veltalix-sso-adv-set-login",
            "vault/preview",
            "vault/sso"
    )));

    @Inject
    public HttpHandlerUtils(@Named("WorkingDirectory") String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    /**
     * Renders <workingDirectory>static/<pageName>; workingDirectory is joined without a separator,
     * so it must end with one. The varargs become Mustache scopes, so one map can supply every
     * template name.
     */
    public void returnPage(HttpServletResponse response, String pageName, Object... params) throws IOException {
        response.setContentType("text/html");
        response.setStatus(HttpServletResponse.SC_OK);
        response.setHeader("X-Frame-Options", "DENY");

        // A fresh factory is created on each call, so no compiled template is reused from one call
        // to the next.
        MustacheFactory mustacheFactory = new DefaultMustacheFactory();
        String filename = new File(workingDirectory + PATH_FOR_HTML_FILE + File.separator + pageName).toURI().toString();
        Mustache mustache = mustacheFactory.compile(filename);
        try (ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream()) {
            // The writer is closed before the buffer is read so all characters are flushed into
            // it; it encodes with the platform default charset.
            try (OutputStreamWriter writer = new OutputStreamWriter(byteArrayStream)) {
                mustache.execute(writer, params);
            }
            // The page is fully rendered before anything is written, so a template error throws
            // before any bytes reach the response body.
            try (InputStream source = new ByteArrayInputStream(byteArrayStream.toByteArray());
                 OutputStream body = response.getOutputStream();
            ) {
                copyStream(source, body);
            }
        }
    }

    /**
     * Writes the JSON text with status 303; an IOException is logged rather than thrown, so
     * callers cannot tell whether the write succeeded.
     */
    public void respond(HttpServletResponse response, JSONObject json) {
        try {
            response.setContentType("application/json");
            response.setStatus(HttpServletResponse.SC_SEE_OTHER);
            response.getWriter().write(json.toString());
        } catch (IOException e) {
            logger.error("unable to respond {}", json, e);
        }
    }

    /**
     * Copies in 10 KB chunks until read returns -1 and returns the total number of bytes copied.
     */
    private static long copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024 * 10];
        long count = 0;
        int n;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    // Parses relay state of the form "key=value,key,..." into a map; keys without a value map to "".
    public  Map<String, String> parseRelayState(String relayState) {
        Map<String, String> result = new HashMap<>();
        if (relayState != null) {
            // Example: "dest=vault,json" gives {dest=vault, json=""}; a later duplicate key
            // overwrites an earlier one, and a null relay state gives an empty map.
            for (String param: relayState.split(",")) {
                String[] values = param.split("=");
                result.put(values[0], values.length > 1 ? values[1] : "");
            }
        }
        return result;
    }

    /**
     * A true map value copies the request value after trimming and sanitizing, and false records
     * only the key as a flag; a key whose sanitized value is null is dropped. For example,
     * dest=console plus embedded gives "dest=console,embedded" in the map's iteration order, and
     * no matching parameters give "".
     */
    public String makeRelayState(Request baseRequest, Map<String, Boolean> acceptedParams) {
        StringBuilder relayState = new StringBuilder();

        for (Map.Entry<String, Boolean> entry: acceptedParams.entrySet()) {
            if (baseRequest.getParameter(entry.getKey()) != null) {
                if (entry.getValue()) {
                    String sanitizedValue = sanitizeParameterValue(entry.getKey(), baseRequest.getParameter(entry.getKey()).trim());
                    if (sanitizedValue != null) {
                        relayState.append(entry.getKey());
                        relayState.append("=");
                        relayState.append(sanitizedValue);
                        relayState.append(',');
                    }
                } else {
                    relayState.append(entry.getKey());
                    relayState.append(',');
                }
            }
        }
        if (relayState.length() > 0) {
            relayState.setLength(relayState.length() - 1);
        }

        return relayState.toString();
    }

    /**
     * A null value is returned unchanged; dest must be listed in SSO_DESTINATIONS or becomes
     * "vault"; key must decode as Base64url or becomes null, so makeRelayState drops it; all other
     * parameters pass unchanged.
     */
    public String sanitizeParameterValue(String param, String value) {
        if (value == null) {
            return value;
        }

        if ("dest".equals(param)) {
            if (SSO_DESTINATIONS.contains(value)) {
                return value;
            }
            else {
                logger.error("Invalid value sent by client for the 'dest' parameter: 'dest={}'.  Using default 'dest={}'",
                        value, "vault");
                return "vault";
            }
        }
        else if ("key".equals(param)) {
            try {
                Base64.getUrlDecoder().decode(value);
                return value;
            }
            catch (Exception ex) {
                logger.error("Invalid value for 'key' parameter.  Ignoring parameter: 'key={}", value);
                return null;
            }
        }
        else {
            return value;
        }
    }

    /**
     * Only when params has a non-null "key" entry is the response JSON encoded as unpadded
     * Base64url after "/login_token/"; otherwise the result is "", so a caller can append it
     * unconditionally.
     */
    public String getLoginToken(HttpServletRequest request, JSONObject response, Map<String, String> params) {
        if (params.get("key") != null) {
            return "/login_token/" + Base64.getUrlEncoder().withoutPadding().encodeToString(response.toString().getBytes());
        }
        return "";

    }

    /**
     * Serializes the map to JSON and returns "/error_token/" followed by that JSON as unpadded
     * Base64url, ready to append to a redirect URL.
     */
    public String getErrorToken(Map<String, Object> errorInfo){
        JSONObject errorData = new JSONObject(errorInfo);
        logger.debug("After login, returning error: " + errorData.toString());
        return "/error_token/" + Base64.getUrlEncoder().withoutPadding().encodeToString(errorData.toString().getBytes());
    }

    /* Tries the URL-safe Base64 alphabet first, then the standard one */
    public byte[] decodeBase64 (String inString) throws IllegalArgumentException {
        return decodeBase64(inString.getBytes());
    }

    /* Tries the URL-safe Base64 alphabet first, then the standard one */
    public byte[] decodeBase64 (byte[] inBytes) throws IllegalArgumentException {
        try {
            // The URL-safe decoder rejects '+' and '/', so standard-alphabet input falls through
            // to the second decoder; if that one also fails, its IllegalArgumentException reaches
            // the caller.
            return Base64.getUrlDecoder().decode(inBytes);
        } catch (IllegalArgumentException ex){
            return Base64.getDecoder().decode(inBytes);
        }

    }

}
