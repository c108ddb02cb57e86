/*
 * Turns a community achievements XML document into AchievementItem values. The root must be
 * playerstats, and any non-blank error element aborts with an exception. Each achievement element
 * then yields one item from its child elements and its closed attribute. Blank input returns an
 * empty list instead of failing.
 */
package com.talnotia.skazkanexus.achievements;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class AchievementXmlParser {
    private AchievementXmlParser() {
    }

    public static List<AchievementItem> parse(String xml) throws Exception {
        if (xml == null || xml.isBlank()) return Collections.emptyList();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        // XInclude, entity expansion, DTD declarations and external entities are all switched off.
        // A feature the platform parser doesn't support is skipped by setFeature without error.
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        setFeature(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        // The string is re-encoded as UTF-8 bytes for the parser.
        Element root = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
        if (root == null || !"playerstats".equals(root.getTagName())) {
            throw new IllegalArgumentException("Unexpected Steam achievements XML");
        }
        NodeList errors = root.getElementsByTagName("error");
        if (errors.getLength() > 0 && errors.item(0) != null
                && !errors.item(0).getTextContent().isBlank()) {
            throw new IllegalArgumentException("Steam achievements XML error");
        }
        NodeList nodes = root.getElementsByTagName("achievement");
        ArrayList<AchievementItem> items = new ArrayList<>();
        for (int index = 0; index < nodes.getLength(); index++) {
            Node node = nodes.item(index);
            if (!(node instanceof Element)) continue;
            Element element = (Element) node;
            String api = text(element, "apiname");
            String name = text(element, "name");
            // Elements with neither an api name nor a display name are dropped. Either one alone
            // is enough to keep the item.
            if (api.isEmpty() && name.isEmpty()) continue;
            // A closed value of exactly 1 marks the achievement unlocked. No icon URLs or hidden
            // flag are passed from this feed.
            items.add(new AchievementItem(api, name, text(element, "description"),
                    "1".equals(element.getAttribute("closed")),
                    longValue(text(element, "unlockTimestamp"))));
        }
        return List.copyOf(items);
    }

    private static void setFeature(DocumentBuilderFactory factory, String name, boolean value) {
        try {
            factory.setFeature(name, value);
        } catch (Exception ignored) {
        }
    }

    private static String text(Element parent, String name) {
        // getElementsByTagName searches all descendants, so the first nested match is taken, not
        // only a direct child.
        NodeList nodes = parent.getElementsByTagName(name);
        if (nodes.getLength() == 0 || nodes.item(0) == null) return "";
        String content = nodes.item(0).getTextContent();
        return content == null ? "" : content.trim();
    }

    /**
     * Any parse failure, such as an empty or non-numeric text, yields 0 instead of aborting the
     * whole list.
     */
    private static long longValue(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }
}
