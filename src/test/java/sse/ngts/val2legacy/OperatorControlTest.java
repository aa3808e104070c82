/*
 * Works the operator table through its dialogs and menus: one operator is started from the logon
 * dialog and stopped from its row popup; two operators are checked through the menu and by double
 * clicks, then started and stopped in a batch; and a password changed in PasswordDlg is used at
 * the next login. Each test calls start() and stops or cleans its operators first, so every row
 * begins as 停止. Confirmation questions are matched by their full text and answered before the
 * state change is awaited.
 */
package sse.ngts.val2legacy;

import static org.junit.Assert.assertEquals;
import static sse.ngts.val2legacy.EzoesFixture.*;

import java.awt.Window;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

import sse.ngts.val2legacy.ui.PasswordDlg;

/** Start and stop operators one by one or checked in a batch, change a password. */
public class OperatorControlTest {

    @Test
    public void startFromLogonDialogAndStopFromRowPopup() throws Exception {
        start();
        stopOperator(0);
        clean(0);
        assertEquals("停止", stateShown(0));
        logon(0, PWD[0], DB_PWD);
        await("row shows 运行", 30000, () -> "运行".equals(call(() -> stateShown(0))));
        // The exchange's address 127.0.0.1 reads back whole, so it matches the configured one.
        await("connected to 127.0.0.1", 5000, () -> call(() -> events(operator(0).getSessionId())).stream()
                .anyMatch(e -> e.matches("成功连接到链路组合\\(127\\.0\\.0\\.1\\[\\d+,\\d+\\]/.*")));
        popup(0, "停止");
        // The stop question names the operator by its session id.
        answer("确认要停止操作员：" + operator(0).getSessionId(), JOptionPane.YES_OPTION);
        await("row shows 停止", 30000, () -> "停止".equals(call(() -> stateShown(0))));
    }

    /**
     * Column 1 holds each row's check box, so [true, true] means both rows are checked.
     */
    private static List<Object> checks() throws Exception {
        JTable t = operTable();
        return List.of(t.getValueAt(0, 1), t.getValueAt(1, 1));
    }

    @Test
    public void batchStartAndStopTheCheckedRows() throws Exception {
        start();
        stopOperator(0);
        stopOperator(1);
        clean(0);
        clean(1);
        // A batch logs in with the passwords saved by the system parameter dialog.
        for (int row = 0; row < 2; row++) {
            operator(row).getUserInfo().setLocalPwd(PWD[row]);
            operator(row).getUserInfo().setLocalDBPwd(DB_PWD);
        }
        menu("全选");
        // The table is polled because the menu action may not have updated the checks yet.
        await("all checked", 5000, () -> call(OperatorControlTest::checks).equals(List.of(true, true)));
        menu("取消全选");
        await("none checked", 5000, () -> call(OperatorControlTest::checks).equals(List.of(false, false)));
        // With no rows checked, double-clicking row 1 checks only that row, which gives [false,
        // true].
        doubleClick(1);
        await("row 2 checked", 5000, () -> call(OperatorControlTest::checks).equals(List.of(false, true)));
        doubleClick(0);
        await("both checked", 5000, () -> call(OperatorControlTest::checks).equals(List.of(true, true)));

        menu("批量启动");
        // The question lists the PBUs of the checked rows, separated by commas.
        answer("确认要启动以下PBU么？\n12345, 12346", JOptionPane.YES_OPTION);
        await("both running", 30000, () -> "运行".equals(call(() -> stateShown(0))) && "运行".equals(call(() -> stateShown(1))));
        menu("批量停止");
        answer("确认要停止以下PBU么？\n12345, 12346", JOptionPane.YES_OPTION);
        await("both stopped", 30000, () -> "停止".equals(call(() -> stateShown(0))) && "停止".equals(call(() -> stateShown(1))));
    }

    private static void changePassword(String oldPwd, String newPwd) throws Exception {
        // It first waits for state 3, the state the other tests wait for after a login, then opens
        // the popup.
        await("running", 30000, () -> operator(0).getOperInfo().getState() == 3);
        popup(0, "修改操作员口令");
        Window dlg = awaitWindow(w -> w instanceof PasswordDlg);
        // Only the editable fields are taken, in the order old password, new password and
        // confirmation.
        List<JTextField> fields = all(dlg, JTextField.class, JTextField::isEditable);
        // The text is set on the event thread, as Swing requires.
        onEdt(() -> {
            fields.get(0).setText(oldPwd);
            fields.get(1).setText(newPwd);
            fields.get(2).setText(newPwd);
        });
        click(dlg, "确定");
        answer("口令修改成功！", JOptionPane.OK_OPTION);
    }

    @Test
    public void changedPasswordIsTheOneTheExchangeTakesAtTheNextLogin() throws Exception {
        start();
        fresh(0);
        changePassword(PWD[0], "33333333");
        // The finally block puts PWD[0] back even if the relogin fails, so later logins with
        // PWD[0] still work.
        try {
            stopOperator(0);
            logon(0, "33333333", DB_PWD);
            await("running with the new password", 30000, () -> operator(0).getOperInfo().getState() == 3);
        } finally {
            changePassword("33333333", PWD[0]);
        }
        stopOperator(0);
    }
}
