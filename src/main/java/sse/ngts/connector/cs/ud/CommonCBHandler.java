/*
 * Hands out integer callback IDs, keeps the ICallback registered under each ID, and routes
 * incoming responses to them. An ID is a slot in cbOrdObjs. Free slot numbers wait in the ring
 * cbOrdIdx: registerOdrCBObj takes them at ciPush and unregisterCBObj gives them back at ciPop,
 * and -1 marks a ring entry that has been taken. handleResponse looks the ID up, runs the callback
 * and frees the ID once the callback asks for it. The constructor runs init, which fills the
 * tables before any ID is handed out.
 */
package sse.ngts.connector.cs.ud;

import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

import sse.ngts.connector.cs.HexUtils;
import sse.ngts.val2legacy.exception.QueueOverflowException;

public class CommonCBHandler {

    private Logger log = Logger.getLogger("CommonCBHandler");

    /**
     * One slot per callback ID; null means the ID is free or has never been handed out.
     */
    private ICallback[] cbOrdObjs = null;

    /**
     * Ring of free slot numbers; an entry of -1 was taken by a register call and has not been
     * refilled yet.
     */
    private int[] cbOrdIdx = null;

    /**
     * Ring position of the slot number returned most recently; the next unregister writes one step
     * after it.
     */
    private int ciPop; // pop index

    /**
     * Ring position of the next free slot number to hand out.
     */
    private int ciPush; // push index

    private int ordStartSizeLookup;

    /**
     * When false, registering into a full table throws instead of doubling the table.
     */
    private boolean lookupSizeEnlargable = true;
    
    protected ICallback conCB;
    
    private long receivedCount = 0L;

    protected CommonCBHandler(int ordStartSizeLookupTable, boolean lookupSizeEnlargable) {
        this.ordStartSizeLookup = ordStartSizeLookupTable;
        this.lookupSizeEnlargable = lookupSizeEnlargable;
        init();
    }

    /**
     * Reads cbOrdIdx[ciPush] before any size check, so the start size must be at least 1.
     */
    protected synchronized int registerOdrCBObj(ICallback cbObj) throws QueueOverflowException {

        int len = cbOrdIdx.length;
        int freeIdx = cbOrdIdx[ciPush] == -1 ? -1 : cbOrdIdx[ciPush];
        // A -1 at the push position means every slot is taken.
        if (freeIdx < 0) {
            if (!lookupSizeEnlargable) {
                throw new QueueOverflowException("Order Lookup Table Full");
            }
            // No free slot left: double the lookup table
            log.info("Double lookup table size, current size is " + len);
            // Example with len 4: the new ring holds 4..7 at positions 4..7 and positions 0..3
            // stay -1. ciPop becomes 7 and ciPush 4, so ID 4 is returned and ciPush moves to 5.
            // Later unregisters wrap ciPop to 0 and refill the old positions.
            ICallback[] newCbObjs = new ICallback[len * 2];
            int[] newCoIdx = new int[len * 2];
            System.arraycopy(cbOrdObjs, 0, newCbObjs, 0, len);
            System.arraycopy(cbOrdIdx, 0, newCoIdx, 0, len);
            for (int i = len; i < newCoIdx.length; i++) {
                newCoIdx[i] = i;
            }
            cbOrdObjs = newCbObjs;
            cbOrdIdx = newCoIdx;
            ciPop = newCoIdx.length - 1;
            ciPush = len;
            freeIdx = cbOrdIdx[ciPush];
            cbOrdIdx[ciPush] = -1;
            ciPush++;
        } else {
            cbOrdIdx[ciPush] = -1;
            ciPush++;
            // Wraps the push position around the ring.
            if (ciPush == len) {
                ciPush = 0;
            }
        }
        cbOrdObjs[freeIdx] = cbObj;

        return freeIdx;
    }

