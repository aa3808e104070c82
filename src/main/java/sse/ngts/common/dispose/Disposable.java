/*
 * Contract for objects that release their resources through one dispose call.
 */
package sse.ngts.common.dispose;

/**
 * 任何需要使用Disposable方式的类都需要实现这个本接口
 */
public interface Disposable {
    void dispose();
}
