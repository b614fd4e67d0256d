// Заглушка фреймворка шлюза.
package c5277_configuration;

/**
 * Текстовое поле конфигурации
 */
public class TextfieldCR extends ConfigurationRecord {

    public TextfieldCR(int _id, String _name, String _value, String _description) {
        super(_name, _value);
    }
}
