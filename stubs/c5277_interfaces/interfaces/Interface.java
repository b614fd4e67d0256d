// Заглушка фреймворка шлюза.
package c5277_interfaces.interfaces;

public interface Interface {
}
