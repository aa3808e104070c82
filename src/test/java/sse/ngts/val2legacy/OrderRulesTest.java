package sse.ngts.val2legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sse.ngts.val2legacy.EzoesFixture.*;

import java.util.List;

import org.junit.Test;

/** The rules the order and trade jobs rest on: rec_num sequence, trade date, duplicate trades, answer codes. */
public class OrderRulesTest {

    /** Logs in from the dialog and waits until the login has failed and the row is stopped again. */
    private static void loginRefused(String message) throws Exception {
        logon(0, PWD[0], DB_PWD);
        await(message, 30000, () -> call(() -> events(operator(0).getSessionId())).stream().anyMatch(e -> e.contains(message)));
        await("stopped", 30000, () -> operator(0).getOperInfo().getState() == 1);
    }

    @Test
    public void recNumMustBePositiveAndWithoutGaps() throws Exception {
        start();
        fresh(0);
        stopOperator(0);
        int b = recBase();
        for (int rec : new int[] { b + 1, b + 2, b + 4 }) {
            insertOrder(0, rec, tradeDate(), "600000", "B", "7.000", "100", "ORD", "");
        }
        loginRefused("REC_NUM 必须连续递增");
        clean(0);
        insertOrder(0, 0, tradeDate(), "600000", "B", "7.000", "100", "ORD", "");
        loginRefused("REC_NUM 必须大于零:0");

        // While running, a row after a gap waits until the gap is filled.
        clean(0);
        startOperator(0);
        insertOrder(0, b + 1, tradeDate(), "600000", "B", "7.000", "100", "ORD", "");
        insertOrder(0, b + 3, tradeDate(), "600000", "B", "7.000", "100", "WTH", String.valueOf(b + 1));
        awaitRows(0, 1, "select rec_num from ordwth2");
        Thread.sleep(2000);
        assertEquals(List.of(List.of(String.valueOf(b + 1))), rows(0, "select rec_num from ordwth2"));
        insertOrder(0, b + 2, tradeDate(), "600000", "B", "7.000", "100", "WTH", String.valueOf(b + 1));
        assertEquals(3, awaitRows(0, 3, "select rec_num from ordwth2").size());
        stopOperator(0);
    }

    @Test
    public void rowsOfAnotherDayStopTheLogin() throws Exception {
        start();
        fresh(0);
        stopOperator(0);
        insertOrder(0, 1, "20000101", "600000", "B", "7.000", "100", "ORD", "");
        loginRefused("数据库表ordwth中有非本日数据！当前交易日为" + tradeDate());
        clean(0);
    }

    @Test
    public void tradeSentAgainAfterReloginIsWrittenOnce() throws Exception {
        start();
        fresh(0);
        int b = recBase();
        insertOrder(0, b + 1, tradeDate(), "600000", "S", "9.870", "200", "ORD", "");
        insertOrder(0, b + 2, tradeDate(), "600000", "B", "9.870", "200", "ORD", "");
        String sql = "select cjbh, bs from cjhb where sqbh in (?, ?) order by bs";
        List<List<String>> trades = awaitRows(0, 2, sql, reff(b + 1), reff(b + 2));
        stopOperator(0);
        // Without their stream sequence numbers (bcye) the login fetches these trades again.
        update(0, "update cjhb set bcye = '0000000000' where sqbh in (?, ?)", reff(b + 1), reff(b + 2));
        startOperator(0);
        Thread.sleep(3000);
        assertEquals(trades, rows(0, sql, reff(b + 1), reff(b + 2)));
        stopOperator(0);
    }

    @Test
    public void resentOrderGetsItsFirstAnswer() throws Exception {
        start();
        fresh(0);
        int b = recBase();
        insertOrder(0, b + 1, tradeDate(), "600000", "B", "8.000", "100", "ORD", "");
        List<List<String>> first = awaitRows(0, 1, "select status, qty2, remark from ordwth2");
        // Sent again (here: after the tables were emptied), the exchange answers 11270 with the first answer.
        stopOperator(0);
        clean(0);
        startOperator(0);
        insertOrder(0, b + 1, tradeDate(), "600000", "B", "8.000", "100", "ORD", "");
        assertEquals(first, awaitRows(0, 1, "select status, qty2, remark from ordwth2"));
        insertOrder(0, b + 2, tradeDate(), "600000", "B", "8.000", "100", "WTH", String.valueOf(b + 1));
        assertEquals(List.of("2", "W", "100", ""),
                awaitRows(0, 2, "select rec_num - ?, status, qty2, remark from ordwth2 order by rec_num", b).get(1));
        stopOperator(0);
    }

    @Test
    public void busyAnswerSendsTheOrderAgainAndARefusalGivesARejectRow() throws Exception {
        start();
        fresh(0);
        int b = recBase();
        // Four times the throttle handed out at login: the exchange answers those beyond it with
        // 10008 (busy), and each is sent again until it is taken and answered.
        int n = 4 * operator(0).getOperInfo().getCapability();
        for (int i = 1; i <= n; i++) {
            insertOrder(0, b + i, tradeDate(), "600000", "B", "1.000", "100", "ORD", "");
        }
        // A refusal (12008: nothing to cancel) is not sent again: a reject row with the mapped code.
        insertOrder(0, b + n + 1, tradeDate(), "600000", "B", "1.000", "100", "WTH", String.valueOf(b));
        List<List<String>> r = awaitRows(0, n + 1, "select rec_num - ?, status, qty2, remark from ordwth2 order by rec_num", b);
        for (int i = 1; i <= n; i++) {
            assertEquals(List.of(String.valueOf(i), "O", "0", ""), r.get(i - 1));
        }
        assertEquals(List.of(String.valueOf(n + 1), "F", "0", "12008"), r.get(n));
        stopOperator(0);
    }
}
