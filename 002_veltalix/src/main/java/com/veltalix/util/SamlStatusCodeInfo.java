/*
 * Turns a SAML status code URI into a JSON object that holds a short result code and an end-user
 * message, using one lookup table. getStatus chooses among three outcomes: a null URI gives the
 * shared missing-status object, a URI found in the table gives its entry, and any other URI gives
 * a newly built unknown-status object. getMessage and getResultCode each read one key of that
 * object. When the testing flag is on, the missing-status path is replaced by a random pick over
 * all outcomes, and isSuccessResultCode compares a result code with the single success code.
 */
package com.veltalix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Static access to friendly status info for SAML status codes, plus status code results used in Keeper SSO Connect code.
 * Each entry maps a status code to a JSONObject holding a result code and an end user message.
 */
public class SamlStatusCodeInfo {
    //@formatter:off

    public static final boolean INTERNAL_TESTING = false; //for Keeper internal testing, doesn't affect customers

    /**
     * Every status object stores its message and its result code under these two keys, and
     * getMessage and getResultCode read the same keys.
     */
    public static final String MESSAGE = "message";
    public static final String RESULT_CODE = "result_code";
    /**
     * Result code and message given to a caller that supplied no status URI at all.
     */
    public static final String NO_STATUS_CODE = "no_saml_status";
    public static final String NO_STATUS_MESSAGE = "The caller did not provide a response status";
    /**
     * The only result code isSuccessResultCode accepts; the table's Success entry uses it.
     */
    public static final String SUCCESS_RESULT_CODE = "saml_success";
    /**
     * Put in front of an unrecognized URI to form both the message and the result code of an
     * unknown status.
     */
    public static final String UNKNOWN_STATUS_PREFIX = "unknown_SAML_status_code_";
    /**
     * One shared instance is returned for every null URI, so any change a caller makes to it is
     * seen by later callers.
     */
    public static final JSONObject MISSING_STATUS = new JSONObject().put(RESULT_CODE, NO_STATUS_CODE).put(MESSAGE, NO_STATUS_MESSAGE);

