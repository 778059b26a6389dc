package com.veltalix.sso.apirest.datatype;

/**
 * Values of an event's event_type field, written in lower snake case. Changing a string means it
 * no longer equals the type of that event. The INTERNAL_ values are the admin-scope counterparts
 * of the device approved, verified and rejected events. For SSO_SYNC, the message field is itself
 * an escaped JSON string, so it needs a second parse after the event is read. In it, the team
 * update maps are keyed by team uid with lists of emails, and unchanged lists arrive as empty
 * arrays.
 */
public class KeeperEvent {
	
	/**
	 * Sent by the client to connected devices when it generates new encryption keys (i.e. new user, or starts in when data_key is missing)
	 */
	public static final String ENCRYPTED_MESSAGE = "encrypted_message";
	
	/**
	 * Invite approved and the EPM account onboarding process is completed successfully
	 */
	public static final String DEVICE_APPROVED = "device_approved";
	
	/**
	 * New device verified, SSO users will see a new Keeper vault entry to login when the user clicks on the link supplied in the email
	 */
	public static final String DEVICE_VERIFIED = "device_verified";
	
	/**
	 * Keeper field received as part of the 2FA TOTP record
	 */
	public static final String RECEIVED_TOTP = "received_totp";
	
	/**
	 * SSO users and teams have been added/removed in KeeperAdmin console. 
	 * The edition or deletion of a list or a team will produce an event with event_type eq. "sso_sync" and a message field containing a json representation of the added, removed, update_add, update_del objects. 
	 * The follow is a sample string from this "message" field
	 * "{\"source_id\": 8300952, \"logged_source_service\": \"Test1\", \"removed\": {\"users\": [\"test1@example.com\", \"test2@example.com\"], \"teams\": []}, \"added\": {\"users\": [], \"teams\": []}, \"update_team_add\": {\"teamUid1\": [\"test1@example.com\"]}, \"update_team_del\": {\"teamUid2\": [\"test2@example.com\"]}}"
	 * The "message" field contains an escaped string json representation of the updates
	 * source_id: Represents the ID of the generic converter. It is used to identify that it is an SSO update source
	 * logged_source_service: Identifies the configuration profile name of the SSO service
	 * removed: is an object containing 2 array fields. 
	 *   users: array of emails address that were removed
	 *   teams: array of team_uid that were removed
	 * added: is an object containing 2 array fields. 
	 *   users: array of emails address that were added
	 *   teams: array of team_uid that were added
	 * update_team_add: is an Map<String, List<String> > represents a Map of Team userid to array of emails to add. These are users that were added to an SSO list mapped to a team
	 * update_team_del: is an Map<String, List<String> > represents a Map of Team userid to array of emails to remove. These are users that are removed from an SSO list mapped to a team
	 */
	public static final String SSO_SYNC = "sso_sync";
	
	/**
	 * scope: ADMIN only.
	 * ( Not an Email link ) nor display in the Security Report. 
	 * This event confirms that a device ( maybe created by the user or an Admin user ) was approved within KeeperAdmin console.
	 */
	public static final String INTERNAL_DEVICE_APPROVED = "internal_device_approved";
	
	/**
	 * scope: ADMIN only. 
	 * ( Not an Email link ) nor dispayed in the Security Report. 
	 * This event confirms that a device ( maybe created by the user ) was verified within KeeperAdmin console.
	 */
	public static final String INTERNAL_DEVICE_VERIFIED = "internal_device_verified";
	
	/**
	 * scope: ADMIN only.
	 * ( Not an Email link ) and not shown in the Security Audit Report. This event confirms that a device (maybe created by the user or an Admin user) was denied within KeeperAdmin.
	 */
	public static final String INTERNAL_DEVICE_VERIFICATION_CODE_REJECTED = "internal_device_verification_code_rejected";
	
	/**
	 * A websocket channel closed to a device
	 */
	public static final String MESSAGE_CHANNEL_CLOSED = "message_channel_closed";
	
	/**
	 * A websocket channel opened to a device
	 */
	public static final String MESSAGE_CHANNEL_OPENED = "message_channel_opened";
	
	/**
	 * A user is added
	 */
	public static final String USER_ADD = "user_add";
	
	/**
	 * A user is deleted
	 */
	public static final String USER_DELETE = "user_delete";
}
