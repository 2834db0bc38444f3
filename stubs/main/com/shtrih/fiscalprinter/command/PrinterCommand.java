// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.command.PrinterCommand: a printer command with its operator password.
package com.shtrih.fiscalprinter.command;

public abstract class PrinterCommand {

    private int password;

    public void setPassword(int password) {
        this.password = password;
    }

    public int getPassword() {
        return password;
    }
}
