/*
 * Builds the centre of an edit panel, with one row per label: a label beside a text or password
 * field. Each field is filled from getTexts or, where that array is shorter or holds null, from
 * getDefaultText. BaseTextPanel.setupUI calls createCenter, and after that m_tf holds the fields
 * in label order; focus is set later on the event queue.
 */
package com.branerix.install.base;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A panel of labelled text fields (password fields where isPasswordField says so).
 */
public abstract class BaseEditPanel extends BaseTextPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Empty until createCenter runs, so code reading it before setupUI sees no fields rather than
     * null.
     */
    protected JTextField[] m_tf = new JTextField[0];

    protected abstract String[] getTexts();

    protected abstract String[] getLabels();

    protected abstract boolean isPasswordField(int index);

    protected abstract String getDefaultText(int index);

    protected abstract void setFocus();

    @Override
    protected JComponent createCenter() {
        String[] labels = getLabels();
        String[] texts = getTexts();
        // The number of labels decides the row count, with two columns per row (label, field);
        // getTexts may be shorter.
        JPanel center = new JPanel(new GridLayout(labels.length, 2, 5, 5));
        m_tf = new JTextField[labels.length];
        for (int i = 0; i < labels.length; i++) {
            m_tf[i] = isPasswordField(i) ? new JPasswordField() : new JTextField();
            // With three labels and two texts, field 2 gets getDefaultText(2).
            m_tf[i].setText(i < texts.length && texts[i] != null ? texts[i] : getDefaultText(i));
            center.add(new JLabel(labels[i]));
            center.add(m_tf[i]);
        }
        // Queued so that setFocus runs once setupUI has added the returned panel.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setFocus();
            }
        });
        return center;
    }
}
