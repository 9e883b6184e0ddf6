/*
 * Loads an XML settings file into a static tree of Hashtables and reads values by dotted path.
 * loadXMLSettings parses the file, takes the first DynamicPasswordSettings element and passes its
 * children to loadXMLNodes, which recurses. getSettingValue walks that tree one path segment per
 * level. Reads made before a successful load return null.
 */
package com.obmerex.echannels.dp.base;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *
 * <p>Description:解析Settings.xml,并保存在HashTable中,通过getSettingValue(id)
 *                              获取相关的值
 * </p>
 */
public class Settings {
    private static Hashtable settings;

    /**
     * Demo; the "allowedClient" entry must be a nested table, or the cast fails.
     */
    public static void main(String[] args) {

        Settings.loadXMLSettings(
                "settings.xml");
        System.out.println(Settings.getSettingValue(
                "DBResource.resourceName"));
        System.out.println(Settings.getSettingValue("cardSettings.cardChars"));
        
        Hashtable allowedClients = (Hashtable) Settings.getSettingValue("allowedClient");
        
        for(Enumeration ee=allowedClients.elements();ee.hasMoreElements();){
			System.out.println(ee.nextElement());        	
        }        
    }

    /**
     * 根据id获取相关的值,id=cardSettings.cardChars
     * @param id String
     * @return Object
     */
    public static Object getSettingValue(String id) {
        return getSettingValue(settings, id);
    }

    /**
     * Example: "cardSettings.cardChars" looks up "cardSettings" in table, then "cardChars" in the
     * nested table. A missing segment gives null, and a segment that names a string value instead
     * of a table throws ClassCastException.
     */
    public static Object getSettingValue(Hashtable table, String id) {
        // 未加载的设置或不存在的节
        if (table == null) {
            return null;
        }
        // 找到'.'的位置
        int idx = id.indexOf('.');
        if (idx != -1) {
            String id1 = id.substring(0, idx);
            // Only the first dot splits the path; the recursive call handles the rest.
            String id2 = id.substring(idx + 1);
            Hashtable valueHash = (Hashtable) table.get(id1);
            return getSettingValue(valueHash, id2);
        }
        else {
            return table.get(id);
        }
    }

    /**
     * Parse errors are printed and settings keeps its earlier value. A file without a
     * DynamicPasswordSettings element fails at pNode, and the outer catch prints that error.
     */
    public static void loadXMLSettings(String iniFileName) {
        try {
            System.out.println("loading settings file: " + iniFileName);
            DocumentBuilderFactory factory =         DocumentBuilderFactory.newInstance();

            DocumentBuilder builder;
            try {
                // 禁止解析外部实体
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setExpandEntityReferences(false);
                builder = factory.newDocumentBuilder();
                // 使用DOM解析器解析XML文件
                InputSource inputSource = new InputSource(iniFileName);
                Document document = builder.parse(inputSource);
                Node pNode = document.getElementsByTagName("DynamicPasswordSettings")
                        .item(0);
                settings = loadXMLNodes(pNode.getChildNodes());
            }
            catch (SAXException sxe) {
                System.out.println("Not properly parsed: " + sxe.toString());
            }
            catch (ParserConfigurationException pce) {
                System.out.println("Not properly parsed: " + pce.toString());
            }
            catch (IOException ioe) {
                System.out.println("Not properly parsed: " + ioe.toString());
            }

        }
        catch (Exception ex1) {
            ex1.printStackTrace();
        }
    }

    /**
     * Each child node becomes one entry. An element whose only child is text maps to that text,
     * keyed by its id attribute if present and otherwise by its node name; any other node maps to
     * a nested table of its own children. Siblings with the same key overwrite one another, so the
     * last one wins. Whitespace text between elements has no children, so it is stored as "#text"
     * mapped to an empty table.
     */
    private static Hashtable loadXMLNodes(NodeList nodeList) {
        Hashtable table = new Hashtable();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node aNode = nodeList.item(i);
            String nodeName = aNode.getNodeName();

            NodeList childs = aNode.getChildNodes();
            if (childs.getLength() == 1 &&
                childs.item(0).getNodeType() == Node.TEXT_NODE) {
                String value = aNode.getChildNodes().item(0).getNodeValue();
                Node idNode = aNode.getAttributes().getNamedItem("id");
                if (idNode != null) {
                    table.put(idNode.getNodeValue(), value);
                }
                else {
                    table.put(nodeName, value);
                }
            }
            else {
                table.put(nodeName, loadXMLNodes(childs));
            }
        }
        return table;
    }
}
