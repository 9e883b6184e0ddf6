/*
 * Builds a tree of JavaBeans from an XML description, read either from a file name, URL or
 * classpath resource, or from a string. Each DOM element name is mapped through the editor profile
 * to a classType, which is resolved against a comma-separated package list and instantiated. The
 * bean's XML attributes are applied as properties through introspected setters and property
 * convertors. Elements are visited depth first, parent before children, and every bean after the
 * first is attached to its parent's bean by a reflective add call. Class objects and their
 * introspection results are cached across loads, keyed by classType. The profile must be set
 * before any load, and getRootObject and getObjectByName read the result afterwards.
 */
package com.obmerex.echannels.pattern;

import com.obmerex.echannels.property.convertor.PropertyConvertor;
import com.obmerex.echannels.property.convertor.PropertyConvertorManager;
import com.ibm.xml.parser.ErrorListener;
import com.ibm.xml.parsers.DOMParser;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JComponent;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
* Builds a tree of beans from an XML description.
**/
public class RunXMLLoader implements ErrorListener {

    /**
     * Comma-separated package prefixes, tried in order when resolving a classType; setProfile
     * fills it from the profile.
     */
    private String packages = null;
    private DOMParser parser = null;
    /**
     * Maps each DOM element node to the bean made from it; recreated at the start of each load and
     * dropped at the end, so parent lookups work only while a load is running.
     */
    private Hashtable nodeBeanTable = null;
    private int numNodes = 0;
    /**
     * Reset to 2 at each load and incremented once per nested element that manageNode visits.
     */
    private int numNodesManaged = 2;
    private EditorProfile profile = null;
    public int contentType = 0;
    /**
     * Caches shared by getClass, addObjectToParent and setPropertyValue, keyed by classType and
     * kept across loads; the descriptor tables are filled only when a found class is introspected
     * successfully.
     */
    private Hashtable classes = new Hashtable();
    private Hashtable methodDescriptors = new Hashtable();
    private Hashtable propertyLists = new Hashtable();
    /**
     * Beans registered under the value of their name attribute; replaced with a new table when a
     * file load or a non-empty content load starts.
     */
    private Hashtable components = null;
    /**
     * The first bean created in a load; createObject treats null here as "no root yet", so each
     * load resets it before walking the tree.
     */
    private Object rootObject = null;
    public boolean isDeviceFile = false;
    
    /**
    * Creates a new instance of RunXMLLoader
    */
    public RunXMLLoader() {
        initialize();
    }
    
    /**
     * Attaches child o to parent by invoking a one-argument method named add, taken from the
     * parent's cached method descriptors. The key is the parent's class name without its package,
     * the form getClass caches it under. Example: a JButton under a JPanel matches no add(JButton)
     * or add(AbstractButton) in the first pass, so the second pass picks add(Component). When
     * nothing matches or reflection throws, only a console message results and the child stays
     * unattached.
     */
    private void addObjectToParent(Object parent, Object o) {
        try {
            String methodName = "add";
            String classType = (parent.getClass()).getName();
            int k = classType.lastIndexOf(".");
            if (k != -1) {
                classType = classType.substring(k + 1);
            }
            MethodDescriptor[] descriptors = (MethodDescriptor[])methodDescriptors.get(classType);
            boolean found = false;
            int i = 0;
            // First pass: accept a parameter type equal to the child's exact class or to its
            // direct superclass only; deeper ancestors and interfaces are not matched here.
            while ((i < descriptors.length) && !found) {
                Method aMethod = descriptors[i].getMethod();
                String aMethodName = aMethod.getName();
                if (aMethodName.compareTo(methodName) == 0) {
                    Class[] types = aMethod.getParameterTypes();
                    if ((types.length == 1) && (types[0].equals(o.getClass()) || (o.getClass().getSuperclass()).equals(types[0]))) {
                        found = true;
                        Object[] args = new Object[1];
                        args[0] = o;
                        aMethod.invoke(parent, args);
                        return;
                    }
                }
                i++;
            }
            // if arrive here, it is because we can't know actually the behavior
            // of the method "add" for the 'parent'...
            if ((o instanceof Component) && (parent instanceof Component)) {
                found = false;
                i = 0;
                // Second pass, entered only when both objects are AWT components: fall back to an
                // add whose single parameter is exactly java.awt.Component.
                while ((i < descriptors.length) && !found) {
                    Method aMethod = descriptors[i].getMethod();
                    String aMethodName = aMethod.getName();
                    if (aMethodName.compareTo(methodName) == 0) {
                        Class[] types = aMethod.getParameterTypes();
                        if ((types.length == 1) && (types[0].getName()).equals("java.awt.Component")) {
                            found = true;
                            Object[] args = new Object[1];
                            args[0] = o;
                            aMethod.invoke(parent, args);
                            return;
                        }
                    }
                    i++;
                }
            }
        }
        catch (Exception e) {
            System.out.println("Exception in XMLLoader.addObjectToParent(Object, Object): " + e);
            
            String msg = "Can't Add " + o.getClass().toString() + " to:" + parent.getClass().toString();
            System.out.println(msg + "\n");
        }
        
        // Reached whenever neither pass returned, including after the catch above.
        String msg = "Can't Add " + o.getClass().toString() + " to:" + parent.getClass().toString();
        System.out.println(msg + "\n");
    }
    
