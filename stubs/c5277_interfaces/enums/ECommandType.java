// Заглушка фреймворка шлюза.
package c5277_interfaces.enums;

public enum ECommandType {
    ENABLE, DISABLE
}
