/*
 * Maps from lowercase language codes to localized path segments for help URLs; HelpUtils uses
 * HELP_MICROCOPY_MAP to build the base path. Each map is filled once by an instance initializer of
 * an anonymous HashMap subclass.
 */
package com.calvotro.common.appcompat.help.contentful;

import java.util.HashMap;
import java.util.Map;

public class Config {
    public static final Map<String, String> HELP_MICROCOPY_MAP = new HashMap<String, String>() {
        {
            put("de", "hilfe");
            put("es", "ayuda");
            put("en", "help");
            put("pl", "pomoc");
            put("pt", "ajuda");
        }
    };

    /**
     * Covers de, es and en only, fewer languages than the help map.
     */
    public static final Map<String, String> releaseNoteMicroCopyMap = new HashMap<String, String>() {
        {
            put("de", "produktaktualisierungen");
            put("es", "actualizaciones-de-productos");
            put("en", "product-updates");
        }
    };
}
