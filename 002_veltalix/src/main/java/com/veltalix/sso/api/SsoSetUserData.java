/*
 * Pushes a user's stored password data to the cloud with an sso_set_user_data request and
 * reconciles the local record with the reply. A success stores the returned revision and
 * verification code through UserDAO; an out_of_sync failure runs a full SsoSync and copies the
 * synced data and revision into the caller's DTO; an invalid_client_version failure is passed to
 * StatusTracker. save always returns the response object, sometimes with fields rewritten.
 */
package com.veltalix.sso.api;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.sso.StatusTracker;
import com.veltalix.sso.database.UserDAO;
import com.veltalix.sso.database.UserDTO;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

@Singleton
public class SsoSetUserData {
	private static final Logger logger = LogManager.getLogger(SsoSetUserData.class);
	private final APIEncryptedService apiEncryptedService;
	private final UserDAO userDAO;
	private final SsoSync ssoSync;
	private final StatusTracker statusTracker;

	/**
	 * Request and response field names, result values and result codes used by save.
	 */
	public static final String FIELD_ADDITIONAL_INFO = "additional_info";
	public static final String FIELD_COMMAND = "command";
	public static final String FIELD_ERROR_CODE = "error_code";
	public static final String FIELD_MESSAGE = "message";
	public static final String FIELD_PASSWORD_DATA = "password_data";
	public static final String FIELD_RESULT = "result";
	public static final String FIELD_RESULT_CODE = "result_code";
	public static final String FIELD_REVISION = "revision";
	public static final String FIELD_USER_DATA = "user_data";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_VERIFICATION_CODE = "verification_code";
	public static final String RESPONSE_FAIL = "fail";
	public static final String RESPONSE_SUCCESS = "success";
	public static final String COMMAND_SSO_SET_USER_DATA = "sso_set_user_data";
	public static final String ERROR_INVALID_CLIENT_VERSION = "invalid_client_version";
	public static final String ERROR_OUT_OF_SYNC = "out_of_sync";
	public static final String ERROR_SSO_SYNCH_ERROR = "sso_synch_error";

	@Inject
	public SsoSetUserData(final APIEncryptedService apiEncryptedService,
						  final UserDAO userDAO,
						  final SsoSync ssoSync,
						  final StatusTracker statusTracker) {
		this.apiEncryptedService = apiEncryptedService;
		this.userDAO = userDAO;
		this.ssoSync = ssoSync;
		this.statusTracker = statusTracker;
	}


	public JSONObject save(final UserDTO userDTO) {

		JSONObject request = new JSONObject()
				.put(FIELD_COMMAND, COMMAND_SSO_SET_USER_DATA)
				.put(FIELD_PASSWORD_DATA, userDTO.getData());

		// When user data is present, the request carries it with revision 0; otherwise it sends
		// the DTO's own revision.
		if (userDTO.getUserData().isPresent() ){
			request
				.put(FIELD_USERNAME, userDTO.getUsername())
				.put(FIELD_USER_DATA,  userDTO.getUserData().get())
				.put(FIELD_REVISION,  0);
		} else {
			request
				.put(FIELD_USERNAME, userDTO.getUsername())
				.put(FIELD_REVISION,  userDTO.getRevision());
		}

		JSONObject response = apiEncryptedService.send(request);
		logger.debug(response.toString());
		switch (response.optString(FIELD_RESULT)) {
			case SsoSetUserData.RESPONSE_SUCCESS:
				// getLong throws a JSONException if a success reply lacks a revision, and then
				// update is not reached.
				userDTO.setRevision(response.getLong(FIELD_REVISION));
				// A missing verification code is stored as null rather than an empty string.
				userDTO.setVerificationCode(response.optString(FIELD_VERIFICATION_CODE, null));
				userDAO.update(userDTO);
				return response;

			case SsoSetUserData.RESPONSE_FAIL:
				// On out_of_sync a full sync runs and the DTO takes the synced data and revision.
				// A new user that the cloud already holds is taken as synced, so the response is
				// rewritten to success; an update made from an older copy was not saved and stays a
				// failure, and the next attempt starts from the synced copy. Update is not called here.
				if (SsoSetUserData.ERROR_OUT_OF_SYNC.equals(response.optString(FIELD_RESULT_CODE))) {
					logger.info("user data out of sync, re-syncing");
					// The re-read below depends on this sync having written the user's current row
					// to the DAO.
					ssoSync.sync(true);
					final Optional<UserDTO> syncedUser = userDAO.get(userDTO.getUsername());
					if (syncedUser.isPresent()) {
						userDTO.setData(syncedUser.get().getData());
						userDTO.setRevision(syncedUser.get().getRevision());
						if (userDTO.getUserData().isPresent()) {
							response.put(FIELD_RESULT, RESPONSE_SUCCESS);
						}
						return response;
					} else {
						// The result stays fail; message and result_code are replaced with a sync
						// error so the caller sees why.
						logger.error("error saving password information - user not present after sync: {}", userDTO.getUsername());
						response.put(FIELD_MESSAGE, "Error synchronizing with Keeper");
						response.put(FIELD_RESULT_CODE, ERROR_SSO_SYNCH_ERROR);
						return response;
					}
				}

				if (SsoSetUserData.ERROR_INVALID_CLIENT_VERSION.equals(response.optString(FIELD_RESULT_CODE))) {
					// The overall status becomes invalid_client_version; the failure still falls
					// through to the log and is returned.
					statusTracker.setOverallStatus(response.optString(FIELD_RESULT_CODE));
				}

				logger.info("error saving password information: {}, {}, {}, {}, {}",
						userDTO.getUsername(),
						response.optString(FIELD_RESULT_CODE),
						response.optString(FIELD_ERROR_CODE),
						response.optString(FIELD_MESSAGE),
						response.optString(FIELD_ADDITIONAL_INFO));
				return response;
		}

		// Reached for any result other than success or fail, including a missing one, which
		// optString reads as an empty string.
		logger.error("Invalid result from Keeper: " + response.toString());
		return response;
	}
}
