// Stand-in for Minecraft's Language (the game can't be had here): every assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import org.slf4j.LoggerFactory;

public final class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    private Language() {
        ClassLoader cl = Language.class.getClassLoader();
        try {
            // Only lang files found under assets on the classpath count here; the game's client
            // reads them from the enabled resource packs for the chosen language.
            for (Enumeration<URL> roots = cl.getResources("assets"); roots.hasMoreElements(); ) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    File[] namespaces = new File(root.toURI()).listFiles(File::isDirectory);
                    for (File ns : namespaces != null ? namespaces : new File[0]) {
                        File lang = new File(ns, "lang/en_us.json");
                        if (lang.isFile()) load(lang.toURI().toURL());
                    }
                } else if (root.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (var e : jar.stream().toList()) {
                        if (e.getName().matches("assets/[^/]+/lang/en_us\\.json")) load(new URL(root, "/" + e.getName()));
                    }
                }
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(Language.class).warn("Could not list lang files: {}", e.toString());
        }
    }

    private void load(URL url) throws Exception {
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
            o.entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
        }
    }

    public String getOrDefault(String key) { return entries.getOrDefault(key, key); }

    public boolean has(String key) { return entries.containsKey(key); }
}
