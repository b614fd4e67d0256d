// Заглушка фреймворка шлюза.
package c5277_interfaces.instances;

public interface Instance {
}
