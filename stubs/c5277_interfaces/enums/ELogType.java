// Заглушка фреймворка шлюза.
package c5277_interfaces.enums;

public enum ELogType {
    ERR, WRN
}