    protected
    synchronized void unregisterCBObj(int callbackID) {
        // Negative IDs are ignored without a log.
        if (callbackID < 0) {
            return;
        }

        int index = callbackID;
        int len = cbOrdIdx.length;
        // An ID that is out of range or already free is only logged, so releasing the same ID
        // twice does not put it into the ring twice.
        if (index >= len || cbOrdObjs[index] == null) {
            log.warn("Invalid callbackID during unregisterCBObj :" + callbackID);
            return;
        }

        // recycle index
        ciPop++;
        if (ciPop == len) {
            ciPop = 0;
        }
        // The entry after ciPop must be -1. If it still holds a slot number, this slot is not
        // recycled and only a fatal log is written, but the object is still cleared below.
        if (cbOrdIdx[ciPop] == -1) {
            cbOrdIdx[ciPop] = index;
        } else {
            log.fatal("Invalid callback object index: ciPop=" + ciPop + ", coIdx[ciPop]=" + cbOrdIdx[ciPop]
                    + ", ciPush=" + ciPush + ", index = " + index + ", callbackID=" + callbackID
                    + ", lookupTableSize=" + cbOrdObjs.length + ", coIdx.length=" + len);
        }
        cbOrdObjs[index] = null;
    }

    /**
     * Throws NoSuchElementException for a negative, out-of-range or free ID, so it never returns
     * null.
     */
    public synchronized ICallback lookupCBObj(int callbackID) throws NoSuchElementException {
        if (callbackID < 0) {
            log.warn(getClass().getName() + " no existing callback with id: " + callbackID);
            throw new NoSuchElementException();
        }

        int index = callbackID;
        if (index >= cbOrdObjs.length || cbOrdObjs[index] == null) {
            log.warn(getClass().getName() + " no existing callback with id: " + callbackID);
            throw new NoSuchElementException();
        }

        return cbOrdObjs[index];
    }

    protected synchronized void init() {

        cbOrdObjs = new ICallback[ordStartSizeLookup];
        cbOrdIdx = new int[ordStartSizeLookup];
        for (int i = 0; i < cbOrdIdx.length; i++) {
            cbOrdIdx[i] = i;
        }
        // All slots start free, so the pop position sits at the ring's end, just behind the push
        // position.
        ciPop = cbOrdIdx.length - 1;
        ciPush = 0;
    }

    /**
     * Compares by identity and scans every slot.
     */
    public synchronized boolean isRegistered(ICallback cbObj) {
        // O(n)
        int len = cbOrdObjs.length;
        for (int i = 0; i < len; i++) {
            if (cbObj == cbOrdObjs[i]) {
                return true;
            }
        }
        return false;
    }

    protected synchronized void handleResponse(int callbackID, short RID, byte[] data, int rtnCod) {

        String exceptionMsg = null;
        receivedCount++;
        // Logs progress once every 1000 responses.
        if (receivedCount % 1000 == 0) {
            log.info(receivedCount + " callbacks!");
        }

        // For an unknown ID, lookupCBObj throws NoSuchElementException, and this method exits
        // before the callback runs.
        ICallback cb = lookupCBObj(callbackID);

        printResponse(cb == null ? "" : cb.getName(), RID, data, rtnCod);

        if (cb == null) {
            exceptionMsg = "No existing callback with id: " + callbackID + ", " + cb.getName();
            log.warn(exceptionMsg);
            throw new RuntimeException(exceptionMsg);
        }

        // Exceptions from the callback are logged and swallowed, so the unregister check below
        // still runs.
        try {
            cb.callback(RID, data, rtnCod);
        } catch (Exception e) {
            log.error("Callback Handler", e);
        }
        // Remove the callback if the parser has completed its task
        if (cb.unregisterMe()) {
            unregisterCBObj(callbackID);
        }

    }

    private void printResponse(String name, short RID, byte[] data, int rtnCod) {
        // Builds the hex dump only when debug logging is on.
        if (log.isDebugEnabled()) {
            log.debug(name + " received(RID=" + RID + ", " + rtnCod + "): ["
                    + (data == null ? "" : HexUtils.byteArrayToHex(data)) + "]");
        }
    }

    /**
     * Counts occupied slots, which is the number of IDs currently registered.
     */
    public int getSize() {
        int count = 0;
        for (int i = 0; i < cbOrdObjs.length; i++) {
            if (cbOrdObjs[i] != null) {
                count++;
            }
        }
        return count;
    }
}
