// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.command.CloseNonFiscal: closes the non-fiscal document.
package com.shtrih.fiscalprinter.command;

public class CloseNonFiscal extends PrinterCommand {
}