    /**
    * Count the number of element nodes in the given subtree, the node itself included.
    * @param Node n
    * @return int
    */
    public int countNodes(Node n) {
        // Counts this node plus, recursively, every element descendant; text and other node types
        // are skipped. Example: an element with two child elements, one of which has one child
        // element, gives 1 + (1 + 1) + 1 = 4. When called on the Document, the Document itself
        // adds 1.
        int numNodes = 1;
        NodeList children = n.getChildNodes();
        int childrenSize = children.getLength();
        for (int i = 0; i < childrenSize; i++) {
            Node child = children.item(i);
            switch (child.getNodeType()) {
                case Node.ELEMENT_NODE :
                    numNodes += countNodes(child);
                    break;
            }
        }
        return numNodes;
    }
    
    /**
     * Creates the bean for one element: the element name is looked up in the profile, whose
     * classType attribute names the class, and the class is instantiated with its no-argument
     * constructor. Attributes are applied before the bean is recorded and attached, so an
     * exception thrown out of setAttributes (such as a non-numeric x) lands in the outer catch and
     * the element gets no bean. Returns null on any failure; manageNode ignores the result and
     * goes on with the children.
     */
    private Object createObject(Node node) {
        try {
            Object o = null;
            
            String elementName = node.getNodeName();
            Node aNode = profile.getElement(elementName);
            
            // A profile entry without a classType attribute makes getNamedItem return null, which
            // throws here into the outer catch.
            String classType = aNode.getAttributes().getNamedItem("classType").getNodeValue();
            Class cl = getClass(classType);
            if (cl == null) {
                System.out.println("Exception from XMLLoader: class +[" + classType + "] not found!");
                return null;
            }
            
            try {
                o = cl.newInstance();
            }
            catch (Throwable te) {
                System.out.println("Error instantiating a bean from node: " + node.getNodeName() + ". " + te);
                te.printStackTrace();
                return null;
            }

            setAttributes(o, classType, node);
            nodeBeanTable.put(node, o);
            
            // Relies on manageNode's parent-first order: the parent element's bean is already in
            // nodeBeanTable when a child is created.
            if (rootObject == null) {
                rootObject = o;
            } else {
                Object parentObject = nodeBeanTable.get(node.getParentNode());
                addObjectToParent(parentObject, o);
            }
            return o;
        }
        catch (Exception e) {
            System.out.println("Error instantiating a bean from node: " + node.getNodeName() + ". " + e);
            return null;
        }
    }
    
    /**
    * error
    * @param systemId
    * @param line
    * @param column
    * @param ex
    * @param msg
    * @return 0
    */
    public int error(String systemId, int line, int column, Object ex, String msg) {
        System.out.println(ex.toString() + "Error in line[ " + line + "] : " + msg);
        return 0;
    }
    
