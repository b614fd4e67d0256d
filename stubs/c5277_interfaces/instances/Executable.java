// Заглушка фреймворка шлюза.
package c5277_interfaces.instances;

/**
 * Устройство, запускаемое как внешняя команда
 */
public interface Executable {

    int shellExec(String[] _args);
}
