package sse.ngts.val2legacy.session;

import java.util.Map;

/**
 * The broadcast reveived interface.
 */
public interface IBroadcastReceived {

	/**@return the sessionId */
	String getSessionId();

	/**@return the streamid */
	String getStreamId();

	/**@return true to indicate that it is recovered; false otherwise */
	boolean isRecovered();

	/**@return the shtData Map */
	Map<String, String> getShtData();
}
