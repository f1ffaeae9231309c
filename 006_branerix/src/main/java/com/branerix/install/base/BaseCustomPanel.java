/*
 * Builds a text panel's center from the components and labels the subclass supplies: a two-column
 * grid pairs each label with its component, and a vertical east pane holds buttons from addButton.
 * createCenter clears the east pane, so buttons added before it runs are lost; clicks reach the
 * subclass's actionPerformed with their label key as command.
 */
package com.branerix.install.base;

import com.branerix.install.utils.InstallerUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel of labelled components the subclass makes, with buttons on the right; each button's
 * action command is its label key and the panel listens to it.
 */
public abstract class BaseCustomPanel extends BaseTextPanel implements ActionListener {

    private static final long serialVersionUID = 1L;

    protected Vector<Object> m_comps = new Vector<Object>();

    private final JPanel m_eastPane = new JPanel();

    protected abstract Vector<Object> getComps();

    protected abstract String[] getLabels();

    @Override
    protected JComponent createCenter() {
        m_comps = getComps();
        String[] labels = getLabels();
        // One grid row per component, and each element must be a Component for the cast below; a
        // missing or null label gives an empty one, e.g. three components and two labels leave the
        // third row's label blank.
        JPanel fields = new JPanel(new GridLayout(m_comps.size(), 2, 5, 5));
        for (int i = 0; i < m_comps.size(); i++) {
            fields.add(new JLabel(i < labels.length && labels[i] != null ? labels[i] : ""));
            fields.add((Component) m_comps.elementAt(i));
        }
        m_eastPane.removeAll();
        m_eastPane.setLayout(new BoxLayout(m_eastPane, BoxLayout.Y_AXIS));
        JPanel center = new JPanel(new BorderLayout(10, 10));
        center.add(fields, BorderLayout.CENTER);
        center.add(m_eastPane, BorderLayout.EAST);
        return center;
    }

    public void addButton(String labelKey) {
        JButton button = new JButton(InstallerUtils.getLabel(m_support, labelKey));
        button.setActionCommand(labelKey);
        button.addActionListener(this);
        m_eastPane.add(button);
        m_eastPane.add(Box.createVerticalStrut(5));
    }

    public Container getEastPane() {
        return m_eastPane;
    }
}
