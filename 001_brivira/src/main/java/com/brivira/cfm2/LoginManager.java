package com.brivira.cfm2;

import com.brivira.utils.MessageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides methods to manage the login and logout of the HSM session.
 */
public class LoginManager 
{
	private final static Logger logger = LogManager.getLogger("LoginManager");

	/**
	 * Gives the source of credentials
	 * <p>
	 *  CS_PROPERTY_FILE - Credentials taken from HsmCredentials.properties in the classpath <br>
	 *  CS_SYSTEM_PROPERTIES - Credentials are System.properties <br>
	 *  CS_ENVIRONMENT_VARIABLES - Credentials are taken from environment variables <br>
	 *  CS_MANUAL - Credentials are provided manually <br>
	 * <p>
	 * 
	 */
	public enum CredentialSource {
		CS_INVALID,
		CS_PROPERTY_FILE,
		CS_SYSTEM_PROPERTIES,
		CS_ENVIRONMENT_VARIABLES,
		CS_MANUAL,
	};

	private int appid;
	private int sessionid;
	private static String partition;
	/**
	 * Login state and partition are static and shared, while appid and sessionid belong to the
	 * instance.
	 */
	private static boolean loggedIn;
	private static boolean disconnected = false;		// Set when the session was torn down
	private static int disconnectedStatus;

	private static final String HSM_PARTITION = "HSM_PARTITION";
	private static final String HSM_USER = "HSM_USER";
	private static final String HSM_PASSWORD = "HSM_PASSWORD";

	private static void setPartition(String partition) {
		LoginManager.partition = partition;
	}

	private static volatile LoginManager theInstance = null;
	/**
	 * lastCredentialsSource changes only on logout, so it records how the previous session was
	 * made.
	 */
	private static CredentialSource credentialSource = CredentialSource.CS_INVALID,
			lastCredentialsSource = CredentialSource.CS_INVALID;

	/**
	 * Double-checked locking depends on theInstance being volatile.
	 */
	public static final LoginManager getInstance() {
		if (theInstance == null) {
			synchronized(LoginManager.class) {
				if (theInstance == null) {
					theInstance = new LoginManager();
				}
			}
		}
		return theInstance;
	}

	static final LoginManager getInstanceWithLogin() throws CFM2Exception {
		LoginManager hsm = null;

		synchronized(LoginManager.class) {
			hsm = getInstance();

			// After uninitialize with disconnect set, a manual session is not rebuilt. Callers get
			// the stored status until a successful login clears disconnected.
			if ((lastCredentialsSource == CredentialSource.CS_MANUAL) && disconnected) { 
				throw new CFM2Exception(disconnectedStatus, "getInstanceWithLogin");
			}

			// Only non-manual sources log in again automatically, because manual credentials are
			// not kept.
			if ((lastCredentialsSource != CredentialSource.CS_MANUAL) && !hsm.isLoggedIn()) {
				try {
					hsm.login();
				}
				catch (IllegalArgumentException e) {
					// No credentials found: report it as a failed login
					throw new CFM2Exception(Util.LOGIN_RET_NO_CREDENTIALS_FOUND, "login");
				}
			}

		}

		return hsm;
	}

	private LoginManager() {
	}

	/**
	 * Attempts to log in to the HSM using credentials from HsmCredentials.properties in the classpath,
	 * the system properties or the environment variables, in that order.
	 * Throws IllegalArgumentException if no credentials can be found
	 * 
	 * @throws CFM2Exception 
	 * 
	 */
	public void login() throws IllegalArgumentException, CFM2Exception
	{
		Properties prop = null;
		
		String partname = null;
		String username = null;
		String password = null;
		CredentialSource credentialSrc = CredentialSource.CS_INVALID;


		logger.info("Looking for credentials in HsmCredentials.properties");

		InputStream input = this.getClass().getClassLoader().getResourceAsStream("HsmCredentials.properties");

		try {
			if (input != null) {
				try {
					prop = new Properties();
					prop.load(input);
				}
				catch (IOException e) {
					logger.info("HsmCredentials.properties not found in CLASSPATH");
				}
			}
			// A file with all three keys is chosen even if a value is empty. The empty value then
			// fails the check below with no fallback to other sources.
			if (prop != null && prop.containsKey(HSM_PARTITION) && prop.containsKey(HSM_USER) && prop.containsKey(HSM_PASSWORD)) {			
				partname = prop.getProperty(HSM_PARTITION);
				username = prop.getProperty(HSM_USER);
				password = prop.getProperty(HSM_PASSWORD);
				credentialSrc = CredentialSource.CS_PROPERTY_FILE;
			}
			else {
				logger.info("Looking for credentials in System.properties");

				partname = System.getProperty("HSM_PARTITION");
				username = System.getProperty("HSM_USER");
				password = System.getProperty("HSM_PASSWORD");
				if (goodCredentials(partname, username, password)) {
					// All good data. Use specific constant
					credentialSrc = CredentialSource.CS_SYSTEM_PROPERTIES;
				}
				else {
					// Any bad data and it is all bad. No mixing!
					logger.info("Looking for credentials in System.env");

					partname = System.getenv("HSM_PARTITION");
					username = System.getenv("HSM_USER");
					password = System.getenv("HSM_PASSWORD");
					// We'll test if they are good in a moment...
					credentialSrc = CredentialSource.CS_ENVIRONMENT_VARIABLES;	
				}
			}

			if (goodCredentials(partname, username, password)) {
				setPartition(partname);
			}
		}
		finally {
			if (input != null) { 
				try {
					input.close();
				} catch (IOException e) {
					logger.catching(e);
				}
			}
		}

		if (!goodCredentials(partname, username, password)) {
			throw new IllegalArgumentException(MessageUtil.getError("CREDENTIALS_NOT_FOUND"));
		}

		login (partname, username, password, credentialSrc);
	}

