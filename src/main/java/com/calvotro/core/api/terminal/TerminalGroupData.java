package com.calvotro.core.api.terminal;

import java.util.LinkedHashMap;

/**
 * The server's data on the terminal group a card payment ran through. The engine only carries it
 * between the payment and its card, so every field the server sends is kept as it came.
 */
public class TerminalGroupData extends LinkedHashMap<String, Object> {
}
