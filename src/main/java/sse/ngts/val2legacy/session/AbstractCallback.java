/*
 * Base for connector callbacks: subclasses supply the request identifiers and data and handle the
 * response, while unregisterMe is final and always returns true.
 */
package sse.ngts.val2legacy.session;

import sse.ngts.connector.cs.ud.ICallback;

/**
 * The abstract Callback class.  It implements the ICallback interface.
 */
public abstract class AbstractCallback implements ICallback {

	public AbstractCallback() { 
	}
	
	public abstract short getRID();
	public abstract long getResubmitNo();

	public abstract short getSetId();
	public abstract short getIsix();

	public abstract byte[] getReqData();
	public abstract void callback(short error_code, byte[] resp_data, int resp_len);
	
	public final boolean unregisterMe() { 
		return true; 
	}

}
