/*
 * Logs any throwable passed to handle at error level with an empty message, through a logger named
 * after the class's simple name.
 */
package sse.ngts.val2legacy.exception;

import org.apache.log4j.Logger;

/**
 * 事件分发中的异常处理器
 */
public class EventDispatchExceptionHandler {
	private static Logger log = Logger
			.getLogger(EventDispatchExceptionHandler.class.getSimpleName());

	public void handle(Throwable throwable) {
		log.error("", throwable);
	}

}
