// Заглушка фреймворка шлюза.
package c5277_interfaces.enums;

public enum EProcResult {
    OK, FAULT, INVALID_DATA
}
