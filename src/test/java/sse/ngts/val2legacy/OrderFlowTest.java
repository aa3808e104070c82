/*
 * Puts order and cancel rows into an operator's send table and checks the answers, which come back
 * as rows in ordwth2 and trades in cjhb or oper2_cjhb. The first test covers an accepted order, a
 * rejected unknown security and a cancel of the first order, and checks that the send rows are
 * marked P. The second test sells with operator 0 and then stops it. Operator 1 then buys the same
 * quantity at the same price. The test checks that operator 0 gets its side of the trade, with the
 * same cjbh, once it is started again.
 */
package sse.ngts.val2legacy;

import static org.junit.Assert.assertEquals;
import static sse.ngts.val2legacy.EzoesFixture.*;

import java.util.List;

import org.junit.Test;

/** Orders and cancels from the send table, answers and trades written back. */
public class OrderFlowTest {

    @Test
    public void ordersAreAnsweredInvalidOnesRejectedAndCancelsCancel() throws Exception {
        start();
        fresh(0);
        // Record numbers are offset from recBase(), and each query subtracts it again, so the
        // expected rec values read 1, 2, 3.
        int b = recBase();
        insertOrder(0, b + 1, tradeDate(), "600000", "B", "10.500", "100", "ORD", "");
        insertOrder(0, b + 2, tradeDate(), "999999", "B", "1.000", "100", "ORD", "");
        // The last argument is the rec_num of the order being cancelled, here the first order.
        insertOrder(0, b + 3, tradeDate(), "600000", "B", "10.500", "100", "WTH", String.valueOf(b + 1));
        List<List<String>> answers = awaitRows(0, 3, "select rec_num - ?, status, qty2, remark, owflag from ordwth2 order by rec_num", b);
        assertEquals(List.of("1", "O", "0", "", "ORD"), answers.get(0));
        assertEquals(List.of("2", "E", "0", "1022", "ORD"), answers.get(1));
        assertEquals(List.of("3", "W", "100", "", "WTH"), answers.get(2));
        // Each of the three send rows is marked P once it has been taken.
        assertEquals(List.of(List.of("P"), List.of("P"), List.of("P")), rows(0, "select status from ordwth order by rec_num"));
        stopOperator(0);
    }

    @Test
    public void crossingOrdersTradeAndTradesMissedWhileStoppedAreRecoveredAtLogin() throws Exception {
        start();
        fresh(0);
        fresh(1);
        int b = recBase();
        insertOrder(0, b + 1, tradeDate(), "600036", "S", "12.340", "300", "ORD", "");
        // Waiting for the sell's answer before stopping ensures it was sent before the buy
        // arrives.
        awaitRows(0, 1, "select rec_num from ordwth2");
        stopOperator(0);

        insertOrder(1, b + 1, tradeDate(), "600036", "B", "12.340", "300", "ORD", "");
        String trade = "select cjbh, zqdm, cjsl, cjjg, bs from %s where sqbh = ?";
        List<String> bought = awaitRows(1, 1, String.format(trade, "oper2_cjhb"), reff(b + 1)).get(0);
        // cjbh is left out of the first comparison, since its value is unknown beforehand; it is
        // compared with operator 0's copy below.
        assertEquals(List.of("600036", "300", "12.340", "B"), bought.subList(1, 5));
        stopOperator(1);

        // Operator 0 was stopped when the trade happened, so its cjhb row can only come after this
        // restart.
        startOperator(0);
        List<String> sold = awaitRows(0, 1, String.format(trade, "cjhb"), reff(b + 1)).get(0);
        assertEquals(List.of(bought.get(0), "600036", "300", "12.340", "S"), sold);
        stopOperator(0);
    }
}
