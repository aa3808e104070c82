/*
 * Base for session controllers that forward UI events to the engine's GUI listener and expose
 * their operator.
 */
package sse.ngts.val2legacy.session;

import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.ui.EventInfo;

public abstract class SessionController extends Controllable {

	public void triggerEvent(EventInfo event){
		LegacyEngine.getInstance().getGuiListener().onEvent(event);
	}

	protected abstract Operator getOperator();
}
