// Заглушка фреймворка шлюза.
package c5277_configuration;

/**
 * Запись конфигурации устройства
 */
public abstract class ConfigurationRecord {

    private final String name;
    private final String value;

    protected ConfigurationRecord(String _name, String _value) {
        name = _name;
        value = _value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
