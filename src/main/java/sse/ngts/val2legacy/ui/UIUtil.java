/*
 * Static Swing helpers for the operator UI: keyboard binding and text setup for buttons, error and
 * confirm dialogs, alarm beeping, look-and-feel and font setup, environment-dependent background
 * colouring, icon loading and message wrapping. The dialog helpers check the start mode from EZOES
 * first; outside the normal mode, alerts are skipped and confirm answers yes without asking. The
 * two warning window classes share one protocol: the constructor builds and sizes the window, the
 * caller makes it visible, then calls confirmed(). That call blocks, beeping through the AlarmLoop
 * singleton every 100 ms, until the OK button or the close box sets a volatile flag, and then it
 * disposes the window.
 */
package sse.ngts.val2legacy.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.plaf.FontUIResource;

import sse.ngts.val2legacy.EZOES;
import sse.ngts.val2legacy.configuration.CommonConstant;
import sse.ngts.val2legacy.configuration.Configuration;

public class UIUtil {
    
    /** message box width, characters count.
     */
    private static final int MESSAGE_BOX_WORDS_PER_LINE = 60;
    
    /**
     * Action-map key shared by the ENTER and SPACE bindings, so both strokes resolve to the single
     * click action registered below.
     */
    private static final String CLICK_ENTER_ON_JBUTTON = "ClickEnterOnJButton";
    
    /**
     * Bind ENTER key event to {@link JButton} click event, so ENTER key press equal mouse click!
     * @param jBtn Button to bind
     */
    public static void bindKeyEventEnterToJButton(JButton jBtn) {
        // The anonymous action below captures this final copy and calls doClick on it.
        final JButton btn = jBtn;

        // WHEN_FOCUSED means the strokes trigger only while this button has keyboard focus, so
        // ENTER on another component does not press it.
        btn.getInputMap(JButton.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                CLICK_ENTER_ON_JBUTTON);
        
        // and we can also make Enter and Space act the same
        btn.getInputMap(JButton.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),
                CLICK_ENTER_ON_JBUTTON);
        
