/*
 * Abstract base for command classes that call the API through a shared APIClient. It holds the
 * protected apiClient and string constants for request and response keys, login action values,
 * status values and the JSON content type, so every subclass builds requests with the same
 * spellings.
 */
package com.veltalix.sso.api;

import com.veltalix.sso.apirest.APIClient;

public abstract class BaseKeeperCommand {

    //PARAMETERS
    public static final String ACTION_PARAMETER = "action";
    /**
     * Keys used in request and response JSON objects, e.g. COMMAND_PARAMETER names the field that
     * selects the server command.
     */
    public static final String CHANNEL_PARAMETER = "channel";
    public static final String CHANNEL_UID_PARAMETER = "channel_uid";
    public static final String CODE_PARAMETER = "code";
    public static final String COMMAND_PARAMETER = "command";
    public static final String ERROR_PARAMETER = "error";
    public static final String INCLUDE_PARAMETER = "include";
    public static final String KEY_ID_PARAMETER = "key_id";
    public static final String LOCALE_PARAMETER = "locale";
    public static final String MESSAGE_PARAMETER = "message";
    public static final String PASSWORD_PARAMETER = "password";
    public static final String REGION_PARAMETER = "region";
    public static final String RESULT_PARAMETER = "result";
    public static final String RESULT_CODE_PARAMETER = "result_code";
    public static final String SESSION_TOKEN_PARAMETER = "session_token";
    public static final String SSO_INSTANCE_ID_PARAMETER = "sso_instance_id";
    public static final String SSO_SERVICE_PROVIDER_ID_PARAMETER = "sso_service_provider_id";
    public static final String SSO_SERVICE_PROVIDER_NAME_PARAMETER = "sso_service_provider_name";
    public static final String SUB_CHANNEL_PARAMETER = "sub_channel";
    public static final String TRANSMISSION_KEY_PARAMETER = "transmission_key";
    public static final String USERNAME_PARAMETER = "username";


    /**
     * Values of the action field in login flows. TWO_FA_ERROR_ACTION has the same text as
     * ERROR_PARAMETER, but one is a value and the other a key.
     */
    public static final String LOGGED_IN_ACTION = "logged_in";
    public static final String REQUIRE_DEVICE_APPROVAL_ACTION = "require_device_approval";
    public static final String REQUIRE_DEVICE_APPROVAL_CHANNEL_ACTION = "require_device_approval_channel";
    public static final String REQUIRE_2FA_ACTION = "require_2fa";
    public static final String REQUIRE_2FA_FOR_DUO_ACTION = "require_2fa_for_duo";
    public static final String REQUIRE_2FA_CHANNEL_ACTION = "require_2fa_channel";
    public static final String START_LOGIN_ACTION = "start_login";
    public static final String TWO_FA_APPROVED_ACTION = "approved";
    public static final String TWO_FA_ERROR_ACTION = "error";
    public static final String TWO_FA_REJECTED_ACTION = "rejected";
    public static final String TWO_FA_WAIT_ACTION = "wait";
    public static final String WAIT_FOR_2FA_ACTION = "wait_for_2fa";


    /**
     * Values of the result field. FAIL_STATUS matches the "fail" that APIEncryptedService writes
     * into its own failure objects.
     */
    public static final String FAIL_STATUS = "fail";
    public static final String INVALID_CODE_STATUS = "invalid_code";
    public static final String KEY_STATUS = "key";
    public static final String SUCCESS_STATUS = "success";
    public static final String UNAUTHORIZED_STATUS = "unauthorized";

    public static final String JSON_CONTENT_TYPE = "application/json";

    /**
     * Set once by the constructor; subclasses send their requests through it.
     */
    protected final APIClient apiClient;


    public BaseKeeperCommand(APIClient apiClient) {
        this.apiClient = apiClient;
    }
}