    /**
     * Resolves a classType by prefixing each package from packages in turn and taking the first
     * Class.forName that succeeds; e.g. packages "a.b,c.d" with classType "Label" tries a.b.Label,
     * then c.d.Label. A found class is cached together with its method and property descriptors,
     * which the reflective helpers need.
     */
    private Class getClass(String classType) {
        Class o = (Class)classes.get(classType);
        
        if (o == null) {
            try {
                // A null packages string makes this constructor throw; the outer catch swallows
                // the exception and null is returned.
                StringTokenizer st = new StringTokenizer(packages, ",");
                while ((o == null) && st.hasMoreTokens()) {
                    try {
                        String className = st.nextToken() + "." + classType;
                        o = Class.forName(className);
                    }
                    catch (Exception e) {
                        
                    }
                }
                if (o == null) {
                    // just to debug
                    System.out.println("XMLLoader.createObject: failed to create the bean: " + classType);
                }
                // Hashtable rejects null values, so when no class was found this put throws, the
                // outer catch returns null and nothing is cached; the search runs again for the
                // next element of that type.
                classes.put(classType, o);

                try {
                    // "o" may-be is a Javabeans...
                    BeanInfo bi = Introspector.getBeanInfo(o);
                    // Descriptor arrays are stored under the same classType key that
                    // setPropertyValue and addObjectToParent read.
                    MethodDescriptor[] descriptors = bi.getMethodDescriptors();
                    
                    methodDescriptors.put(classType, descriptors);
                    
                    PropertyDescriptor[] propertyList = bi.getPropertyDescriptors();
                    propertyLists.put(classType, propertyList);
                }
                catch (IntrospectionException ex) {
                    System.out.println("XMLLoader: Couldn't introspect: " + ex.toString());
                    return null;
                }
            }
            catch (Exception e) {
            }
        }
        return o;
    }
    
    /**
    * Method: getObjectByName
    * @param name
    * @return Object
    */
    public Object getObjectByName(String name) {
        // The table is created only when a load starts, so this is meaningful after loadXMLFile or
        // loadXMLContent; an unknown name gives null.
        return components.get(name);
    }
    
    /**
    * getPackages
    * @return string
    */
    public String getPackages() {
        return packages;
    }
    
    public Object getRootObject() {
        return rootObject;
    }
    
    private void initialize() {
        try {
            // One parser is created here and reused for every load; loadXMLFile may replace it
            // after a duplicate-attribute error.
            parser = new DOMParser();
        }
        catch (Exception e) {
            System.out.println("Exception in XMLLoader.initialize : " + e);
        }
    }
    
    /**
    * loadXMLContent
    * @param content
    */
    public void loadXMLContent(String content) throws Exception {
        // only when the content exists, loads the content...
        if (content.length() == 0)
            return;
        // initialize the bean hash table used to build the dynamic repository
        nodeBeanTable = new Hashtable();
        // Both tables are replaced before parsing, so names from a previous load are discarded
        // even if this parse fails.
        components = new Hashtable();
        // now i have to create an InputSource with a String Reader in order to parser the Reader:
        InputSource inputSource = new InputSource();
        inputSource.setCharacterStream(new StringReader(content));
        try {
            parser.parse(inputSource);
        }
        catch (SAXException se) {
            System.out.println("Not properly parsed: " + se.toString());
            throw new Exception("Not properly parsed: " + se.toString());
        }
        catch (IOException ioe) {
            System.out.println("Not properly parsed: " + ioe.toString());
            throw new Exception(ioe.toString());
        }
        catch (Exception e) {
            // Other exceptions are only reported; processing goes on with whatever document the
            // parser then holds, and a null document ends the load just below.
            System.out.println("Warning - XMLLoader.LoadXMLContent(String content): The XML parser has not read correctly the XML content!");
        }
        Document doc = parser.getDocument();
        if (doc == null) {
            System.out.println("Error - check XML content! ");
            return;
        }
        rootObject = null;
        // The counters are reset for each load; the count includes the Document node itself.
        numNodes = countNodes(doc);
        numNodesManaged = 2;
        if (doc == null)
            return;
        NodeList nodeList = doc.getChildNodes();
        int len = nodeList.getLength();
        if (len > 0) {
            // Only the document's top-level element children are walked here; manageNode recurses
            // from each of them.
            for (int i = 0; i < len; i++) {
                switch (nodeList.item(i).getNodeType()) {
                    case Node.ELEMENT_NODE :
                        manageNode(nodeList.item(i));
                        break;
                    case Node.DOCUMENT_NODE :
                        System.out.println("DOCUMENT_NODE");
                        break;
                }
            }
        }
        // The node map is released once building ends; components and rootObject stay for later
        // queries.
        nodeBeanTable = null;
    }

