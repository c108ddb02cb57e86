/*
 * Turns a game-library XML document into an ordered, read-only list of LibraryGame records. parse
 * sets up a DOM parser that refuses DOCTYPE declarations and external entities, checks the root
 * element and any error element, then reads each game element through text and intValue and the
 * package-visible statsKey and parseHours, which blank out or zero bad values instead of throwing.
 */
package com.talnotia.skazkanexus.library;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class LibraryXmlParser {

    private LibraryXmlParser() {
    }

    /**
     * Repeated app IDs replace the previous entry while keeping its original position.
     */
    public static List<LibraryGame> parse(String xml) throws Exception {
        // Null or blank input gives an empty list without touching the parser.
        if (xml == null || xml.isBlank()) return Collections.emptyList();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        // Because DOCTYPE declarations are refused, any document that carries one fails in the
        // parse call below instead of being expanded; setFeature ignores features the platform
        // parser does not support.
        setFeature(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        Document document = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element root = document.getDocumentElement();
        if (root == null || !"gamesList".equals(root.getTagName())) {
            throw new IllegalArgumentException("Unexpected Steam library XML");
        }
        // Only the first error element counts, and only when its text is non-blank, so an empty
        // error element is tolerated.
        NodeList errors = root.getElementsByTagName("error");
        if (errors.getLength() > 0 && errors.item(0) != null && !errors.item(0).getTextContent().isBlank()) {
            throw new IllegalArgumentException("Steam library XML error");
        }
        // The search covers the whole document, so game elements at any depth are read.
        NodeList nodes = document.getElementsByTagName("game");
        LinkedHashMap<Integer, LibraryGame> games = new LinkedHashMap<>();
        for (int index = 0; index < nodes.getLength(); index++) {
            Node node = nodes.item(index);
            if (!(node instanceof Element element)) continue;
            int appId = intValue(text(element, "appID"));
            // Missing, non-numeric, out-of-int-range and non-positive IDs all arrive here as zero
            // or less, and that game is skipped.
            if (appId <= 0) continue;
            // put on an existing key swaps the value but keeps the key's first insertion slot, so
            // IDs 10, 20, 10 give [10 (second entry), 20].
            games.put(appId, new LibraryGame(
                    appId,
                    text(element, "name"),
                    parseHours(text(element, "hoursOnRecord")),
                    statsKey(text(element, "statsLink"))));
        }
        return List.copyOf(new ArrayList<>(games.values()));
    }

    private static void setFeature(DocumentBuilderFactory factory, String name, boolean value) {
        try {
            factory.setFeature(name, value);
        } catch (Exception ignored) {
            // Some parser implementations do not support every feature.
        }
    }

    /**
     * Takes the first descendant with that tag at any depth and trims it; a missing element or
     * null text gives an empty string.
     */
    private static String text(Element element, String name) {
        NodeList nodes = element.getElementsByTagName(name);
        if (nodes.getLength() == 0 || nodes.item(0) == null) return "";
        String value = nodes.item(0).getTextContent();
        return value == null ? "" : value.trim();
    }

    private static int intValue(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Accepts only http or https links on the two listed hosts and returns the raw path text after
     * the first /stats/ segment. A path ending in /stats/Key/ gives Key, but
     * /stats/Key/achievements gives an empty string because the rest still holds a slash.
     * Malformed URIs, keys over 200 characters, .. sequences and characters outside the allowed
     * set also give an empty string.
     */
    static String statsKey(String statsLink) {
        if (statsLink == null || statsLink.isBlank()) return "";
        try {
            URI uri = new URI(statsLink.trim());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null) return "";
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return "";
            if (!"steamcommunity.com".equalsIgnoreCase(host) && !"www.steamcommunity.com".equalsIgnoreCase(host)) {
                return "";
            }
            String path = uri.getRawPath();
            if (path == null) return "";
            int marker = path.indexOf("/stats/");
            if (marker < 0) return "";
            String key = path.substring(marker + "/stats/".length());
            while (key.endsWith("/")) key = key.substring(0, key.length() - 1);
            if (key.isBlank() || key.length() > 200 || key.contains("/") || key.contains("..")) return "";
            return key.matches("[A-Za-z0-9._~!$&'()*+,;=:@%-]+") ? key : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Removes non-breaking spaces, spaces and commas, then returns the value times 60, rounded:
     * 1,234.5 becomes 1234.5 and then 74070. Blank, unparseable, non-finite or non-positive input
     * gives 0, and very large values are capped at Integer.MAX_VALUE.
     */
    public static int parseHours(String raw) {
        if (raw == null || raw.isBlank()) return 0;
        String cleaned = raw.replace("\u00a0", "").replace(" ", "").replace(",", "");
        try {
            double hours = Double.parseDouble(cleaned);
            if (!Double.isFinite(hours) || hours <= 0.0) return 0;
            return (int) Math.min(Integer.MAX_VALUE, Math.round(hours * 60.0));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
