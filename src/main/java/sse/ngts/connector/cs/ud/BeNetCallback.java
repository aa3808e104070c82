/*
 * Contract through which the connection delivers responses and broadcasts.
 */
package sse.ngts.connector.cs.ud;

public interface BeNetCallback {

    void responseReceived(BeNetReqRspPairMsg bnrrm);

    void broadcastReceived(BeNetMsg bnm);

}