    /**
    * load an XML description file
    * @param fileName
    */
    public void loadXMLFile(String fileName) throws Exception {
        boolean debugFlag = false;
        if (debugFlag) {
            System.out.println("------------\u5f00\u59cb:" + fileName + "------------");
        }
        
        System.out.println("Loading... xml file: " + fileName);
        String xml_source = null;
        
        if (fileName.indexOf(":") != -1) {
            if (fileName.indexOf(":") <= 2) {
                xml_source = "file:///" + fileName;
                URL aURL = new URL(xml_source);
                xml_source = aURL.toString();
            } else {
                xml_source = fileName;
            }
        } else {
            xml_source = fileName;
        }
        // initialize the bean hash table used to build the dynamic repository
        nodeBeanTable = new Hashtable();
        components = new Hashtable();
        try {
            try {
                if (debugFlag) {
                    System.out.println("start parser... :" + System.currentTimeMillis());
                }
                // Any failure of this first parse, SAX and I/O errors included, is caught by the
                // inner handler, which retries; only errors from the retry reach the outer catches
                // and are rethrown.
                parser.parse(xml_source);
                if (debugFlag) {
                    System.out.println("parser end:" + System.currentTimeMillis());
                }
            }
            catch (Exception e) {
                System.out.println("Warning - XMLLoader.loadXMLFile(String fileName): The XML parser has not read correctly the XML file , check file " + fileName + ": " + e.toString());
                if (e instanceof SAXParseException) {
                    SAXParseException e1 = (SAXParseException)e;
                    // After this particular parse error, the parser is replaced by a fresh
                    // instance before the retry.
                    if (e1.getMessage().indexOf("Duplicate attribute name") != -1) {
                        parser = new DOMParser();
                    }
                }
                // The retry reads the same string as a classpath resource, resolved relative to
                // this class's package unless it begins with a slash.
                InputStream in = this.getClass().getResourceAsStream(xml_source);
                InputSource inputSource = new InputSource();
                inputSource.setByteStream(in);
                System.out.println("XMLLoader.loadXMLFile(): Now try to Load the XML file from Jar...");
                parser.parse(inputSource);
            }
        }
        catch (SAXException se) {
            System.out.println("Not properly parsed: " + se.toString());
            throw new Exception("Not properly parsed: " + se.toString());
        }
        catch (IOException ioe) {
            System.out.println("Not properly parsed: " + ioe.toString());
            throw new Exception(ioe.toString());
        }
        
        // From here the tree is built exactly as in loadXMLContent.
        Document doc = parser.getDocument();
        if (doc == null) {
            System.out.println("Error - check file: " + fileName);
            return;
        }
        rootObject = null;
        if (debugFlag) {
            System.out.println("start build....:" + System.currentTimeMillis());
        }
        numNodes = countNodes(doc);
        numNodesManaged = 2;
        if (doc == null) {
            System.out.println("Error - check file " + fileName);
            return;
        }
        NodeList nodeList = doc.getChildNodes();
        int len = nodeList.getLength();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                switch (nodeList.item(i).getNodeType()) {
                    case Node.ELEMENT_NODE :
                        manageNode(nodeList.item(i));
                        break;
                    case Node.DOCUMENT_NODE :
                        System.out.println("DOCUMENT_NODE");
                        break;
                }
            }
        }
        if (debugFlag) {
            System.out.println("build end:" + System.currentTimeMillis());
        }
        nodeBeanTable = null;
    }
    
    /**
    * manage a XML node
    * @param node
    */
    public void manageNode(Node node) {
        // Builds the element's bean before visiting its children, a pre-order walk that
        // createObject depends on to find each parent bean.
        createObject(node);
        NodeList children = node.getChildNodes();
        int childrenSize = children.getLength();
        for (int i = 0; i < childrenSize; i++) {
            Node child = children.item(i);
            switch (child.getNodeType()) {
                case Node.ELEMENT_NODE :
                    numNodesManaged++;
                    manageNode(child);
                    break;
            }
        }
    }
    
    /**
     * x, y, width and height are parsed as integers and kept for the bounds; every other
     * attribute, name included, goes to setPropertyValue. A non-numeric value throws
     * NumberFormatException out of this method.
     */
    private void setAttributes(Object o, String classType, Node node) {
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        NamedNodeMap attributes = node.getAttributes();
        int attSize = attributes.getLength();
        for (int i = 0; i < attSize; i++) {
            Node attribute = attributes.item(i);
            String attrName = attribute.getNodeName();
            String attrValue = attribute.getNodeValue();
            if (attrName.compareTo("x") == 0) {
                x = (new Integer(attrValue)).intValue();
            } else if (attrName.compareTo("y") == 0) {
                y = (new Integer(attrValue)).intValue();
            } else if (attrName.compareTo("width") == 0) {
                width = (new Integer(attrValue)).intValue();
            } else if (attrName.compareTo("height") == 0) {
                height = (new Integer(attrValue)).intValue();
            } else {
                setPropertyValue(o, classType, attrName, attrValue);
            }
        }
        // Set bounds:
        if (o instanceof Component) {
            // Bounds are set only when at least one of the four values is nonzero; e.g. x=10 with
            // the rest absent gives setBounds(10, 0, 0, 0). A Swing component also gets width by
            // height as its preferred size.
            if (x != 0 || y != 0 || width != 0 || height != 0) {
                ((Component)o).setBounds(x, y, width, height);
                if (o instanceof JComponent) {
                    ((JComponent)o).setPreferredSize(new Dimension(width, height));
            }
        }
        }
    }
    
    /**
    * setPackage
    * @param str
    */
    public void setPackages(String str) {
        packages = str;
    }
    
    /**
    * setProfile
    * @param profile
    */
    public void setProfile(EditorProfile profile) {
        this.profile = profile;
        // Setting the profile also replaces the package list, so a later setPackages call is
        // needed to override it.
        setPackages(profile.getPackages());
    }
    
    /**
     * Sets one attribute on the bean: it finds a setter, converts the text with the convertor for
     * the setter's parameter type, and invokes it. Failures, including a missing descriptor table
     * for classType, are only printed.
     */
    private void setPropertyValue(Object o, String classType, String name, String value) {
        try {
            // update the components table:
            if (name.compareTo("name") == 0) {
                // Registration by name happens first, whether or not a setter is found afterwards.
                components.put(value, o);
            }
            MethodDescriptor[] descriptors = (MethodDescriptor[])methodDescriptors.get(classType);
            // The setter name is "set" plus the attribute name with its first letter uppercased,
            // e.g. "text" gives setText; an empty name throws here.
            String methodName = "set" + ("" + name.charAt(0)).toUpperCase() + name.substring(1);
            
            PropertyDescriptor[] propertyList = (PropertyDescriptor[])propertyLists.get(classType);
            Class type = null;
            Method setter = null;
            // Try to find it in the propertyDescriptor:
            boolean found = false;
            // First search the property descriptors for a write method of that name taking at most
            // one argument; the loop stops right after a match, so type and setter keep the
            // matched values.
            for (int i = 0; (i < propertyList.length) && !found; i++) {
                type = propertyList[i].getPropertyType();
                setter = propertyList[i].getWriteMethod();
                if ((setter == null) || (setter.getName().compareTo(methodName) != 0) || (setter.getParameterTypes()).length > 1) {
                    continue;
                }
                found = true;
            }
            if (found) {
                
                PropertyConvertor convertor = PropertyConvertorManager.findConvertor(type);
                convertor.setAsText(value);
                Object objValue = convertor.getValue();
                
                Object[] args = new Object[1];
                args[0] = objValue;
                setter.invoke(o, args);
                return;
            }
            found = false;
            // Fallback: any introspected method of that name, which covers setters the property
            // descriptors do not list; methods with more than one parameter are skipped.
            for (int j = 0; (j < descriptors.length) && !found; j++) {
                Method aMethod = descriptors[j].getMethod();
                String aMethodName = aMethod.getName();
                if (aMethodName.compareTo(methodName) == 0) {
                    Class[] types = aMethod.getParameterTypes();
                    if (types.length > 1)
                        continue;
                    found = true;
                    Class paramType = types[0];
                    PropertyConvertor convertor = PropertyConvertorManager.findConvertor(paramType);
                    convertor.setAsText(value);
                    Object objValue = convertor.getValue();
                    
                    Object[] args = new Object[1];
                    args[0] = objValue;
                    aMethod.invoke(o, args);
                    return;
                }
            }
            System.out.println("Warning - can't set the property [From XMLLoader.setPropertyValue(Object ,string, string, string)]:");
            String msg = "[Object:]" + o.getClass() + "[ClassType]:" + classType + "[Name]:" + name + "[Value]:" + value;
            System.out.println(msg + "\n");
        }
        catch (Exception e) {
            System.out.println("Exception in XMLLoader.setPropertyValue(Object, String, String): " + e);

            String msg = "[Object:]" + o.getClass() + "[ClassType]:" + classType + "[Name]:" + name + "[Value]:" + value;
            System.out.println(msg + "\n");
        }
    }
}
