/*
 * Callback contract: handle a response, say whether to unregister afterwards, and supply a name
 * for logs.
 */
package sse.ngts.connector.cs.ud;

public interface ICallback {
    public void callback(short rid, byte[] data, int rtnCod);

    public boolean unregisterMe();

    public String getName();
}
