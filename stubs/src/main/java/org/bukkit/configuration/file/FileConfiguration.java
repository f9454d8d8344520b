// Stand-in for the Bukkit API (no registry here serves it): a YAML file read through dotted paths,
// with only the getters the plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    private final Map<?, ?> root;

    private FileConfiguration(Map<?, ?> root) { this.root = root != null ? root : Map.of(); }

    /** A missing file reads as an empty configuration. */
    public static FileConfiguration load(File file) {
        try (Reader in = Files.newBufferedReader(file.toPath())) {
            return new FileConfiguration(new Yaml().load(in));
        } catch (NoSuchFileException e) {
            return new FileConfiguration(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** For example "player-count.fake-count-add" is the key fake-count-add inside player-count. */
    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) return null;
            value = section.get(key);
        }
        return value;
    }

    public String getString(String path, String def) {
        Object v = get(path);
        return v != null ? v.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public int getInt(String path, int def)             { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def)          { return get(path) instanceof Number n ? n.longValue() : def; }
    public List<?> getList(String path)                 { return get(path) instanceof List<?> l ? l : null; }
}
