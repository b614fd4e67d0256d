// Заглушка фреймворка шлюза.
package ru.p5277.cip.bus5277.enums;

import c5277_interfaces.enums.ELang;

/**
 * Названия записей конфигурации
 */
public enum ECRName {
    AUTH_PAIRS("Login:password pairs");

    private final String text;

    ECRName(String _text) {
        text = _text;
    }

    public String getText(ELang _lang) {
        return text;
    }
}
