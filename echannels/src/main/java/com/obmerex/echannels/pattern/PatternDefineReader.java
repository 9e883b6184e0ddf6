/*
 * Reads a pattern definition XML file into two lookup tables. Each "Pattern" element directly
 * under the root supplies a type and its default attribute string. Each element nested inside a
 * Pattern supplies an id mapped to that type and its own attribute string. The root element's
 * "package" attribute is kept as the class package when the root is named "PatternDefine.xml".
 * Tables are not cleared between loads, so loading a second file adds to or overwrites the earlier
 * entries.
 */
package com.obmerex.echannels.pattern;

import com.ibm.xml.parsers.DOMParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PatternDefineReader
{
    String classPackage = null;
    Hashtable defaultPattern = new Hashtable();
    Hashtable SpecifiedPattern = new Hashtable();
    String fileUrl = null;
	int numNodes;

	/**
	 * No exception leaves this method: every failure is printed to standard output, and whatever
	 * was stored before the failure is kept.
	 */
	public void loadPatternXMLFile(String fileUrl)
    {	
        try
        {
            this.fileUrl = fileUrl;
            String xml_source = null;
            System.out.println("Load Profile File: " + fileUrl);
            if(fileUrl.indexOf(":") != -1)
            {
					// A colon within the first characters is taken as a drive letter
					if(fileUrl.indexOf(":")<=2)
					{
						xml_source = "file:///"+ fileUrl;
						URL aURL = new URL(xml_source);
						xml_source = aURL.toString();
					}
					else
					{
						xml_source = fileUrl;
					}
            }
			else
			{
				URL aURL = this.getClass().getResource(fileUrl);
				if (aURL == null)
				{
					System.out.println("EditorProfile.loadProfile(String): can't find the resource: " + fileUrl);
					return;
				}
				xml_source = aURL.toString();
			}
            System.out.println("EditorProfile.loadProfile(String): load the file: " + xml_source);
            DOMParser parser = new DOMParser();
            try{
                try
                {		
                    parser.parse(xml_source);                
                }		
                catch(Exception e)
			    {	
                    System.out.println("Warning - EditorProflie.loadProfile(String): " +
                    "can't load XML file as: " + xml_source+"\n"+
                        "Exception: " + e		                    
                    );
                                                
                    System.out.println(" EditorProfile.loadProfile(String): Load the XML file As: " + fileUrl);
    			    // On any failure of the first parse, parses the raw fileUrl once more. SAX or
    			    // IO errors from this retry are rethrown and end up printed by the outermost
    			    // catch.
    			    parser.parse(fileUrl);
                }			
            }
            catch(SAXException se)
            {
                System.out.println("can't load XML file: " + fileUrl+
				 " Exception: "+ se.toString());
            	throw new Exception("Not properly parsed: " + se.toString());
            }
            catch(IOException ioe)
            {
                System.out.println("can't load XML file: " + fileUrl+
				 " Exception: "+ ioe.toString());
            	throw new Exception(ioe.toString());
            }
            catch(Exception ee)
            {
                System.out.println("Error - EditorProflie.loadProfile(String): " +
                "can't load XML file: " + fileUrl );
                return;
            }         

            Document doc = parser.getDocument();
            if(doc != null)
            {
				Node docNode = doc.getDocumentElement();
                setClassPackage(docNode);
                NodeList nodeList = docNode.getChildNodes();
                int len = nodeList.getLength();            
                // Only direct children of the root are examined, and only element nodes are handed
                // to manageNode.
                for(int i=0;i<len;i++)               
                {
                    switch(nodeList.item(i).getNodeType())
                    {
                        case Node.ELEMENT_NODE:
                            manageNode(nodeList.item(i));
                            break;
                        case Node.DOCUMENT_NODE:
                            System.out.println("DOCUMENT_NODE");
                            break;                            
                    }
                }
            }
            else
            {
                System.out.println("Error - check file " + fileUrl);

                System.out.println("Error - in parse the file: " + fileUrl );
            }
            
         parser = null;

        } 
        catch (Exception e)
        {
			System.out.println("Exception from EditorProfile.loadProfile(String):" + e);

			StringWriter wr = new StringWriter();
			e.printStackTrace(new PrintWriter(wr));
			String msg = wr.toString();

            System.out.println(msg);
        }

    }

    private void manageNode(Node node)
    {
		String name = node.getNodeName();
		if(name.compareTo("Pattern") != 0)
		{
			return;
		}
		
		// A Pattern element lacking "type" or "defaultAttriString" causes a NullPointerException
		// here, which stops processing of the remaining elements.
		String patternType = node.getAttributes().getNamedItem("type").getNodeValue();
        String formatString = node.getAttributes().getNamedItem("defaultAttriString").getNodeValue(); 
		         
        // A repeated type replaces the earlier default attribute string.
        defaultPattern.put(patternType,formatString);
        
        NodeList nodeList = node.getChildNodes();
        int len = nodeList.getLength();
		if( len == 0 )
			return;
		
        for(int i=0;i<len;i++)               
        {
            switch(nodeList.item(i).getNodeType())
            {
                case Node.ELEMENT_NODE:
                	// Child elements are passed on whatever their name, each one carrying the
                	// enclosing Pattern's type.
                	getSpecifiedPattern(nodeList.item(i),patternType);
                    break;
                case Node.DOCUMENT_NODE:
                    System.out.println("DOCUMENT_NODE");
                    break;                            
            }
        }

	}

    private void getSpecifiedPattern(Node node,String type)
    {
		Hashtable attribles = new Hashtable();
		
		attribles.put("type",type);

        String attriString = node.getAttributes().getNamedItem("attribleString").getNodeValue();
        
        attribles.put("attribleString",attriString);

        String patternId = node.getAttributes().getNamedItem("id").getNodeValue();
        
        // A repeated id replaces the earlier definition; a missing "id" or "attribleString"
        // attribute throws NullPointerException.
        SpecifiedPattern.put(patternId, attribles);
        
		return;
	}
 
    private void setClassPackage(Node node)
    {
		String name = node.getNodeName();
		// For any other root name, classPackage keeps its previous value, which is null before the
		// first successful load.
		if(name.compareTo("PatternDefine.xml") != 0)
		{
			return;
		}
		classPackage = node.getAttributes().getNamedItem("package").getNodeValue();        
	}
    
    public String getPatternTypeById(String patternId){
    	// The id must have been loaded: an unknown id throws NullPointerException here, whereas
    	// getPatternAttrById returns null.
    	Hashtable define = (Hashtable)SpecifiedPattern.get(patternId);
    	String patternType = (String)define.get("type");
    	return patternType;
    }

    public String getPatternAttrById(String patternId){
    	Hashtable define = (Hashtable)SpecifiedPattern.get(patternId);
    	if(define == null){
    		return null;
    	}
		String attriString = (String)define.get("attribleString");
		return attriString;
	}
    
    public String getPatternAttrByType(String type){
    	return (String)defaultPattern.get(type);
    }
    
	public String getPackage(){
		return classPackage;
	}
}
