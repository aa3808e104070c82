package sse.ngts.val2legacy.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import sse.ngts.val2legacy.configuration.Version;

public class AboutDlg extends JDialog {
	
	private static final long serialVersionUID = -3470062517637758886L;
	private JLabel jLabelTitle = new JLabel();
	private JLabel jLabelCopyright = new JLabel();
	private JButton jButtonOK = new JButton();
	private JButton jButtonReference = new JButton();
	private JPanel jPanel = new JPanel();
	
	public AboutDlg(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		jbInit();
		// pack runs first, but the fixed size set next overrides the packed size.
		this.pack();

		int width = 380;
		int height = 120;

		this.setSize(width, height);
		this.setResizable(false);

		Dimension de = this.getToolkit().getScreenSize();
		int sheight = new Double(de.getHeight()).intValue();
		int swidth = new Double(de.getWidth()).intValue();
		// With a 1080-pixel-high screen, the top is (1080 - 120) / 3 = 320; on a screen smaller
		// than the dialog, it sits at 0.
		int hLocation = (sheight > height ? (sheight - height) / 3 : 0);
		int wLocation = (swidth > width ? (swidth - width) / 3 : 0);

		this.setLocation(wLocation, hLocation);
		this.setVisible(true);
	}
	
	private void jbInit() {
		jLabelTitle.setText("示例金融市场新一代交易系统报盘程序");
		// The middle of the line is taken from Version as it stands.
		jLabelCopyright.setText("版权所有 (C) " + Version.instance().getStartAttr() + " 示例金融市场");
		this.getContentPane().setLayout(new GridBagLayout());
		// The image fills column 0 and the text panel sits in column 1. The image path is relative
		// to the working directory.
		this.getContentPane().add(new ImageJpanel("./misc/xicon.gif"), new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 5, 20, 5), 0, 0));
		this.getContentPane().add(jPanel, new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		jPanel.setLayout(new GridBagLayout());
		jPanel.add(jLabelTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		jButtonOK.setText("确定");
		jButtonOK.addActionListener(new JButtonOK_adapter(this));
		jPanel.add(jButtonOK, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		
		jButtonReference.setText("引用");
		jButtonReference.addActionListener(new JButtonReference_adapter());
		jPanel.add(jButtonReference, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		jPanel.add(jLabelCopyright, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
	}
	
	/**
	 * Draws the icon at its natural size from the top-left corner, without scaling it to the
	 * panel.
	 */
	class ImageJpanel extends JPanel {
		private static final long serialVersionUID = -7563573957990610269L;
		private ImageIcon imgIcon;

		public ImageJpanel(String fileName) {
			imgIcon = new ImageIcon(fileName);
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			g.drawImage(imgIcon.getImage(), 0, 0, this);
		}
	}
	
	class JButtonOK_adapter implements ActionListener {
		AboutDlg ad;

		JButtonOK_adapter(AboutDlg ad) {
			this.ad = ad;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ad.dispose();
		}
	}
	
	class JButtonReference_adapter implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The chosen option is ignored; the dialog only shows the message.
			JOptionPane.showConfirmDialog(MainOperationDlg.getInstance(),
					"本软件使用到的程序库包括：Mina、Log4j、Launch4j，特此致谢", "版权声明",
					JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
		}
	}
}
