/*
 * Long task contract: doInBackground does the work, then done runs after it finishes.
 */
package sse.ngts.common.swing.thread;

public interface TimeConsumeJob {
	public static final String SUCCESS = "SUCCESS";
	
	public static final String FAILURE = "FAILURE";
	
	public Object doInBackground();
	
	public void done();
	
	
}
