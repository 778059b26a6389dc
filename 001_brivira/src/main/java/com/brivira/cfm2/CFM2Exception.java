package com.brivira.cfm2;

import com.brivira.utils.MessageUtil;

/**
 * Base exception for Java Crypto Layer with CFM2 error codes. Exception thrown
 * should contain the error status returned by the native call and the string
 * representing the name of the call failing.
 *
 */
public class CFM2Exception extends Exception {

	/**
	 * Default ID for serialization 
	 */
	private static final long serialVersionUID = 1L;

	private int status;

	private String call;

	/**
	 * Users should use the constructor which sets the error status.
	 */
	@Deprecated
	public CFM2Exception() {
		// A status of -1 marks an exception built without a native status. In that case call stays
		// null.
		setStatus(-1);
	}

	/**
	 * Use this constructor to set the call and status information.
	 * 
	 * @param status
	 *            : CFM2 error status returned by native method
	 * @param call
	 *            : Name of native method failing
	 */
	@Deprecated
	public CFM2Exception(int status, String call) {
		setStatus(status);
		setCall(call);
	}

	private void setCall(String call) {
		this.call = call;
	}

	/**
	 * 
	 * @return the status set for this exception
	 */
	public int getStatus() {
		return status;
	}

	private void setStatus(int status) {
		this.status = status;
	}

	/**
	 * 
	 * @return error message related to the failure occurred during the call
	 *         performed.
	 */
	@Override
	public String getMessage() {
		String errormsg;
		// Only the statuses listed here get their own message. Any other status falls to the
		// default, which shows the failing call, the status in hex and its error text.
		switch (getStatus()) {
		case 805306506:
			errormsg = MessageUtil.getError("KEY_CREATE_MIN_SERVER_FAILED");
			break;
		case 805306507:
			errormsg = MessageUtil.getError("KEYCREATE_MIN_SERVER_CLEANUP_FAILED");
			break;
		case 1610612864:
			// This status is not reported by its own value: the message shows 805306496 in hex and
			// its text, plus a hint about login credentials.
			errormsg = MessageUtil.getError("HARDWARE_CALL_FAILED", call, 
					Integer.toHexString(805306496), 
					Util.getCfmErrorText(805306496) 
					+ "Make sure to pass proper login credentials");
			break;
		case 1610612865:
			errormsg = MessageUtil.getError("CREDENTIALS_NOT_FOUND");
			break;
		case 1610612869:
			errormsg = MessageUtil.getError("EC_UNSUPPORTED_CURVE");
			break;
		default:
			errormsg = MessageUtil.getError("HARDWARE_CALL_FAILED", call,
					Integer.toHexString(status),
					Util.getCfmErrorText(status));
		}
		return errormsg;
	}

	/**
	 * Helps to check whether CFM2Exception thrown is due to client disconnection or not.
	 * 
	 * @param t : Throwable caught by the application.
	 * @return : Boolean indicating whether the exception thrown was due to a client disconnection or not.
	 */
	public static boolean isClientDisconnectError(Throwable t)
    {
      /* 
       * Exception might be wrapped in other runtime exceptions. 
       * Loop over the exception chain and find out if the CFM2Exception exists.
       */
      while(t != null && !(t instanceof CFM2Exception))
      {
        // The walk stops at the first CFM2Exception in the cause chain, so an outer one hides any
        // deeper one. A chain with none ends at null.
        t = t.getCause();
      }

      /* If CFM2 exception was found, then decide if client disconnected or not. */
      if(t != null)
      {
    	 return ((CFM2Exception)t).isClientDisconnectedError();
      }
      
      /* Nothing found, so returning false. */
      return false;
    }
	
	/**
	 * Helps to check whether CFM2Exception thrown is due to authentication failure or not.
	 * 
	 * @param t : Throwable caught by the application.
	 * @return : Boolean indicating whether the exception thrown was due to a authentication failure or not.
	 */
	public static boolean isAuthenticationFailure(Throwable t)
	{
		/* 
	       * Exception might be wrapped in other runtime exceptions. 
	       * Loop over the exception chain and find out if the CFM2Exception exists.
	       */
		while(t != null && !(t instanceof CFM2Exception))
	    {
	        t = t.getCause();
	    }
	    
	    /* If CFM2 exception was found, then decide if the authentication failed or not. */
	    if(t != null)
	    {
	    	 return ((CFM2Exception)t).isAuthenticationFailure();
	    }
	      
	    /* Nothing found, so returning false. */
	    return false;
	}

	/**
	 * 1610612864 and 1610612865 also count here, so they agree with the credential messages in
	 * getMessage.
	 */
	private boolean isAuthenticationFailure() {
	 
		switch(getStatus())
		{

			case 157:
			case 163:
			case 189:
			case 206:
			case 1073741897:
			case 1073741904:
			case 1073741905:
			case 1073742379:
			case 1610612864:
			case 1610612865:
				return true;

			default:
				return false;
		}
	}

	/**
	 * Only these seven consecutive statuses count as a disconnect. Every other status, including
	 * -1, returns false.
	 */
	private boolean isClientDisconnectedError() {
		switch(getStatus()) {
		case 1073741888:
		case 1073741889:
		case 1073741890:
		case 1073741891:
		case 1073741892:
		case 1073741893:
		case 1073741894:
			return true;
		default:
			return false;
		}
	}
}
