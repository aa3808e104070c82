/*
 * Checks the 退出 menu with operator 0 running and operator 1 stopped: after the force-close prompt
 * is confirmed, exit status 0 is requested. Only operator 0 logs 强制关闭.
 */
package sse.ngts.val2legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sse.ngts.val2legacy.EzoesFixture.*;

import java.util.List;

import javax.swing.JOptionPane;

import org.junit.Test;

/** 退出 asks, marks the operators still running as force-closed and ends the program. */
public class ExitTest {

    @Test
    public void exitForceClosesRunningOperatorsAndEnds() throws Exception {
        start();
        stopOperator(1);
        fresh(0);
        menu("退出");
        answer("当前存在操作员没有注销，是否强制关闭？", JOptionPane.YES_OPTION);
        // The fixture traps System.exit and records its status in exits.
        await("exit", 10000, () -> !exits.isEmpty());
        assertEquals(List.of(0), exits);
        assertTrue(events(operator(0).getSessionId()).contains("强制关闭"));
        assertFalse(events(operator(1).getSessionId()).contains("强制关闭"));
    }
}
