// Заглушка: замещает фреймворк шлюза мониторинга, недоступный здесь.
package c5277_interfaces.instances;

public interface Instance {
}
