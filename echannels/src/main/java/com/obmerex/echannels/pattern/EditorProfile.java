package com.obmerex.echannels.pattern;

import com.ibm.xml.parsers.DOMParser;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class processes Edit pattern definitions using an XML file.
 */
public class EditorProfile {
  private Hashtable elements = new Hashtable();
  private String elementNames[];
  private String packages = null;
  private String rootElement = null;
  private String title = null;
  private String DTDFile = null;
  private int numNodes = 0, numNodesManaged = 0;
  private int elementCount=0;

  /**
   * The default Constructor
   */
  public EditorProfile() {

  }
  
  /**
   * This constructor loads a profile file
   *
   */
  public EditorProfile(String profileFileName) throws Exception {
    loadProfile(profileFileName);
  }

  /**
   * This method returns the number of element nodes under the given node,
   * the node itself included
   *
   * @return int Number of nodes
   */
  public int countNodes(Node n) {
    Node child;
    int numNodes = 1;

    NodeList children = n.getChildNodes();
    int childrenSize = children.getLength();
    for (int i=0;i<childrenSize;i++) {
      child = children.item(i);
      switch(child.getNodeType()) {
      case Node.ELEMENT_NODE:
        numNodes += countNodes(child);
        break;
      default:
        break;
      }
    }
    return numNodes;
  }

  /**
   * This method returns the DTD file name
   *
   * @return String DTD filename
   */
  public String getDTDFile() { return DTDFile; }
  
  /**
   * This method returns elements
   *
   * @return Node node element
   */
  public Node getElement(String name) { return (Node)elements.get(name); }
  
  /**
   * This method returns elements name
   *
   * @return String[] string list
   */
  public String[] getElementNames() { return elementNames; }
  
  /**
   * This method returns the packages attribute of the profile root element
   *
   * @return String package name
   */
  public String getPackages() { return packages; }
  
  /**
   * getRootElementName get root element name
   *
   * @return String root element
   */
  public String getRootElementName() { return rootElement; }
  
  /**
   * This method returns the title of the profile
   *
   * @return String Title
   */
  public String getTitle() { return title; }

  /**
   * This method loads the profile XML file
   *
   * @param fileName String XML file name
   * @exception Exception 
   */
  public void loadProfile(String fileName) throws Exception {
    try {
      System.out.println("Load Profile File: " + fileName);
      String xml_source=null;

      // to get the profile file name.
      if(fileName.indexOf(":")  != -1){
        if(fileName.indexOf(":") <= 2) {
	  xml_source ="file:///" + fileName;
	  URL aURL = new URL(xml_source);

	  xml_source = aURL.toString();
        }else
        	xml_source = fileName;        	
       } else {

        // With no colon the name is a class-path resource, resolved relative to this class's
        // package unless it starts with "/". If it is not found, loading stops with an exception.
        URL aURL = getClass().getResource(fileName);
        if (aURL == null) {
          System.out.println("EditorProfile.loadProfile(String): can't find the resource: " + fileName);
          throw new Exception("can't find the resource: " + fileName);
        }
        xml_source = aURL.toString();
      }
      System.out.println("EditorProfile.loadProfile(String): load the file: " + xml_source);

      DOMParser parser = new DOMParser();
      try {
	try {
	        parser.parse(xml_source);
          }
          catch(Exception e) {
             System.out.println("Warning - EditorProflie.loadProfile(String): can't load XML file as: " + xml_source + "\nException: " + e);
             System.out.println (" EditorProfile.loadProfile(String): Load the XML file As: " + fileName);
             // This second attempt passes the raw name, and only its failures reach the handlers
             // below.
             parser.parse(fileName);
          }
      } catch (SAXException se) {
        // These rethrown exceptions are caught by the outer handler, printed and thrown on, so
        // loadProfile and the constructor fail after any load failure.
        throw new Exception("Not properly parsed: " + se.toString());
      } catch (IOException ioe) {
        throw new Exception(ioe.toString()); 
      } catch (Exception ee) {
        System.out.println("Error - EditorProflie.loadProfile(String): can't load XML file: " + fileName);
        throw ee;
      }

      Document doc = parser.getDocument();
      numNodes = countNodes(doc);
      numNodesManaged = 2;
      if (doc != null) {

	// read title, packages, root element and DTD file from the root element
	Node docNode = doc.getDocumentElement();
	setAttributes(docNode);
		
	// after that, check rest of document
        NodeList nodeList = doc.getChildNodes();
        int len = nodeList.getLength();
        for (int i=0;i<len;i++)
          switch (nodeList.item(i).getNodeType()) {
          case Node.DOCUMENT_NODE:
            System.out.println("DOCUMENT_NODE");
            break;
          case Node.ELEMENT_NODE:
            manageNode(nodeList.item(i));
            break;
          }
      } else {
        System.out.println("Error - check file " + fileName);
      }
	// elementNames was sized by every child of Elements, including whitespace text nodes, so it is
	// cut down to the number of Element entries actually stored.
	String tmp[] = new String[elementCount];
        System.arraycopy(elementNames,0,tmp,0,elementCount);
        elementNames = tmp;
      parser = null;
    } catch (Exception e) {
      System.out.println("Exception from EditorProfile.loadProfile(String):" + e);
      throw e;
    }
  }

  /**
   * This method records the Element nodes of the profile
   *
   * @param node DOM node element
   */
  public void manageNode(Node node) {
    String elementName;

    NodeList children = node.getChildNodes();
    int childrenSize = children.getLength();
    String name = node.getNodeName();
    if(name.compareTo("Element") == 0 ) {
      // Every Element needs a name attribute. A repeated name replaces the node in elements but
      // appears twice in elementNames.
      elementName = node.getAttributes().getNamedItem("name").getNodeValue();
      elements.put(elementName,node);
      // Element nodes must lie inside an Elements node, because that node allocates this array
      // before its children are visited.
      elementNames[elementCount++]=elementName;
    } else if(name.compareTo("Elements") == 0 ) {
      elementNames = new String[childrenSize];
      elementCount = 0;
    }

    for (int i=0;i<childrenSize;i++) {
      Node child = children.item(i);
      switch(child.getNodeType()) {
      case Node.ELEMENT_NODE:
        numNodesManaged += 1;
        manageNode(child);
        break;
      default:
        break;
      }
    }
  }

  /**
   * This method sets the attributes of Node
   *
   * @param node Node
   */
  private void setAttributes(Node node) {

	NamedNodeMap attributes = node.getAttributes();
	
	// Each attribute is optional; a missing one leaves its field null.
	try {
        	title = attributes.getNamedItem("title").getNodeValue();
	} catch(Exception e) { };
	try {
		packages = attributes.getNamedItem("packages").getNodeValue();
	} catch(Exception e) { };
	try {
		rootElement = attributes.getNamedItem("rootElement").getNodeValue();
	} catch(Exception e) { };
	try {
		DTDFile = attributes.getNamedItem("DTDFile").getNodeValue();
	} catch(Exception e) { };
  }

}
