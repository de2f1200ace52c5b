/*
 * Builds the compiler window: a read-only HTML editor pane fills the centre and a Compile button
 * sits at the bottom. Each click builds a fresh KCompiler rooted at the working directory and runs
 * the find-sources, find-libraries and compile steps in that order.
 */
package com.seldeRel.ui;

import com.seldeRel.internal.KCompiler;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class MainForm extends JFrame {

    public MainForm() {
        initComponents();
    }

    private void compileButtonActionPerformed(ActionEvent e) {
        // An empty path resolves to the current working directory, so src, lib and
        // out/production/KBot2 are all taken relative to where the program was launched.
        File f = new File("");
        KCompiler kCompiler = new KCompiler(f.getAbsolutePath(), f.getAbsolutePath() +"/out/production/KBot2");
        kCompiler.findSourceFiles();
        kCompiler.findLibraryFiles();
        // This runs on the Swing event thread, so the window stays unresponsive until compile
        // returns.
        kCompiler.compile();
    }

    private void initComponents() {
        scrollPane1 = new JScrollPane();
        consoleField = new JEditorPane();
        compileButton = new JButton();

        setTitle("Compiler");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout(1, 2));

        consoleField.setContentType("text/html");
        consoleField.setText("<html>\r\n  <head>\r\n\r\n  </head>\r\n  <body>\r\n  </body>\n</html>\n\n");
        consoleField.setEditable(false);
        scrollPane1.setViewportView(consoleField);
        contentPane.add(scrollPane1, BorderLayout.CENTER);

        compileButton.setText("Compile");
        compileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                compileButtonActionPerformed(e);
            }
        });
        contentPane.add(compileButton, BorderLayout.SOUTH);
        setSize(550, 305);
        setLocationRelativeTo(getOwner());
    }

    private JScrollPane scrollPane1;
    /**
     * The field is static, so every form shares one pane and a later MainForm replaces it.
     */
    public static JEditorPane consoleField;
    private JButton compileButton;
}
