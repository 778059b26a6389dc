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
		case Util.RET_MIN_SRV_FAIL:
			errormsg = MessageUtil.getError("KEY_CREATE_MIN_SERVER_FAILED");
			break;
		case Util.RET_MIN_SRV_CLEANUP_FAIL:
			errormsg = MessageUtil.getError("KEYCREATE_MIN_SERVER_CLEANUP_FAILED");
			break;
		case Util.LOGIN_RET_CLUSTER_OPERATION_FAIL:
			// This status is not reported by its own value: the message shows
			// RET_CLUSTER_OPERATION_FAIL in hex and its text, plus a hint about login credentials.
			errormsg = MessageUtil.getError("HARDWARE_CALL_FAILED", call, 
					Integer.toHexString(Util.RET_CLUSTER_OPERATION_FAIL), 
					Util.getCfmErrorText(Util.RET_CLUSTER_OPERATION_FAIL) 
					+ "Make sure to pass proper login credentials");
			break;
		case Util.LOGIN_RET_NO_CREDENTIALS_FOUND:
			errormsg = MessageUtil.getError("CREDENTIALS_NOT_FOUND");
			break;
		case Util.RET_EC_UNSUPPORTED_CURVE:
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
	 * LOGIN_RET_CLUSTER_OPERATION_FAIL and LOGIN_RET_NO_CREDENTIALS_FOUND also count here, so
	 * they agree with the credential messages in getMessage.
	 */
	private boolean isAuthenticationFailure() {
	 
		switch(getStatus())
		{

			case Util.RET_USER_PIN_NOT_INITIALIZED:
			case Util.RET_USER_LOGIN_FAILURE:
			case Util.RET_INVALID_PARTITION_ID:
			case Util.RET_USER_DOES_NOT_EXIST:
			case Util.LIQUIDSECURITY_INVALID_USER:
			case Util.LIQUIDSECURITY_USER_NOT_LOGGED_IN:
			case Util.LIQUIDSECURITY_SESSION_HANDLE_INVALID:
			case Util.ERR_READ_PUBLIC_KEY:
			case Util.LOGIN_RET_CLUSTER_OPERATION_FAIL:
			case Util.LOGIN_RET_NO_CREDENTIALS_FOUND:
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
		case Util.LIQUIDSECURITY_SOCKET_CONNECT:
		case Util.LIQUIDSECURITY_SOCKET_SND_TIMEOUT:
		case Util.LIQUIDSECURITY_SOCKET_SND_ERROR:
		case Util.LIQUIDSECURITY_SOCKET_SND_PEER_DOWN:
		case Util.LIQUIDSECURITY_SOCKET_SND_PARTIAL_FATAL:
		case Util.LIQUIDSECURITY_SOCKET_RCV_TIMEOUT:
		case Util.LIQUIDSECURITY_SOCKET_RCV_PEER_DOWN:
			return true;
		default:
			return false;
		}
	}
}
