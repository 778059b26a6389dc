/*
 * Keeps a history of SAML request and response records as JSON objects, held in a FixedSizeQueue
 * created with capacity 16. Records come in either prebuilt or assembled by the static samlToJSON
 * from the individual SAML fields. getMessages hands out a list snapshot, and clearMessages
 * empties the history.
 */
package com.veltalix.sso;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.util.FixedSizeQueue;
import com.veltalix.util.TimeUtil;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

@Singleton
public class SamlResponseTracker {
    private static final Logger logger = LogManager.getLogger(SamlResponseTracker.class);
    /**
     * This is the capacity handed to the FixedSizeQueue that holds the history.
     */
    private static final int MAX_HISTORY = 16;

    public static final String MESSAGE_CATEGORY = "messageCategory";
    public static final String MESSAGE_TYPE = "messageType";
    public static final String USERNAME = "username";
    public static final String ENTITY_ID = "entityId";
    public static final String ISSUE_INSTANT = "issueInstant";
    public static final String IS_PARSED = "isParsed";
    public static final String IS_SIGNED = "isSigned";
    public static final String IS_SUCCESSFUL = "isSuccessful";
    public static final String IS_VALIDATED = "isValidated";
    public static final String ATTRIBUTES = "attributes";
    public static final String RELAY_STATE = "relayState";
    public static final String STATUS = "status";
    public static final String SAML_CONTENT = "samlContent";
    public static final String TIMESTAMP = "timestamp";
    public static final String REQUEST_TYPE = "Request";
    public static final String RESPONSE_TYPE = "Response";

    /**
     * Formats the timestamp key; a literal " UTC" is appended, because the pattern itself has no
     * zone.
     */
    public static final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final org.joda.time.format.DateTimeFormatter samlTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss 'UTC'");

    private FixedSizeQueue<JSONObject> messageHistory = new FixedSizeQueue<>(MAX_HISTORY);

    @Inject
    public SamlResponseTracker() {
    }

    /**
     * Stores the object as given and returns the same instance, so later changes the caller makes
     * also appear in the history.
     */
    public JSONObject addMessage(JSONObject request) {
        messageHistory.add(request);
        return request;
    }

    /**
     * Builds the record with samlToJSON, using the same argument order, then stores and returns
     * it.
     */
    public JSONObject addMessage(String requestOrResponse, String loginOrLogout, String username, String entityId, Instant issueInstant, boolean isSigned,
                                 boolean isParsed, boolean isValidated, boolean isSuccessful,
                                 String status, Map<String, String> attributes, Map<String, String> relayState, String samlMessageXML) {
        JSONObject obj = samlToJSON(requestOrResponse, loginOrLogout, username, entityId, issueInstant, isSigned, isParsed, isValidated, isSuccessful, status, attributes, relayState, samlMessageXML);
        messageHistory.add(obj);
        return obj;
    }

    public void clearMessages() {
        logger.info("Clearing SAML message history");
        messageHistory.clear();
    }

    /**
     * Static and stateless, so callers can build a record without storing it.
     */
    public static JSONObject samlToJSON( String requestOrResponse, String loginOrLogout, String username, String entityId, Instant issueInstant, boolean isSigned,
                                         boolean isParsed, boolean isValidated, boolean isSuccessful,
                                         String status, Map<String, String> attributes, Map<String, String> relayState, String samlMessageXML) {

        JSONObject samlMessage = new JSONObject();

        // The timestamp is the moment the record is built, in UTC; it is not the SAML issue
        // instant, which is stored under its own key.
        ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
        String myTimestamp = utc.format(timeFormatter) + " UTC";

        // The four flags are always written; org.json's put removes a key whose value is null, so
        // a null category, type, username, entity ID or status leaves that key out.
        samlMessage
            .put(TIMESTAMP, myTimestamp)
            .put(MESSAGE_CATEGORY, requestOrResponse)
            .put(MESSAGE_TYPE, loginOrLogout)
            .put(USERNAME, username)
            .put(ENTITY_ID, entityId)
            .put(IS_PARSED, isParsed)
            .put(IS_SUCCESSFUL, isSuccessful)
            .put(IS_VALIDATED, isValidated)
            .put(IS_SIGNED, isSigned)
            .put(STATUS, status);

        // Optional fields are added only when non-null, and the maps become nested JSON objects.
        if (issueInstant != null) {
            samlMessage.put(ISSUE_INSTANT, TimeUtil.toUTCString(issueInstant));
        }

        if (attributes != null) {
            samlMessage.put(ATTRIBUTES, new JSONObject(attributes));
        }

        if (relayState != null) {
            samlMessage.put(RELAY_STATE, new JSONObject(relayState));
        }

        if (samlMessageXML != null) {
            samlMessage.put(SAML_CONTENT, samlMessageXML);
        }

        return samlMessage;
    }

    /**
     * Each call returns a new list, but its elements are the stored JSONObject instances, not
     * copies.
     */
    public List<JSONObject> getMessages() {
        // Copy of the current message history
        return new ArrayList<>(messageHistory);
    }

}
