// Заглушка фреймворка шлюза.
package c5277_interfaces;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Хранилище именованных переменных: каждая переменная - файл в одной папке,
 * общей для процесса шлюза и процесса, запускаемого OpenVPN
 */
public class DeviceStorage {

    private final Path folder;

    public DeviceStorage(Path _folder) {
        folder = _folder;
        try {
            Files.createDirectories(folder);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * @return Значение переменной или null, если её нет
     */
    public String readVar(String _name) {
        try {
            return Files.readString(folder.resolve(_name));
        } catch (NoSuchFileException ex) {
            return null;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public void writeVar(String _name, String _value) {
        write(_name, _value, StandardOpenOption.TRUNCATE_EXISTING);
    }

    public void appendVar(String _name, String _value) {
        write(_name, _value, StandardOpenOption.APPEND);
    }

    /**
     * Извлекает переменную: возвращает значение и удаляет её
     */
    public String extract(String _name) {
        String value = readVar(_name);
        try {
            Files.deleteIfExists(folder.resolve(_name));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return value;
    }

    private void write(String _name, String _value, StandardOpenOption _option) {
        try {
            Files.writeString(folder.resolve(_name), _value, StandardOpenOption.CREATE, StandardOpenOption.WRITE, _option);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
