/*
 * Sets focus order from a list of components, in the order they were added. Forward traversal
 * wraps from the last entry to the first; first, last and default are the ends of the list, and an
 * empty list yields null for each lookup.
 */
package sse.ngts.val2legacy.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.ArrayList;

public class SimpleFocusTraversalPolicy extends FocusTraversalPolicy {
	private ArrayList<Component> focusChainList = new ArrayList<Component>();

	public void addComponentToFocusChain(Component comp) {
		focusChainList.add(comp);
	}

	public void clearFocusChain() {
		focusChainList.clear();
	}

	public Component getComponentAfter(Container aContainer,
			Component aComponent) {
		int size = focusChainList.size();
		if (size > 0) {
			int index = focusChainList.indexOf(aComponent);
			if (index == -1) {
				// A component that is not in the list sends focus to the first entry.
				return getDefaultComponent(aContainer);
			}
			int next = ((index + 1) < size) ? (index + 1) : 0;
			return focusChainList.get(next);
		} else {
			return null;
		}
	}

	public Component getComponentBefore(Container aContainer,
			Component aComponent) {
		int size = focusChainList.size();
		if (size > 0) {
			int index = focusChainList.indexOf(aComponent);
			if (index == -1) {
				return getDefaultComponent(aContainer);
			}

			// Moves back one position but does not wrap: from index 2 it returns index 1, and from
			// index 1 or 0 it returns index 0.
			int next = (index - 1 > 0) ? (index - 1) : 0;
			return focusChainList.get(next);
		} else {
			return null;
		}
	}

	public Component getFirstComponent(Container aContainer) {
		if (focusChainList.size() > 0) {
			return focusChainList.get(0);
		} else {
			return null;
		}
	}

	public Component getLastComponent(Container aContainer) {
		if (focusChainList.size() > 0) {
			return focusChainList.get(focusChainList.size() - 1);
		} else {
			return null;
		}
	}

	public Component getDefaultComponent(Container aContainer) {
		if (focusChainList.size() > 0) {
			return focusChainList.get(0);
		} else {
			return null;
		}
	}
}
