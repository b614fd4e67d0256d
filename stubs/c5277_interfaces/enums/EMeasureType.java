// Заглушка фреймворка шлюза.
package c5277_interfaces.enums;

public enum EMeasureType {
    CNTR_PORT(1), STATUS_REPORT(2), DATETIME(3), LOGIN(4), IP_ADDRESS(5);

    private final int id;

    EMeasureType(int _id) {
        id = _id;
    }

    public int getId() {
        return id;
    }
}
