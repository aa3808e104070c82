/*
 * Lets an operator change their password. transferData fills the read-only PBU and operator-code
 * fields from an Operator and clears the three password fields. The OK action then reads those
 * fields and runs validatePassword; only if every check passes does it call
 * Operator.changePassword through setPassword and close the dialog. A failed check leaves the
 * dialog open with a message. Once validation passes, the dialog is disposed whether or not the
 * backend call succeeded, because setPassword reports its own errors.
 */
package sse.ngts.val2legacy.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

import sse.ngts.val2legacy.ScheduleUtils;
import sse.ngts.val2legacy.exception.BackendException;
import sse.ngts.val2legacy.exception.TimeOutException;
import sse.ngts.val2legacy.log.VSLogger;
import sse.ngts.val2legacy.session.Operator;

public class PasswordDlg extends JDialog {
	private static final long serialVersionUID = -2760531737353733927L;
	/**
	 * Letters and digits only. The star also accepts an empty string, so emptiness is rejected
	 * separately in validatePassword.
	 */
	private static final Pattern VALID_PASSWORD_PATTERN = Pattern.compile("[0-9a-zA-Z]*");
	private static Logger log = Logger.getLogger("PasswordDlg");
	/**
	 * Set by transferData and read by setPassword, so OK must not be reachable before transferData
	 * has run.
	 */
	private Operator oper = null;
	private JPanel jMainPanel = new JPanel();
	private JLabel pbuLabel = new JLabel();
	private JLabel jLabelOperCode = new JLabel();
	private JLabel jLabelOldPW = new JLabel();
	private JLabel jLabelNewPW = new JLabel();
	private JLabel jLabelPWConfirm = new JLabel();

	private JTextField jTextFieldPBU = new JTextField();
	private JTextField jTextFieldOper = new JTextField();
	/**
	 * Declared as JTextField but built as JPasswordField, so input is masked while getText still
	 * returns the typed characters.
	 */
	private JTextField jTextFieldOldPass = new JPasswordField();
	private JTextField jTextFieldNewPass = new JPasswordField();
	private JTextField jTextFieldConfirmPass = new JPasswordField();
	private JButton jButtonOK = new JButton();
	private JButton jButtonCancel = new JButton();
	private JPanel btnPanel = new JPanel();

	public PasswordDlg(Frame frame, String title, boolean modal) {
		super(frame, title, modal);
		// Components are built and laid out before pack so that pack can measure them; the fixed
		// setSize below then replaces the packed size.
		jbInit();
		pack();
		// Replaces whatever title the caller passed to the constructor.
		setTitle("修改操作员口令");
		int width = 280;
		int height = 280;
		setSize(width, height);
		setResizable(false);
		Dimension de = this.getToolkit().getScreenSize();
		int sheight = new Double(de.getHeight()).intValue();
		int swidth = new Double(de.getWidth()).intValue();
		// Places the dialog a third of the way into the free screen space rather than centred. On
		// a 1920x1080 screen, x = (1920-280)/3 = 546 and y = (1080-280)/3 = 266; a screen
		// dimension of 280 pixels or less falls back to 0.
		int hLocation = (sheight > height) ? ((sheight - height) / 3) : 0;
		int wLocation = (swidth > width) ? ((swidth - width) / 3) : 0;
		this.setLocation(wLocation, hLocation);
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.setVisible(false);

	}

	public PasswordDlg() {
		// Uses a new, never-shown Frame as owner and makes the dialog non-modal.
		this(new Frame(), "PasswordDlg", false);
	}

