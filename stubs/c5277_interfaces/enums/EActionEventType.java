// Заглушка: замещает фреймворк шлюза мониторинга, недоступный здесь.
package c5277_interfaces.enums;

public enum EActionEventType {
    ACCESS_GRANTED, ACCESS_REJECTED
}
