package com.seldeRel;

import com.seldeRel.ui.MainForm;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Writes messages to the console pane of the main window, one line each.
 */
public class Console {

    /**
     * Adds text as a new line at the end of MainForm.consoleField. Level 10 (errors) shows red,
     * level 7 (warnings and notes) orange, anything lower (information) in the pane's own colour.
     */
    public static void println(int level, String text) {
        HTMLDocument document = (HTMLDocument) MainForm.consoleField.getDocument();
        Element body = document.getElement(document.getDefaultRootElement(), StyleConstants.NameAttribute, HTML.Tag.BODY);
        // Escaped so that javac messages such as "<identifier> expected" are not read as tags.
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String color = (level >= 10 ? " style=\"color: red\"" : (level >= 7 ? " style=\"color: orange\"" : ""));
        try {
            document.insertBeforeEnd(body, "<div" + color + ">" + escaped + "</div>");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
