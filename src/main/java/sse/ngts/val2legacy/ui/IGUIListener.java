/*
 * Callbacks the main window implements to receive events, operator field updates, clock updates
 * and phase descriptions.
 */
package sse.ngts.val2legacy.ui;

import sse.ngts.val2legacy.session.Operator;

/**
 * 更新主窗口上项目状态信息的接口
 */
public interface IGUIListener {

    public void onEvent(EventInfo info);

    public void updateGUIOperInfo(Operator oper, int field);

    public void updateGUITime();

    public void updateGUIPhaseDesc(String desc);
}
