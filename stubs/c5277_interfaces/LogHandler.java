// Заглушка фреймворка шлюза.
package c5277_interfaces;

import c5277_interfaces.enums.ELogType;

/**
 * Журнал: пишет в стандартный поток ошибок
 */
public class LogHandler {

    public void log(ELogType _type, String _message) {
        System.err.println(_type + ": " + _message);
    }
}
