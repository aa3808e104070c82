/*
 * Calls dispose on an object only if it implements Disposable; null and any other object are
 * ignored.
 */
package sse.ngts.common.dispose;

public class DisposeUtil {
	// 对象实现了Disposable时调用其dispose方法
	public static void fireAllDisposable(Object o) {
		if(o == null){
			return ;
		}
		if (o instanceof Disposable) {
			((Disposable) o).dispose();
		}
	}
}
