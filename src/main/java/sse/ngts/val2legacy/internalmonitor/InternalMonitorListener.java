/*
 * Callback that returns a DumpPiece snapshot when the manager polls it.
 */
package sse.ngts.val2legacy.internalmonitor;

import java.util.EventListener;

public interface InternalMonitorListener extends EventListener {
	public DumpPiece outputDumpPiece();
}
