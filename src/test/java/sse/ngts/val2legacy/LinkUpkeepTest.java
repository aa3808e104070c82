package sse.ngts.val2legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sse.ngts.val2legacy.EzoesFixture.*;

import java.util.List;

import javax.swing.JOptionPane;

import org.junit.Test;

import sse.ngts.connector.cs.CsConnection;

/** Heartbeats keep an idle link; a login of the same user elsewhere logs the operator out. */
public class LinkUpkeepTest {

    @Test
    public void idleLinkOutlivesTheReadTimeout() throws Exception {
        start();
        fresh(0);
        String session = operator(0).getSessionId();
        int before = events(session).size();
        // cs.ud_timeout is 40 s: without heartbeats the link would be probed, closed and redone.
        Thread.sleep(45000);
        assertEquals("运行", stateShown(0));
        List<String> since = events(session).subList(0, events(session).size() - before);
        assertTrue(since.toString(), since.stream().noneMatch(e -> e.contains("无响应") || e.contains("断开") || e.contains("链路组合")));
        stopOperator(0);
    }

    @Test
    public void loginOfTheSameUserElsewhereLogsTheOperatorOut() throws Exception {
        start();
        fresh(0);
        // another access point of the same operator
        CsConnection elsewhere = new CsConnection(operator(0));
        try {
            assertTrue(elsewhere.login(false));
            // The kicked link's logout request gets no answer: the alert comes after its timeouts.
            answer("通过其他接入点正在登录，后台强制断开", JOptionPane.OK_OPTION);
            assertEquals("停止", stateShown(0));
            assertTrue(events(operator(0).getSessionId()).contains("通过其他接入点正在登录，后台强制断开"));
        } finally {
            elsewhere.logoutCS();
        }
    }
}
