// Stand-in for Minecraft 1.20.1's Component.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public interface Component {
    String getString();

    static Component literal(String text) {
        return new TextComponent(text, null);
    }

    static Component translatable(String key) {
        return new TextComponent(key, new Object[0]);
    }

    static Component translatable(String key, Object... args) {
        return new TextComponent(key, args);
    }
}

/** Literal text (args == null) or a translation key with its arguments. */
final class TextComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String text;
    private final Object[] args;

    TextComponent(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    @Override
    public String getString() {
        if (args == null) {
            return text;
        }
        String pattern = Language.get(text);
        StringBuilder out = new StringBuilder();
        Matcher matcher = FORMAT.matcher(pattern);
        int next = 0;
        while (matcher.find()) {
            String replacement;
            if ("%".equals(matcher.group(2))) {
                replacement = "%";
            } else {
                // Here any conversion letter, such as %d, is filled like %s, and an index with no
                // argument leaves the token as written; the public class accepts only %s and %%,
                // and on any other letter or an out-of-range index shows the whole translated
                // pattern unformatted.
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                replacement = index >= 0 && index < args.length ? argString(args[index]) : matcher.group();
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static String argString(Object arg) {
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    @Override
    public String toString() {
        return getString();
    }
}

/** en_us strings from every assets/<namespace>/lang/en_us.json on the class path. */
final class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static Map<String, String> strings;

    static synchronized String get(String key) {
        if (strings == null) {
            strings = new HashMap<>();
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (!entry.isEmpty()) {
                    scan(new File(entry).getAbsoluteFile());
                }
            }
        }
        return strings.getOrDefault(key, key);
    }

    private static void scan(File entry) {
        if (!entry.exists()) {
            return;
        }
        try {
            if (entry.isDirectory()) {
                Path assets = entry.toPath().resolve("assets");
                if (Files.isDirectory(assets)) {
                    try (Stream<Path> namespaces = Files.list(assets)) {
                        for (Path file : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                            try (InputStream in = Files.newInputStream(file)) {
                                load(in);
                            }
                        }
                    }
                }
                return;
            }
            try (JarFile jar = new JarFile(entry)) {
                for (var it = jar.entries().asIterator(); it.hasNext(); ) {
                    var jarEntry = it.next();
                    if (LANG_FILE.matcher(jarEntry.getName()).matches()) {
                        try (InputStream in = jar.getInputStream(jarEntry)) {
                            load(in);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            LogUtils.getLogger().warn("Could not read language files from {}", entry, exception);
        }
    }

    private static void load(InputStream in) throws java.io.IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                strings.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
    }
}
