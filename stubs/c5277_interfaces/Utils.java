// Заглушка фреймворка шлюза.
package c5277_interfaces;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    /**
     * Заменяет символы, недопустимые в имени файла, на '_'
     */
    public static String String2Filename(String _str) {
        return _str.trim().replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Преобразует метку времени (мс) в строку "yyyy-MM-dd HH:mm:ss"
     */
    public static String Timestamp2Str(long _timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(_timestamp));
    }
}
