// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
    public FileConfiguration() { super(new LinkedHashMap<>()); }

    // A missing or empty file gives an empty configuration.
    public void load(File file) throws IOException {
        map.clear();
        if (!file.exists()) return;
        try (Reader r = Files.newBufferedReader(file.toPath())) {
            if (new Yaml().load(r) instanceof Map<?, ?> m) map.putAll(stringKeys(m));
        }
    }
}
