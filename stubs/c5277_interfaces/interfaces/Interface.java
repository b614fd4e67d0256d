// Заглушка: замещает фреймворк шлюза мониторинга, недоступный здесь.
package c5277_interfaces.interfaces;

public interface Interface {
}
