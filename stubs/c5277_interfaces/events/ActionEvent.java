// Заглушка фреймворка шлюза.
package c5277_interfaces.events;

import c5277_interfaces.enums.EActionEventType;

/**
 * Событие действия (например, вход разрешён или отклонён)
 */
public class ActionEvent extends Event {

    private final EActionEventType type;

    public ActionEvent(int _id, long _timestamp, EActionEventType _type, boolean _flag) {
        type = _type;
    }

    public EActionEventType getType() {
        return type;
    }
}
