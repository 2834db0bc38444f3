/*
 * Regular expressions giving the characters each input mode accepts; DataEntry picks a mode by
 * ordinal, so declaration order fixes which number maps to which mode.
 */
package com.ru.ingenico.jarcus2;

public enum InputMode {
    INPUT_MODE_0("\\d*"),
    INPUT_MODE_1("[\\d,]*"),
    INPUT_MODE_2("[\\d\\.,A-Z]*"),
    INPUT_MODE_3("[\\dA-F]*"),
    INPUT_MODE_4(".*"),
    INPUT_MODE_5("[\\d\\.]*"),
    /**
     * Digits, slash, hyphen and the Cyrillic capitals U+0410 to U+042F.
     */
    INPUT_MODE_6("[\\d/\\-\u0410-\u042F]*"),
    INPUT_MODE_7("[\\d\\.,A-Za-z]*"),
    INPUT_MODE_8("[\\d\\.,a-z]*"),
    INPUT_MODE_9("[\\dA-Z]*");

    private String supportedSymbolsRegExp;

    InputMode(String supportedSymbolsRegExp){
        this.supportedSymbolsRegExp = supportedSymbolsRegExp;
    }

    public String getSupportedSymbols(){
        return supportedSymbolsRegExp;
    }
}