        btn.getActionMap().put(CLICK_ENTER_ON_JBUTTON, new AbstractAction() {
            
            private static final long serialVersionUID = -3487213830036975548L;

            /* (non-Javadoc)
             * @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
             */
            @Override
            public void actionPerformed(ActionEvent e) {
                // doClick runs a programmatic press and release, so the button's own action
                // listeners fire exactly as for a mouse click.
                btn.doClick();
            }
        });
    }
    
    /**
     * @param compnent JMenuItem Ojbect
     * @param text menu name
     * @param mnemonic menu mnemonic, for example: B to Menu Exit
     * @param listener action listener
     */
    public static void configUIComponent(Object compnent, String text, int mnemonic, ActionListener listener) {
        // Text and listener are applied first; the mnemonic is applied only when the component is
        // an AbstractButton, and any other type is left unchanged.
        configUIComponent(compnent, text, listener);
        
        if (compnent instanceof AbstractButton) {
            ((AbstractButton)compnent).setMnemonic(mnemonic);
        }
    }
    
    /**
     * @param compnent JMenuItem Ojbect
     * @param text menu name
     * @param listener action listener
     */
    public static void configUIComponent(Object compnent, String text, ActionListener listener) {
        // Components that are not AbstractButton are ignored without error; each call adds the
        // listener again, so calling twice with the same listener makes it fire twice.
        if (compnent instanceof AbstractButton) {
            ((AbstractButton)compnent).setText(text);
            
            if (listener != null) {
                ((AbstractButton)compnent).addActionListener(listener);
            }
        }
    }
    
    /**
     * Replace null String to "".
     * @param value value to convert
     * @return String OBject
     */
    public static String getString(String value) {
        return value == null ? "" : value;
    }
    
    /**
     * Pop up an {@link JOptionPane#showConfirmDialog(Component, Object, String, int, int)} dialog for given message.
     * @param message information to show
     */
    public static void alert(String message) {
        // In any mode other than the normal start mode, no dialog is shown and the message is
        // dropped.
        int mode = EZOES.getOESMode();
        
        if (mode == CommonConstant.OES_STARTMODE_NORMAL) {  
            String title = "错误提示";
            // The dialog is parented to the MainOperationDlg singleton and blocks until dismissed;
            // the returned option is ignored.
            JOptionPane.showConfirmDialog(MainOperationDlg.getInstance(), message, title,
                    JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE); 
        }
    }
    
    /**
     * Pop up an {@link JOptionPane#showConfirmDialog(Component, Object, String, int, int)} YES/NO dialog for given message.
     * @param message to popup
     * @return true if user select YES, otherwise NO
     */
    public static boolean confirm(String message) {
        int mode = EZOES.getOESMode();
        
        // Outside the normal start mode this returns true without prompting, so callers proceed as
        // if the user agreed.
        if (mode == CommonConstant.OES_STARTMODE_NORMAL) {
            String title = "请确认";
            int result = JOptionPane.showConfirmDialog(MainOperationDlg.getInstance(), message, title,
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

            // Only an explicit YES counts; NO and closing the dialog both give false.
            return result == JOptionPane.YES_OPTION;  
        } else {
            return true;
        }
        
    }
    
    
    /**
     * Load alarm loop instance.
     */
    public static void loadAlarmInstance() {
        // Touching the singleton only forces AlarmLoop to be created ahead of the first beep.
        AlarmLoop.getInstance();
    }
    
    /**
     * Start alarm beep.
     */
    public static void beep() {
        AlarmLoop.getInstance().doAlarm();
    }
    
    /**
     * Stop alarm beep.
     */
    public static void stopBeep() {
        AlarmLoop.getInstance().stopAlarm();
    }
        
    /**
     * Set up application look and feel and font.
     */
    public static void installSkin() {
        // Set Style For Swing Component
        try {          
            // Setting the look and feel and replacing the fonts share one try block, so if the
            // look-and-feel class cannot be loaded or is unsupported, the fonts are left unchanged
            // as well, and only a console line is printed.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            FontUIResource font = new FontUIResource("宋体", Font.PLAIN, 12);
            // Each UI default whose value is a FontUIResource is swapped for the one 12-point
            // plain font built above; defaults that hold other values are left as they are.
            Enumeration<Object> keys = UIManager.getDefaults().keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Object value = UIManager.get(key);
                if (value instanceof javax.swing.plaf.FontUIResource) {
                    UIManager.put(key, font);
                }
            }
        } catch (Exception e) {
            System.out.println("Fail to set look and feel: " + e.getMessage());
        }
    }
    
    /**
     * Launch File Editor to open vslog file. Windows only
     * @param oper operation name, e.g. QUOT, OPGOT, and so on  
     * @throws IOException IO Exception
     */
    public static void openVSLog(String oper) throws IOException {
        String dir = Configuration.getInstance().getLogsDir();
        
        // A slash is appended only if missing, then the share type folder, giving a path shaped
        // like dir/shareType/yyyyMMdd_QUOT.log for oper QUOT.
        dir += (dir.endsWith("/") ? "" : "/") + Configuration.getInstance().getShareType() + "/";

        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");//设置日期格式
        Date now = new Date();
        // The file name uses today's date, so only the current day's log for the operation is
        // opened.
        String date = sdfDate.format(now);
        String hFileName = dir + date + "_" + oper + ".log";

        File file = new File(hFileName);

        if ((file.exists() && file.isFile())) {
            String[] exec = {"notepad", file.getAbsolutePath()};
            // The editor runs as a separate process and is not waited for; a missing or
            // non-regular file instead raises IOException with the full path.
            Runtime.getRuntime().exec(exec);
        } else {
            throw new IOException("Can NOT find vslog file: " + hFileName);
        }
    }
    
    /**
     * Show warning information to user.
     * @param message to present
     */
    public static void alertNewFrame(String message) {
        int mode = EZOES.getOESMode();
        if (mode != CommonConstant.OES_STARTMODE_NORMAL) {
            return;
        }
        String title = "错误提示";
        // In normal mode this blocks the calling thread inside confirmed() until the user clicks
        // OK or closes the window, beeping the whole time.
        WarningFrame wf = new WarningFrame(title, message);
        wf.setVisible(true);
        wf.confirmed();
    }
    
    /**
     * Show warning information to user.
     * @param message to present
     */
    public static void alertInternalFrame(String message) {
        int mode = EZOES.getOESMode();
        if (mode != CommonConstant.OES_STARTMODE_NORMAL) {
            return;
        }
        String title = "错误提示";
        WarningInternalFrame wf = new WarningInternalFrame(title, message);
        // The frame is added to the main dialog before being shown, so it appears inside that
        // dialog's desktop rather than as a top-level window.
        MainOperationDlg.getInstance().addInternalFrame(wf);
        wf.setVisible(true);
        wf.confirmed();
    }

    
    
    /**
     * Recursion set component and its sub component's background color.
     * @param c component to operation
     * @param color color to be set
     */
    private static void setBackgroundComponentTreeUI(Component c, Color color)  {
        if (c instanceof JComponent) {
            JComponent jc = (JComponent) c;
            jc.setBackground(color);
            
            JPopupMenu jpm = jc.getComponentPopupMenu();
            // A popup is recoloured only while it is showing and was opened by this very
            // component, so a shared popup shown elsewhere is not touched.
            if(jpm != null && jpm.isVisible() && jpm.getInvoker() == jc) {
                setBackgroundComponentTreeUI(jpm, color);
            }
        }
        Component[] children = null;
        // JMenu is tested before Container because its items live in its popup and are reached
        // through getMenuComponents, not getComponents.
        if(c instanceof JMenu) {
            children = ((JMenu)c).getMenuComponents();    
        } else if (c instanceof Container  ) {
            children = ((Container)c).getComponents();
        }
        
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                setBackgroundComponentTreeUI(children[i], color);
            }
        }
    }
    
    /**
     * Set Production environment UI with default background color,
     * other environments with light red color.
     * @param c component to set
     */
    public static void setUIBackground(Component c) {
        boolean isProdEnv = Configuration.getInstance().isProdEnv();
        
        // The colour is copied from the root component's current background, so in production the
        // whole tree is repainted in the root's own colour.
        Color defaultColor = new Color(c.getBackground().getRGB());
        if (!isProdEnv) {
            // Outside production, every JComponent in the tree gets this fixed light red (255,
            // 196, 196).
            Color color = new Color(255, 196, 196);
            setBackgroundComponentTreeUI(c, color);
        } else {
            setBackgroundComponentTreeUI(c, defaultColor);
        }     
    }
    
    /**
     * Get {@link Image} Object.
     * @return {@link Image} Object
     */
    public static Image getIconImage() {
        // No existence check is made here, unlike getImageIcon; the path is resolved against the
        // working directory.
        return Toolkit.getDefaultToolkit().getImage("./misc/xicon.gif");
    }
    
    /**
     * Get {@link Icon} Object.
     * @return {@link Icon} Object
     */
    public static Icon getIcon() {
        return getImageIcon("./misc/xicon.gif");
    }
    
    
    /**
     * Get {@link Icon} Object.
     * @return {@link Icon} Object
     */
    public static Icon getRedIcon() {
        return getImageIcon("./misc/red.gif");
    }
    
    
    /**
     * Get {@link Icon} Object.
     * @return {@link Icon} Object
     */
    public static Icon getGreenIcon() {
        return getImageIcon("./misc/green.gif");
    }
    
    /**
     * Get {@link Icon} Object.
     * @return {@link Icon} Object
     */
    public static Icon getYellowIcon() {
        return getImageIcon("./misc/yellow.gif");
    }
    
    /**
     * Return {@link ImageIcon} OBject for given file name.
     * @param fileName gif file name in relative location
     * @return ImageIcon Object
     */
    private static ImageIcon getImageIcon(String fileName) {
        // The relative path depends on the process working directory; when the file is absent or
        // is a directory, null is returned and callers must allow for it.
        File file = new File(fileName);
        
        if (file.exists() && file.isFile()) {
            return new ImageIcon(file.getPath());
        }
        return null;
    }
    
    /**
     * Format dialog display string, split in multiple lines.
     * @param msg original string
     * @return formated string
     */
    public static String splitLineForMsgBox(String msg) {
        // Splits by character count, not word boundaries; msg must not be null because its length
        // is read directly.
        StringBuffer sb = new StringBuffer();
        
        int line = msg.length() / MESSAGE_BOX_WORDS_PER_LINE;
        int left = msg.length() % MESSAGE_BOX_WORDS_PER_LINE;
        
        for (int i = 0; i < line; i++) {
            sb.append(msg.substring(i * MESSAGE_BOX_WORDS_PER_LINE, 
                    ((i + 1) * MESSAGE_BOX_WORDS_PER_LINE)));
            sb.append("\n");
        }    
        
        // When the length is an exact multiple of 60 (for example 120), left is 0 and the result
        // ends with a trailing newline; an empty message returns an empty string.
        if (left > 0) {
            sb.append(msg.substring(line * MESSAGE_BOX_WORDS_PER_LINE, msg.length()));
        }
        
        return sb.toString();
    }
    
    
   /**
    * Top-level, always-on-top warning window; only confirmed() closes it, because the close box
    * only sets the flag.
    */
   static class WarningFrame extends JFrame {
       private static final long serialVersionUID = 1837193435683119129L;

       private String title;
       /**
        * A null message is stored as an empty string so the width measurement and label text never
        * see null.
        */
       private String msg;
       
       
       private JPanel contentPane;
       private JLabel lblMsg = new JLabel();
       private JButton btnCnfm = new JButton();
       private GridBagLayout gbLayout = new GridBagLayout();
       private JPanel jPanelNorth = new JPanel();
       private JPanel jPanelSouth = new JPanel();
       
       /**
        * Frame width in pixels: 400 by default, widened to fit the measured text plus a 20-pixel
        * margin.
        */
       private int width = 400;
       
       /**
        * Written by the button and window listeners on the event thread and polled by confirmed()
        * on the caller's thread, hence volatile.
        */
       private volatile boolean confirmed = false;
       
       public WarningFrame(String title, String msg) {
           this.title = title + " [新一代交易系统集中报盘程序]";
           this.msg = msg == null ? "" : msg;
           
           int w = lblMsg.getFontMetrics(lblMsg.getFont()).stringWidth(this.msg);
           
           // Example: a message measuring 500 pixels exceeds 380, so width becomes 520; a
           // 300-pixel message keeps 400.
           if (w > width - 20) {
               width = w + 20;
           }
           
           try {
               // Closing the window does not dispose it; the listener below only sets the flag,
               // leaving disposal to confirmed().
               this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
               jbInit();
               
               this.addWindowListener(new WindowAdapter() {
                   /* (non-Javadoc)
                    * @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
                    */
                   @Override
                   public void windowClosing(WindowEvent e) {
                       confirmed = true;
                   }
               });
           }
           catch (Exception exception) {
               exception.printStackTrace();
           }
       }
       /**
        * Centres the frame horizontally, with a fixed height of 120 pixels placed 60 pixels above
        * screen centre; on a 1920x1080 screen a 400-wide frame lands at (760, 480).
        */
       private void jbInit() throws Exception {
           contentPane = (JPanel) this.getContentPane();
           contentPane.setLayout(gbLayout);
           
           Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

           int x = (int)screenSize.getWidth() / 2 - width / 2;
           int y = (int)screenSize.getHeight() / 2 - 60 ;
           
           this.setLocation(x, y);
           
           Dimension size = new Dimension(width, 120);
           
           this.setSize(size);

           this.setTitle(title);
           
           lblMsg.setHorizontalAlignment(SwingConstants.CENTER);
           lblMsg.setHorizontalTextPosition(SwingConstants.CENTER);
           lblMsg.setText(msg);
           
           btnCnfm.setText("确定");
           btnCnfm.addActionListener(new ActionListener() {
               /* (non-Javadoc)
                * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
                */
               @Override
               public void actionPerformed(ActionEvent e) {
                   confirmed = true;
               }
           });
           
           // The maximum size and the disabled resizing hold the frame at the computed width and
           // height.
           this.setMaximumSize(size);
           this.setResizable(false);
           this.setIconImage(UIUtil.getIconImage());
           
           // The panels keep their default layout, so these GridBag constraints are passed to the
           // panels but only the content pane uses GridBagLayout.
           jPanelNorth.add(lblMsg,  new GridBagConstraints(0, 0, 1, 1, 0.0
                   , 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE
                   , new Insets(0, 0, 0, 0), 0, 0));
           
           jPanelSouth.add(btnCnfm,  new GridBagConstraints(0, 0, 1, 1, 0.0
                   , 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE
                   , new Insets(0, 0, 0, 0), 0, 0));
           
           // The message row takes all extra vertical space (weighty 1.0) while the button row
           // stays anchored at the bottom.
           contentPane.add(jPanelNorth,  new GridBagConstraints(0, 0, 1, 1, 0.0
                   , 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE
                   , new Insets(5, 5, 5, 5), 0, 0));
           
           contentPane.add(jPanelSouth,  new GridBagConstraints(0, 1, 1, 1, 0.0
                   , 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE
                   , new Insets(0, 5, 5, 5), 0, 0));
           
           this.setAlwaysOnTop(true);
       }
       
       /**
        * Polls every 100 ms and beeps on every pass until confirmed is set; interrupts are
        * swallowed and the loop carries on, so only the user action ends it.
        */
       public void confirmed() {
           while ( !confirmed) {
               try {
                   Thread.sleep(100);
                   beep();
               } catch (InterruptedException ex) {
               }
           }
           
           this.dispose();
       }
       
   }
   
  /**
   * Internal-frame twin of WarningFrame, shown inside the main dialog; it sets a frame icon
   * instead of an icon image and is not set always on top.
   */
  static class WarningInternalFrame extends JInternalFrame {
      private static final long serialVersionUID = 1837193435683119129L;

      private String title;
      private String msg;
      
      
      private JPanel contentPane;
      private JLabel lblMsg = new JLabel();
      private JButton btnCnfm = new JButton();
      private GridBagLayout gbLayout = new GridBagLayout();
      private JPanel jPanelNorth = new JPanel();
      private JPanel jPanelSouth = new JPanel();
      
      private int width = 400;
      
      private volatile boolean confirmed = false;
      
      public WarningInternalFrame(String title, String msg) {
          // Empty title for now, not resizable, closable, not maximizable and not iconifiable; the
          // real title is set in jbInit.
          super("", false, true, false, false);
          this.title = title + " [新一代交易系统集中报盘程序]";
          this.msg = msg == null ? "" : msg;
          
          // Same width rule as WarningFrame: grow to the text width plus 20 whenever the text is
          // wider than 380 pixels.
          int w = lblMsg.getFontMetrics(lblMsg.getFont()).stringWidth(this.msg);
          
          if (w > width - 20) {
              width = w + 20;
          }
          
          try {
              this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
              jbInit();
              
              // The close button of the internal frame only raises the flag; disposal stays with
              // confirmed().
              this.addInternalFrameListener(new InternalFrameAdapter() {
                @Override
                public void internalFrameClosing(InternalFrameEvent e) {
                      confirmed = true;
                }
              });
          }
          catch (Exception exception) {
              exception.printStackTrace();
          }
      }
      private void jbInit() throws Exception {
          contentPane = (JPanel) this.getContentPane();
          contentPane.setLayout(gbLayout);
          
          Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

          int x = (int)screenSize.getWidth() / 2 - width / 2;
          int y = (int)screenSize.getHeight() / 2 - 60 ;
          
          this.setLocation(x, y);
          
          Dimension size = new Dimension(width, 120);
          
          this.setSize(size);

          this.setTitle(title);
          
          lblMsg.setHorizontalAlignment(SwingConstants.CENTER);
          lblMsg.setHorizontalTextPosition(SwingConstants.CENTER);
          lblMsg.setText(msg);
          
          btnCnfm.setText("确定");
          btnCnfm.addActionListener(new ActionListener() {
              /* (non-Javadoc)
               * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
               */
              @Override
              public void actionPerformed(ActionEvent e) {
                  confirmed = true;
              }
          });
          
          this.setMaximumSize(size);
          this.setResizable(false);
          // getIcon may return null when the icon file is missing.
          this.setFrameIcon(UIUtil.getIcon());
          
          jPanelNorth.add(lblMsg,  new GridBagConstraints(0, 0, 1, 1, 0.0
                  , 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE
                  , new Insets(0, 0, 0, 0), 0, 0));
          
          jPanelSouth.add(btnCnfm,  new GridBagConstraints(0, 0, 1, 1, 0.0
                  , 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE
                  , new Insets(0, 0, 0, 0), 0, 0));
          
          contentPane.add(jPanelNorth,  new GridBagConstraints(0, 0, 1, 1, 0.0
                  , 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE
                  , new Insets(5, 5, 5, 5), 0, 0));
          
          contentPane.add(jPanelSouth,  new GridBagConstraints(0, 1, 1, 1, 0.0
                  , 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE
                  , new Insets(0, 5, 5, 5), 0, 0));
      }
      
      /**
       * Same blocking beep-and-poll loop as WarningFrame; it returns only after confirmed is set
       * and the frame is disposed.
       */
      public void confirmed() {
          while ( !confirmed) {
              try {
                  Thread.sleep(100);
                  beep();
              } catch (InterruptedException ex) {
              }
          }
          
          this.dispose();
      }
      
  }
}
