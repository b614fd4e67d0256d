// Заглушка фреймворка шлюза.
package c5277_interfaces.enums;

public enum EActionEventType {
    ACCESS_GRANTED, ACCESS_REJECTED
}