    /**
     * Filled by the instance initializer of an anonymous HashMap subclass. Lookup is a plain get,
     * so a URI must match a key exactly, case included. The map and its values are mutable, and
     * getStatus hands out these very objects rather than copies.
     */
    public static final Map<String,JSONObject> STATUS_CODE_MESSAGES = new HashMap<String,JSONObject>() {
        // Needed because HashMap is Serializable, and so is this anonymous subclass.
        private static final long serialVersionUID = 1L;
        {
            put("urn:oasis:names:tc:SAML:2.0:status:AuthnFailed", new JSONObject().put(RESULT_CODE, "saml_authorization_failed").put(MESSAGE, "SSO login was not successful"));
            put("urn:oasis:names:tc:SAML:2.0:status:InvalidAttrNameOrValue", new JSONObject().put(RESULT_CODE, "saml_invalid_attr_name_value").put(MESSAGE, "SSO request failed: the IDP did not recognize part of the message from Keeper SSO Connect"));
            put("urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy", new JSONObject().put(RESULT_CODE, "saml_invalid_nameid_policy").put(MESSAGE, "SSO request failed: the IDP does not accept the name identifier policy used by Keeper SSO Connect"));
            put("urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext", new JSONObject().put(RESULT_CODE, "saml_no_authn_context").put(MESSAGE, "SSO request failed: The IDP is unable to to accommodate the authentication context provided by Keeper SSO Connect"));
            put("urn:oasis:names:tc:SAML:2.0:status:NoAvailableIDP", new JSONObject().put(RESULT_CODE, "saml_no_available_idp").put(MESSAGE, "SSO request failed: None of the IDPs requested by Keeper SSO Connect are available"));
            put("urn:oasis:names:tc:SAML:2.0:status:NoPassive", new JSONObject().put(RESULT_CODE, "saml_no_passive").put(MESSAGE, "SSO login failed: The IDP can not or will not authenticate the user in passive mode"));
            put("urn:oasis:names:tc:SAML:2.0:status:NoSupportedIDP", new JSONObject().put(RESULT_CODE, "saml_no_supported_idp").put(MESSAGE, "SSO request failed: None of the IDPs requested by Keeper SSO Connect are supported"));
            put("urn:oasis:names:tc:SAML:2.0:status:PartialLogout", new JSONObject().put(RESULT_CODE, "saml_partial_logout").put(MESSAGE, "SSO logout error: The user is partially logged out but the IDP is unable to completely logout the user from all sessions"));
            put("urn:oasis:names:tc:SAML:2.0:status:ProxyCountExceeded", new JSONObject().put(RESULT_CODE, "saml_proxy_count_exceeded").put(MESSAGE, "SSO login failed: The IDP cannot authenticate the user and is unable to forward the request to another processor"));
            put("urn:oasis:names:tc:SAML:2.0:status:RequestDenied", new JSONObject().put(RESULT_CODE, "saml_request_denied").put(MESSAGE, "SSO request failed: The IDP refused to authenticate the user for its own reasons"));
            put("urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported", new JSONObject().put(RESULT_CODE, "saml_request_unsupported").put(MESSAGE, "SSO request failed: The IDP does not know how to respond to the request from Keeper SSO Connect"));
            put("urn:oasis:names:tc:SAML:2.0:status:RequestVersionDeprecated", new JSONObject().put(RESULT_CODE, "saml_request_version_deprecated").put(MESSAGE, "SSO request failed: The IDP does not know how to process requests using the protocol version requested by Keeper SSO Connect"));
            put("urn:oasis:names:tc:SAML:2.0:status:RequestVersionTooHigh", new JSONObject().put(RESULT_CODE, "saml_request_version_too_high").put(MESSAGE, "SSO request failed: The SAML protocol used in the Keeper SSO Connect request is too new for this IDP"));
            put("urn:oasis:names:tc:SAML:2.0:status:RequestVersionTooLow", new JSONObject().put(RESULT_CODE, "saml_request_version_too_low").put(MESSAGE, "SSO request failed: The SAML protocol used in the Keeper SSO Connect request is too old for this IDP"));
            put("urn:oasis:names:tc:SAML:2.0:status:Requester", new JSONObject().put(RESULT_CODE, "saml_requester_error").put(MESSAGE, "SSO request failed: The SAML request sent by Keeper SSO Connect was not formatted or constructed properly"));
            put("urn:oasis:names:tc:SAML:2.0:status:ResourceNotRecognized", new JSONObject().put(RESULT_CODE, "saml_resource_not_recognized").put(MESSAGE, "SSO request failed: The SAML request sent by Keeper SSO Connect referenced an unknown resource"));
            put("urn:oasis:names:tc:SAML:2.0:status:Responder", new JSONObject().put(RESULT_CODE, "saml_responder_error").put(MESSAGE, "SSO request failed: The IDP contacted by Keeper SSO Connect encountered an internal error.  Please check the IDP logs."));
            // The one table entry whose result code counts as success.
            put("urn:oasis:names:tc:SAML:2.0:status:Success", new JSONObject().put(RESULT_CODE, SUCCESS_RESULT_CODE).put(MESSAGE, "SSO login or logout succeeded"));
            put("urn:oasis:names:tc:SAML:2.0:status:TooManyResponses", new JSONObject().put(RESULT_CODE, "saml_too_many_responses").put(MESSAGE, "SSO request failed: The IDP does not know how to construct a response message with so many response parts"));
            put("urn:oasis:names:tc:SAML:2.0:status:UnknownAttrProfile", new JSONObject().put(RESULT_CODE, "saml_unknown_attr_profile").put(MESSAGE, "SSO request failed: The IDP does not understand part of an attribute profile sent by Keeper SSO Connect"));
            put("urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal", new JSONObject().put(RESULT_CODE, "saml_unknown_principal").put(MESSAGE, "SSO request failed: The IDP does not recognize the principal in the request from Keeper SSO Connect"));
            put("urn:oasis:names:tc:SAML:2.0:status:UnsupportedBinding", new JSONObject().put(RESULT_CODE, "saml_unsupported_binding").put(MESSAGE, "SSO request failed: The IDP does not support the protocol binding used in the request from Keeper SSO Connect"));
            put("urn:oasis:names:tc:SAML:2.0:status:VersionMismatch", new JSONObject().put(RESULT_CODE, "saml_version_mismatch").put(MESSAGE, "SSO request failed: The version of the request message sent by Keeper SSO Connect did not match the expected version"));

            // below are status codes not used in SAML itself, just for Keeper's internal use
            put("response_not_signed", new JSONObject().put(RESULT_CODE, "response_not_signed").put(MESSAGE, "All SAML Responses must be signed by the IDP")); // all SAML responses must be signed
            // This key is a plain phrase rather than a URI, so a caller must pass exactly this
            // text to reach this entry.
            put("Invalid user session", new JSONObject().put(RESULT_CODE, "invalid_user_session").put(MESSAGE, "Invalid user session"));
        }
    };

