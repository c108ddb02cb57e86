/*
 * Parses JSON text into plain Java values by recursive descent: objects become insertion-ordered
 * LinkedHashMaps, arrays become ArrayLists, and numbers become Long or Double. parse runs one
 * Parser over the whole input and rejects anything left after the top-level value, and object also
 * requires that value to be a map. Every failure is an IllegalArgumentException that names the
 * character offset where parsing stopped.
 */
package com.talnotia.skazkanexus.net;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SimpleJson {
  private SimpleJson() {}

  public static Object parse(String raw) {
    // Null input is read as empty text, so it fails with Missing value at 0.
    Parser parser = new Parser(raw == null ? "" : raw);
    Object value = parser.value();
    parser.ws();
    if (!parser.end()) throw new IllegalArgumentException("Trailing JSON data");
    return value;
  }

  public static Map<String, Object> object(String raw) {
    Object value = parse(raw);
    if (!(value instanceof Map<?, ?>)) throw new IllegalArgumentException("JSON object expected");
    @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>)value;
    return map;
  }

  private static final class Parser {
    private final String s;
    /**
     * Index of the next unread character; each helper advances it past what it consumed.
     */
    private int pos;
    Parser(String s) {
      this.s = s;
    }

    boolean end() {
      return pos >= s.length();
    }

    void ws() {
      while (!end()) {
        char c = s.charAt(pos);
        // Only the four JSON whitespace characters are skipped; any other space character ends the
        // run.
        if (c != ' ' && c != '\n' && c != '\r' && c != '\t') return;
        pos++;
      }
    }

    Object value() {
      ws();
      if (end()) throw error("Missing value");
      char c = s.charAt(pos);
      if (c == '{') return object();
      if (c == '[') return array();
      if (c == '"') return string();
      // A literal is chosen by its first letter and then matched in full, so tru fails as Invalid
      // literal.
      if (c == 't') {
        literal("true");
        return Boolean.TRUE;
      }
      if (c == 'f') {
        literal("false");
        return Boolean.FALSE;
      }
      if (c == 'n') {
        literal("null");
        return null;
      }
      // A leading plus or dot does not start a number, so +1 and .5 fail as Unexpected character.
      if (c == '-' || Character.isDigit(c)) return number();
      throw error("Unexpected character");
    }

    Map<String, Object> object() {
      expect('{');
      Map<String, Object> out = new LinkedHashMap<>();
      ws();
      // The empty object is handled before the loop because the loop requires a key after every
      // comma, so a trailing comma as in {"a":1,} fails at the missing quote.
      if (peek('}')) {
        pos++;
        return out;
      }
      while (true) {
        ws();
        String key = string();
        ws();
        expect(':');
        // With duplicate keys the last value wins, because put replaces the earlier one.
        out.put(key, value());
        ws();
        if (peek('}')) {
          pos++;
          return out;
        }
        expect(',');
      }
    }

    List<Object> array() {
      expect('[');
      List<Object> out = new ArrayList<>();
      ws();
      if (peek(']')) {
        pos++;
        return out;
      }
      while (true) {
        out.add(value());
        ws();
        if (peek(']')) {
          pos++;
          return out;
        }
        expect(',');
      }
    }

    String string() {
      expect('"');
      StringBuilder out = new StringBuilder();
      while (!end()) {
        char c = s.charAt(pos++);
        if (c == '"') return out.toString();
        if (c == '\\') {
          if (end()) throw error("Truncated escape");
          char e = s.charAt(pos++);
          switch (e) {
            case '"':
            case '\\':
            case '/':
              out.append(e);
              break;
            case 'b':
              out.append('\b');
              break;
            case 'f':
              out.append('\f');
              break;
            case 'n':
              out.append('\n');
              break;
            case 'r':
              out.append('\r');
              break;
            case 't':
              out.append('\t');
              break;
            case 'u':
              out.append(unicode());
              break;
            default:
              throw error("Invalid escape");
          }
        } else if (c < 0x20) {
          throw error("Control character in string");
        } else {
          out.append(c);
        }
      }
      throw error("Unterminated string");
    }

    char unicode() {
      // Exactly four hex digits are read, and surrogate pairs arrive as two escapes appended one
      // char at a time.
      if (pos + 4 > s.length()) throw error("Truncated unicode escape");
      int value = 0;
      for (int i = 0; i < 4; i++) {
        int digit = Character.digit(s.charAt(pos++), 16);
        if (digit < 0) throw error("Invalid unicode escape");
        // Each digit shifts in four bits: 00e9 gives 0, 0, 14, then 14*16+9 = 233.
        value = value << 4 | digit;
      }
      return (char)value;
    }

    Number number() {
      int start = pos;
      boolean floating = false;
      // Leading zeros are accepted, so 007 parses as 7, and a lone minus fails as Digits expected.
      if (peek('-')) pos++;
      digits();
      if (peek('.')) {
        floating = true;
        pos++;
        digits();
      }
      if (peek('e') || peek('E')) {
        floating = true;
        pos++;
        if (peek('+') || peek('-')) pos++;
        digits();
      }
      String raw = s.substring(start, pos);
      try {
        // Any fraction or exponent yields a Double, so 1.0 and 1e2 are doubles while 100 is a
        // Long; 9223372036854775808 exceeds long and fails as Invalid number.
        return floating ? (Number) Double.valueOf(raw) : Long.valueOf(raw);
      } catch (NumberFormatException e) {
        throw error("Invalid number");
      }
    }

    void digits() {
      int start = pos;
      while (!end() && Character.isDigit(s.charAt(pos))) pos++;
      if (start == pos) throw error("Digits expected");
    }

    void literal(String literal) {
      if (!s.startsWith(literal, pos)) throw error("Invalid literal");
      pos += literal.length();
    }

    /**
     * Does not skip whitespace, unlike expect, so callers run ws first wherever spaces are
     * allowed.
     */
    boolean peek(char c) {
      return !end() && s.charAt(pos) == c;
    }

    void expect(char c) {
      ws();
      if (end() || s.charAt(pos) != c) throw error("Expected " + c);
      pos++;
    }

    IllegalArgumentException error(String message) {
      return new IllegalArgumentException(message + " at " + pos);
    }
  }
}
