package com.seldeRel;

import com.seldeRel.ui.MainForm;

public class Start {

    public static void main(String[] args) {
        /* Create and display the form */
        new MainForm().setVisible(true);
    }
}
