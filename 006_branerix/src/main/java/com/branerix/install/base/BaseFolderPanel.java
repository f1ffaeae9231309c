/*
 * Builds the centre of a folder panel. Each folder from getFolders gets a label and a row holding
 * an editable field and three buttons (browse, default, current) that write into that field. The
 * panel registers itself as focus listener on every field, so concrete subclasses supply the
 * FocusListener methods. After setupUI has run createCenter, m_tf holds the fields in folder
 * order.
 */
package com.branerix.install.base;

import com.branerix.install.utils.InstallerUtils;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel of folder fields, each with a browse button and buttons that put back its default or
 * current folder.
 */
public abstract class BaseFolderPanel extends BaseTextPanel implements FocusListener {

    private static final long serialVersionUID = 1L;

    protected JTextField[] m_tf = new JTextField[0];

    protected abstract String[] getLabels();

    protected abstract Vector<String> getFolders() throws Exception;

    protected abstract String getCurrentFolder(int nTextField);

    protected abstract String getDefaultFolder(int nTextField);

    /** The file the chooser selects first, "" for none. */
    protected abstract String getSelectedItem(int nTextField);

    /** A JFileChooser selection mode. */
    protected abstract int getSelectionMode(int nTextField);

    @Override
    protected JComponent createCenter() throws Exception {
        Vector<String> folders = getFolders();
        String[] labels = getLabels();
        // Two grid rows per folder: the label, then the field with its buttons.
        JPanel center = new JPanel(new GridLayout(folders.size() * 2, 1, 5, 5));
        m_tf = new JTextField[folders.size()];
        for (int i = 0; i < folders.size(); i++) {
            // Copied into a final local so each row's listeners keep their own index instead of
            // the loop variable.
            final int index = i;
            m_tf[i] = new JTextField(folders.elementAt(i));
            m_tf[i].addFocusListener(this);
            // There may be fewer labels than folders; the extra folders get an empty label.
            center.add(new JLabel(i < labels.length ? labels[i] : ""));
            JPanel row = new JPanel(new BorderLayout(5, 5));
            row.add(m_tf[i], BorderLayout.CENTER);
            JPanel buttons = new JPanel();
            buttons.add(button("L_INSTALLFOLDER_BROWSE", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    browse(index);
                }
            }));
            buttons.add(button("L_SELECT_DEFAULT", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    m_tf[index].setText(getDefaultFolder(index));
                }
            }));
            buttons.add(button("L_SELECT_CURRENT", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    m_tf[index].setText(getCurrentFolder(index));
                }
            }));
            row.add(buttons, BorderLayout.EAST);
            center.add(row);
        }
        return center;
    }

    /**
     * The button text is looked up by key in the installer's label table.
     */
    private JButton button(String labelKey, ActionListener listener) {
        JButton button = new JButton(InstallerUtils.getLabel(m_support, labelKey));
        button.addActionListener(listener);
        return button;
    }

    private void browse(int index) {
        // The chooser opens at the path currently typed in the field.
        JFileChooser chooser = new JFileChooser(new File(m_tf[index].getText()));
        chooser.setFileSelectionMode(getSelectionMode(index));
        // An empty selected item leaves the chooser without a preselected file.
        if (!getSelectedItem(index).isEmpty()) {
            chooser.setSelectedFile(new File(getSelectedItem(index)));
        }
        // Only an approved choice changes the field; cancelling keeps what was typed.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            m_tf[index].setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }
}