	private boolean goodCredentials(String partname, String username, String password) {
		boolean result = true; 			// Assume good credentials.

		// Any of them "missing" (null or empty string) makes the credentials wrong!
		if (password == null || password.isEmpty()) {
			result = false;
		}
		if (partname == null || partname.isEmpty()) {
			result = false;
		}
		if (username == null || username.isEmpty()) {
			result = false;
		}
		return result;
	}

	/**
	 * Attempts to log in to the HSM using the HSM partition, username, and password
	 * provided by the caller.
	 * 
	 * @param partname String containing name of HSM partition (e.g. 0, extracted from Hsmpart)
	 * @param username String containing username (e.g. WORKGROUP=workgroup1/USER=user1)
	 * @param password String containing password
	 * 
	 * @throws CFM2Exception 
	 * 
	 */
	
	public void login (String partname, String username, String password) throws CFM2Exception
	{
		login(partname, username, password, CredentialSource.CS_MANUAL);
	}

	private void login (String partname, String username, String password, CredentialSource credentialSrc) throws CFM2Exception
	{
		int status;
		int[] appid = new int[1];
		int[] sessionid = new int[1];
		appid[0] = 0;
		sessionid[0] = 0;

		// A session still open is logged out first, so a failed login leaves no stale ids or
		// login state on this instance.
		logout_api(true);

		// The native call fills appid and sessionid through the one-element arrays.
		status = login(partname, username, password, appid, sessionid);
		try {
			Util.handleCfm2Failure(null, status, "login");
		}
		catch (CFM2Exception cfme) {
			if (cfme.getStatus() == Util.RET_CLUSTER_OPERATION_FAIL) {
				// Report a wrong password as a failed login.
				throw new CFM2Exception(Util.LOGIN_RET_CLUSTER_OPERATION_FAIL, "login");
			}
			throw cfme;	// Just let all other errors go through as they are.
		}

		// Check failed logins, but otherwise not:
		if ((appid[0] == 0) || (sessionid[0] == 0)) {
			// No need to call logout(), as paired calls to login and
			// logout are not required.
			// Just having a failed login is sufficient to know for
			// the user that it has to be redone.
			throw new RuntimeException("login failed");
		}

		// Reached only when both ids are nonzero, since zero in either means no session even with
		// an accepted status.
		this.appid = appid[0];
		this.sessionid = sessionid[0];
		setPartition(partname);
		setLoggedIn(true);

		// If we are here, all input was OK and the login was successful.
		LoginManager.credentialSource = credentialSrc;			// Saved for later
		// Clearing this stops getInstanceWithLogin from rethrowing the stored disconnect status.
		disconnected = false; 			// Reset this when contact with HSM is established.
	}

	/**
	 * Return true if a session with HSM is currently active
	 * <p>
	 */
	public boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * Logs the session out of the HSM.
	 * 
	 * @throws CFM2Exception 
	 */

	public void logout() throws CFM2Exception {
		int status = logout_api(true);
		if (status != 0) {
			throw new CFM2Exception(status, "logout");
		}
	}
	
	private int logout_api(boolean kill) {
		int status = 0;

		// appid 0 means no session, so the native logout is skipped and 0 is returned.
		if (this.appid != 0) {
			if (kill) {
				status = logout(appid, sessionid);
			}

			this.appid = 0;
			this.sessionid = 0;
			setLoggedIn(false);

			// Saved before clearing so getInstanceWithLogin can tell whether the previous session
			// was manual.
			lastCredentialsSource = credentialSource;
			credentialSource = CredentialSource.CS_INVALID;	// Just to make it obvious there is no current login.
		}

		return status;
	}

	@Deprecated
	public static void uninitialize(LoginManager hsm, int status, boolean disconnect) {
		synchronized(LoginManager.class) {
			if (hsm != null) {
				// Only the current singleton is torn down. The disconnect flag and status are kept
				// for getInstanceWithLogin.
				if (hsm == theInstance) {
					theInstance.logout_api(true);
					theInstance = null;
					disconnected = disconnect;
					disconnectedStatus = status;
				}
			}
		}
	}

	@Override
	protected void finalize() {
		// Passes disconnect false, so finalization never blocks later automatic logins.
		uninitialize(this, 0, false);
	}

	/**
	 * Loads the native components.
	 * @deprecated 
	 * This method will be hidden in later releases. See documentation for 
	 * {@link #login() login} for details.
	 */
	@Deprecated
	public void loadNative() {
		BindingLoader.loadNative();
	}

	public static CredentialSource getCredentialSource() {
		return credentialSource;
	}

	/**
	 * Native login to the HSM
	 */
	private native int login(String HSM_PARTITION, String HSM_USER, String HSM_PASSWORD, int[] appid, int[] sessionid);

	/**
	 * Native logout from the HSM
	 */
	private native int logout(int appid, int sessionid);
	
	public int getAppid() {
		return appid;
	}

	public int getSessionid()
	{
		return sessionid;
	}

	public String getPartitionName() {
		return partition;
	}

	private static void setLoggedIn(boolean loggedIn) {
		LoginManager.loggedIn = loggedIn;
	}
}
