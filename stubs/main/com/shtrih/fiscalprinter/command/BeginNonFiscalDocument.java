// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.command.BeginNonFiscalDocument: opens a non-fiscal document.
package com.shtrih.fiscalprinter.command;

public class BeginNonFiscalDocument extends PrinterCommand {
}
