// Заглушка фреймворка шлюза.
package c5277_interfaces.enums;

public enum EParamType {
    UID(1), PATH(2);

    private final int id;

    EParamType(int _id) {
        id = _id;
    }

    public int getId() {
        return id;
    }
}