	private void jbInit() {
		// Each password field gets its own document instance, because fields sharing one document
		// would share their text.
		SimpleDocument oldDoc = new SimpleDocument();
		// Caps typing at 8 characters, matching the 8-byte checks in validatePassword for letters
		// and digits.
		oldDoc.setMaxLength(8);
		jTextFieldOldPass.setDocument(oldDoc);
		SimpleDocument newDoc = new SimpleDocument();
		newDoc.setMaxLength(8);
		jTextFieldNewPass.setDocument(newDoc);
		SimpleDocument confirmDoc = new SimpleDocument();
		confirmDoc.setMaxLength(8);
		jTextFieldConfirmPass.setDocument(confirmDoc);

		pbuLabel.setText("PBU：");
		jLabelOperCode.setText("操作员代码：");
		jLabelOldPW.setText("原口令：");
		jLabelNewPW.setText("新口令：");
		jLabelPWConfirm.setText("口令确认：");

		jTextFieldPBU.setEditable(false);
		jTextFieldPBU.setText("");
		jTextFieldOper.setEditable(false);
		jTextFieldOper.setText("");
		jTextFieldOldPass.setText("");
		jTextFieldNewPass.setText("");
		jTextFieldConfirmPass.setText("");

		UIUtil.configUIComponent(jButtonOK, "确定(O)", KeyEvent.VK_O,
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						jButtonOK_actionPerformed(e);
					}
				});
		UIUtil.bindKeyEventEnterToJButton(jButtonOK);
		UIUtil.configUIComponent(jButtonCancel, "取消(C)", KeyEvent.VK_C,
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						jButtonCancel_actionPerformed(e);
					}
				});
		// WHEN_IN_FOCUSED_WINDOW makes Escape cancel from any component in the dialog, not only
		// when the Cancel button has focus.
		jButtonCancel.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButtonCancel_actionPerformed(e);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		UIUtil.bindKeyEventEnterToJButton(jButtonCancel);

		TitledBorder tborderOper = new TitledBorder("操作员");
		jMainPanel.setBorder(tborderOper);
		jMainPanel.setLayout(new GridBagLayout());

		jMainPanel.add(pbuLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,
						5, 5, 0), 0, 0));
		jMainPanel.add(jTextFieldPBU, new GridBagConstraints(1, 0, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 5, 5), 0, 0));
		jMainPanel.add(jLabelOperCode, new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,
						5, 5, 0), 0, 0));
		jMainPanel.add(jTextFieldOper, new GridBagConstraints(1, 1, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 5, 5), 0, 0));
		jMainPanel.add(jLabelOldPW, new GridBagConstraints(0, 2, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,
						5, 5, 0), 0, 0));
		jMainPanel.add(jTextFieldOldPass, new GridBagConstraints(1, 2, 1, 1, 1,
				0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 5, 5), 0, 0));
		jMainPanel.add(jLabelNewPW, new GridBagConstraints(0, 3, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,
						5, 5, 0), 0, 0));
		jMainPanel.add(jTextFieldNewPass, new GridBagConstraints(1, 3, 1, 1, 1,
				0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 5, 5), 0, 0));
		jMainPanel.add(jLabelPWConfirm, new GridBagConstraints(0, 4, 1, 1, 0,
				0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 0), 0, 0));
		jMainPanel.add(jTextFieldConfirmPass, new GridBagConstraints(1, 4, 1,
				1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 5, 5), 0, 0));

		btnPanel.setLayout(new GridBagLayout());
		btnPanel.add(jButtonOK, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,
						5, 5, 5), 0, 0));
		btnPanel.add(jButtonCancel, new GridBagConstraints(1, 0, 1, 1, 0.2,
				0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0));

		getContentPane().setLayout(new GridBagLayout());
		getContentPane().add(jMainPanel,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
						GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(5, 5, 5, 5), 0, 0));
		getContentPane().add(btnPanel,
				new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
						new Insets(5, 5, 5, 5), 0, 0));

		// Only the editable fields and the buttons are in the chain, so Tab skips the read-only
		// PBU and operator fields, and Tab from Cancel wraps back to the old-password field.
		SimpleFocusTraversalPolicy simplePolicy = new SimpleFocusTraversalPolicy();
		simplePolicy.addComponentToFocusChain(jTextFieldOldPass);
		simplePolicy.addComponentToFocusChain(jTextFieldNewPass);
		simplePolicy.addComponentToFocusChain(jTextFieldConfirmPass);
		simplePolicy.addComponentToFocusChain(jButtonOK);
		simplePolicy.addComponentToFocusChain(jButtonCancel);
		setFocusTraversalPolicy(simplePolicy);
	}

	/**
	 * Can be reused between showings: it also empties the password fields so text from a previous
	 * attempt does not carry over.
	 */
	public void transferData(Operator oper) {
		this.oper = oper;
		jTextFieldPBU.setText(UIUtil.getString(oper.getUserInfo().getPbu()));
		jTextFieldOper.setText(UIUtil.getString(oper.getUserInfo()
				.getOperCode()));

		jTextFieldOldPass.setText("");
		jTextFieldNewPass.setText("");
		jTextFieldConfirmPass.setText("");
	}

	/**
	 * The three texts are read once here, so validation and the change request use the same
	 * values.
	 */
	public void jButtonOK_actionPerformed(ActionEvent e) {
		String oldPass = jTextFieldOldPass.getText();
		String newPass = jTextFieldNewPass.getText();
		String confirmPass = jTextFieldConfirmPass.getText();

		if (validatePassword(oldPass, newPass, confirmPass)) {
			setPassword(oper, oldPass, newPass);
			// Reached after every outcome of setPassword, since it catches all exceptions and
			// shows its own message.
			dispose();
		}
	}

	/**
	 * Every failure is logged locally, written to the host log with the session id, and shown to
	 * the user. A BackendException whose isBizPwdFail is true is logged with code 4003; timeouts
	 * and all other failures use 1015.
	 */
	private void setPassword(Operator oper, String oldPass, String newPass) {
		try {
			oper.changePassword(oldPass, newPass);
			JOptionPane.showConfirmDialog(this, "口令修改成功！", "成功提示",
					JOptionPane.DEFAULT_OPTION,
					JOptionPane.INFORMATION_MESSAGE);
		} catch (TimeOutException toe) {
			log.warn("Failed to change password: ", toe);
			VSLogger.writeHostLog(VSLogger.VS_LOGGER_ERROR, "口令修改超时", null,
					oper.getSessionId(), 1015);
			JOptionPane.showConfirmDialog(this, "口令修改超时", "错误",
					JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
		} catch (BackendException be) {
			log.warn("Failed to change password: ", be);
			if (be.isBizPwdFail()) {
				VSLogger.writeHostLog(VSLogger.VS_LOGGER_ERROR,
						be.getMessage(), null, oper.getSessionId(),
						4003);
			} else {
				VSLogger.writeHostLog(VSLogger.VS_LOGGER_ERROR,
						be.getMessage(), null, oper.getSessionId(),
						1015);
			}
			JOptionPane.showConfirmDialog(this, be.getMessage(), "错误",
					JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			log.warn("Failed to change password: ", e);
			VSLogger.writeHostLog(VSLogger.VS_LOGGER_ERROR, e.getMessage(),
					null, oper.getSessionId(),
					1015);
			JOptionPane.showConfirmDialog(this, e.getMessage(), "错误",
					JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure with its own message: confirmation
	 * match, allowed characters, new equal to old, old empty, new empty, old over 8 bytes, new
	 * over 8 bytes, then market closed. With old, new and confirm all empty, the first two checks
	 * pass, so the user sees the "unchanged" message rather than an "empty" one.
	 */
	private boolean validatePassword(String oldPass, String newPass,
			String confirmPass) {

		if (!newPass.equals(confirmPass)) {
			JOptionPane.showMessageDialog(this, "请确保新口令和口令确认一致");
			return false;
		}

		if (!VALID_PASSWORD_PATTERN.matcher(newPass).matches()) {
			JOptionPane.showMessageDialog(this, "新口令只能是字母或数字");
			return false;
		}
		if (newPass.equals(oldPass)) {
			JOptionPane.showMessageDialog(this, "新口令和原口令一致,无需修改");
			return false;
		}

		// Lengths are counted in bytes of the default charset, not in characters; with an
		// ASCII-compatible charset each allowed letter or digit is one byte, so 8 bytes is 8
		// characters.
		byte[] bOldPasswd = oldPass.getBytes();
		byte[] bNewPasswd = newPass.getBytes();

		if (bOldPasswd.length == 0) {
			JOptionPane.showMessageDialog(this, "原口令不能为空");
			return false;
		}

		if (bNewPasswd.length == 0) {
			JOptionPane.showMessageDialog(this, "新口令不能为空");
			return false;
		}

		if (bOldPasswd.length > 8) {
			JOptionPane.showMessageDialog(this, "原口令最长为8字节");
			return false;
		}

		if (bNewPasswd.length > 8) {
			JOptionPane.showMessageDialog(this, "新口令最长为8字节");
			return false;
		}
		// Runs last, so input errors are reported before the market-closed message.
		if (ScheduleUtils.isMarketClosed()) {
			JOptionPane.showMessageDialog(this, "闭市后不能修改口令");
			return false;
		}

		return true;
	}

	/**
	 * Closes without contacting the backend; Escape also triggers this.
	 */
	public void jButtonCancel_actionPerformed(ActionEvent e) {
		dispose();
	}
}
