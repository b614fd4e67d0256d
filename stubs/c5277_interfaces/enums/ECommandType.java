// Заглушка: замещает фреймворк шлюза мониторинга, недоступный здесь.
package c5277_interfaces.enums;

public enum ECommandType {
    ENABLE, DISABLE
}
