/*
 * Checked exception that carries only a message string.
 */
package sse.ngts.val2legacy.exception;

public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 762366817611865927L;

	public ConfigurationException(String msg) {
		super(msg);
	}

}