    /**
     * Package-private and empty, because every member is static and no instance is needed.
     */
    SamlStatusCodeInfo () {}

    /** Is this a successful result code? */
    public static boolean isSuccessResultCode(String resultCode) {
        // Neither a missing status nor an unknown-prefixed code counts as success. A null
        // resultCode throws NullPointerException.
        return resultCode.equals(SUCCESS_RESULT_CODE);
    }

    /** Get end user friendly status message from a saml status code uri */
    public static String getMessage(String statusCodeUri) {
        // Never null for any input, because each of the three outcomes of getStatus carries a
        // message key; for an unknown URI "x" this returns "unknown_SAML_status_code_x".
        return getStatus(statusCodeUri).getString(MESSAGE);
    }

    /** Get a result code, usually an underscored-string version of the message */
    public static String getResultCode(String statusCodeUri) {
        // Same path as getMessage but reads the result code; for example, the AuthnFailed URI
        // gives "saml_authorization_failed".
        return getStatus(statusCodeUri).getString(RESULT_CODE);
    }

    /** return a JSONObject with result_codes and message keys */
    public static JSONObject getStatus(String statusCodeUri) {
        // no status code was supplied by the caller
        if (statusCodeUri == null) {
            // With the testing flag off, this returns the shared MISSING_STATUS object.
            return getMissingStatusResponse();
        }

        // Exact-match lookup: a URI that differs only in case or whitespace falls through to the
        // unknown branch.
        JSONObject info = STATUS_CODE_MESSAGES.get(statusCodeUri);
        if (info == null) {
            // Built anew on each call, so two calls never return the same instance.
            return getUnknownStatusResponse(statusCodeUri);
        }

        // Returns the table's own object, not a copy.
        return info;
    }

    public static JSONObject getRandomStatus() {
        // For internal testing: get a random result, including the missing and unknown status responses
        Random generator = new Random();
        Collection<JSONObject> values = STATUS_CODE_MESSAGES.values();
        // Two extra slots follow the table entries: the next-to-last index means missing status
        // and the last means unknown status. With 25 table entries, max is 27, so 25 gives
        // missing, 26 gives unknown, and 0 to 24 index the values.
        int max = values.size() + 2;
        int rand = generator.nextInt(max);

        if (rand == max - 2) {
            return getMissingStatusResponse();
        } else if (rand == max - 1) {
            return getUnknownStatusResponse("fake:uri:for:testing:status");
        }
        // The list follows HashMap iteration order, which is not specified, so a given index need
        // not pick the same entry from run to run.
        List<JSONObject> valuesList = new ArrayList<>(values); 
        return valuesList.get(rand);
    }

    /**
     * With the flag off, this always returns MISSING_STATUS; with it on, it returns a random
     * outcome from getRandomStatus.
     */
    public static JSONObject getMissingStatusResponse() {
        return INTERNAL_TESTING
                ? getRandomStatus() : MISSING_STATUS;
    }

    public static JSONObject getUnknownStatusResponse(String statusCodeUri) {
        // Message and result code are both the prefix plus the raw URI; for example, "foo:bar"
        // gives "unknown_SAML_status_code_foo:bar" for each, and isSuccessResultCode never accepts
        // that.
        return new JSONObject().put(MESSAGE, UNKNOWN_STATUS_PREFIX + statusCodeUri).put(RESULT_CODE, UNKNOWN_STATUS_PREFIX + statusCodeUri);
    }
}
