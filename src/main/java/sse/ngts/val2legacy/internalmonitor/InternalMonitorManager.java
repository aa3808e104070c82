/*
 * Keeps a static registry of InternalMonitorListener objects and polls them on demand.
 * outputAllDumpPiece asks each registered listener for a DumpPiece and gathers the non-null ones
 * in registration order. init empties the registry by replacing it with a new list. Only
 * outputAllDumpPiece is synchronized; add and remove rely on EventListenerList's own locking.
 */
package sse.ngts.val2legacy.internalmonitor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

public class InternalMonitorManager {
    private static EventListenerList listeners = new EventListenerList();

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private InternalMonitorManager() {
    }

    public static void init() {
        removeAllListener();
    }

    private static void removeAllListener() {
        listeners = new EventListenerList();
    }

    /**
     * 增加InternalMonitor监听器到本Manager。
     * 
     * @param l
     *            监听器
     */
    public static void addListener(InternalMonitorListener l) {
        // A listener added twice is stored twice and polled twice; removeListener drops one
        // occurrence per call.
        listeners.add(InternalMonitorListener.class, l);
    }

    /**
     * 从本Manager中删除某个监听器。
     * 
     * @param l
     *            要删除的InternalMonitor监听器
     */
    public static void removeListener(InternalMonitorListener l) {
        listeners.remove(InternalMonitorListener.class, l);
    }

    public static synchronized List<DumpPiece> outputAllDumpPiece() {
        List<DumpPiece> list = new ArrayList<DumpPiece>();
        // getListeners returns a copy, so adding or removing listeners during the loop does not
        // change this pass.
        InternalMonitorListener[] listenerArry = listeners.getListeners(
                InternalMonitorListener.class);
        for (int i = 0; i < listenerArry.length; i++) {
            InternalMonitorListener listener = listenerArry[i];
            DumpPiece temp = listener.outputDumpPiece();
            // A listener that returns null adds nothing, so the list can be shorter than the
            // number of listeners.
            if (temp != null) {
                list.add(temp);
            }
        }
        return list;
    }
}
