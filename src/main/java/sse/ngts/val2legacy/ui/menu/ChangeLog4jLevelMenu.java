/*
 * Builds a Swing menu with one radio item per log4j level, from OFF to ALL. The item that matches
 * the root logger's level at construction starts checked. Choosing an item passes its label to
 * LogManager.resetLog4jLevel. Callers place the menu through getMenu.
 */
package sse.ngts.val2legacy.ui.menu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import sse.ngts.val2legacy.LogManager;

public class ChangeLog4jLevelMenu implements ActionListener {

    private JMenu menu = new JMenu("调整日志级别");
    private JRadioButtonMenuItem off;
    private JRadioButtonMenuItem fatal;
    private JRadioButtonMenuItem error;
    private JRadioButtonMenuItem warn;
    private JRadioButtonMenuItem info;
    private JRadioButtonMenuItem debug;
    private JRadioButtonMenuItem trace;
    private JRadioButtonMenuItem all;

    public ChangeLog4jLevelMenu() {
        init();
    }

    private void init() {
        ButtonGroup bg = new ButtonGroup();
        // The root level is read only once, so the checked item reflects the level at
        // construction. A null level here would throw a NullPointerException on the equals calls
        // below.
        Level level = Logger.getRootLogger().getLevel();
        off = new JRadioButtonMenuItem("OFF", level.equals(Level.OFF));
        fatal = new JRadioButtonMenuItem("FATAL", level.equals(Level.FATAL));
        error = new JRadioButtonMenuItem("ERROR", level.equals(Level.ERROR));
        warn = new JRadioButtonMenuItem("WARN", level.equals(Level.WARN));
        info = new JRadioButtonMenuItem("INFO", level.equals(Level.INFO));
        debug = new JRadioButtonMenuItem("DEBUG", level.equals(Level.DEBUG));
        trace = new JRadioButtonMenuItem("TRACE", level.equals(Level.TRACE));
        all = new JRadioButtonMenuItem("ALL", level.equals(Level.ALL));
        // All eight items share this listener. No item sets an action command, so Swing reports
        // the item's label, such as "WARN", as the command.
        off.addActionListener(this);
        fatal.addActionListener(this);
        error.addActionListener(this);
        warn.addActionListener(this);
        info.addActionListener(this);
        debug.addActionListener(this);
        trace.addActionListener(this);
        all.addActionListener(this);
        menu.add(off);
        menu.add(fatal);
        menu.add(error);
        menu.add(warn);
        menu.add(info);
        menu.add(debug);
        menu.add(trace);
        menu.add(all);
        // The group keeps at most one item checked. If the root level matches none of the eight,
        // no item starts checked.
        bg.add(off);
        bg.add(fatal);
        bg.add(error);
        bg.add(warn);
        bg.add(info);
        bg.add(debug);
        bg.add(trace);
        bg.add(all);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        LogManager.resetLog4jLevel(cmd);
    }

    public JMenu getMenu() {
        return menu;
    }
}
