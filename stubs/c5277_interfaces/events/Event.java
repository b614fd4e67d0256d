// Заглушка фреймворка шлюза.
package c5277_interfaces.events;

import java.util.HashMap;

/**
 * Событие устройства с его измерениями
 */
public class Event {

    private final HashMap<Integer, Object> measures = new HashMap<>();

    public HashMap<Integer, Object> getMeasures() {
        return measures;
    }
}
