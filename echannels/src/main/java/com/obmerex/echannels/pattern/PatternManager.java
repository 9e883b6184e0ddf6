/*
 * Keeps one shared registry of Pattern prototypes, loaded from a profile and a definition file
 * whose locations are set statically beforehand. Callers ask for a pattern by id and receive a new
 * instance of the same class carrying a copy of the prototype's properties. Changing that copy
 * therefore leaves the registered prototype untouched. The single instance lives in a static
 * field.
 */
package com.obmerex.echannels.pattern;

import java.util.StringTokenizer;


public class PatternManager
{
	private static PatternManager pm = null;
	private PatternDefineReader patternDefineReader = null;
	private static String patternDefineFile = null;
	private static String patternProfile = null;
	private Patterns patternTable = null;

	private PatternManager()
	{
		init();
	}
	public Pattern getPatternById(String patternId)
	{
		// Returns null both when loading failed and when the id is unknown.
		Pattern patternReturn = patternTable == null ? null : patternTable.getPattern(patternId);
        if(patternReturn == null){
        	return null;
        }
		try
		{
			// The prototype's class needs an accessible no-argument constructor; any instantiation
			// failure returns null.
			Pattern result = (Pattern)patternReturn.getClass().newInstance();
			result.clonePropertyFrom(patternReturn);
			result.initFromPropertyString("");
			return result;
		}
		catch(Exception e)
		{
			return null;
		}	
	}
	
	private Pattern getPatternByType(String type){
        Pattern patternReturn = null;

        // Returns null when no definition reader has been set.
        if(patternDefineReader == null){
        	return null;
        }

		String classPackage = patternDefineReader.getPackage();
        String attriString = patternDefineReader.getPatternAttrByType(type);

        Class patternClass = null;
        // Tries each comma-separated package until the class is found
        StringTokenizer st = new StringTokenizer(classPackage,",");
        while(patternClass == null && st.hasMoreTokens())
        {
            try
            {
			  // Builds the class name as package plus "." plus the type; a class that fails to
			  // load is skipped and the next package is tried.
			  String className = st.nextToken() + "." + type;
              patternClass = Class.forName(className);
            }
            catch(Exception e)
            {
              ;
            }
        }

        if(patternClass == null)
        {
            System.out.println("com.obmerex.echannels.pattern.PatternManager:failed to create the Class: "+ type);
        	return null;
		}

        Object patternObject = null;        
        try
        {
            patternObject =patternClass.newInstance();
        }
        catch(Exception te)
        {
        	System.out.println("com.obmerex.echannels.pattern.PatternManager(String):"+te);
			return null;
		}

        if (patternObject != null && patternObject instanceof Pattern)
        {
            patternReturn = (Pattern) patternObject;
        }
        
        // Applies the type's default attribute string from the definition file to the new
        // instance.
        patternReturn.initFromPropertyString(attriString);
        
		return patternReturn;
	}


	/**
	 * Created on the first call, and built again on a later call while its files could not be
	 * loaded, so setPatternProfile and setPatternDefineFile must be called before it. This method
	 * is not synchronized.
	 */
	public static PatternManager getPatternManager()
	{
		if(pm == null || pm.patternTable == null)
			pm = new PatternManager();
		return pm;
	}

	/**
	 * Any failure is printed and leaves patternTable null.
	 */
	private void init(){	
		EditorProfile profile = new EditorProfile();
		try{
			// The profile must be loaded before the definition file, because the loader is given
			// the profile first. A root object that is not a Patterns throws a ClassCastException,
			// which the catch also handles.
			profile.loadProfile(patternProfile);
			RunXMLLoader xmlLoader = new RunXMLLoader();
			xmlLoader.setProfile(profile);
			xmlLoader.loadXMLFile(patternDefineFile);
			patternTable = (Patterns)xmlLoader.getRootObject();
		}
		catch(Exception e){
			e.printStackTrace();
		}	
	}
	/**
	 * Static, so the value persists across rebuilt instances; it only takes effect when
	 * getPatternManager next builds an instance.
	 */
	public static void setPatternDefineFile(String url){
		patternDefineFile = url;
	}
	public static void setPatternProfile(String url){
		patternProfile = url;
	}
	private void setPatternDefineReader(PatternDefineReader patternDefineReader)
	{
		this.patternDefineReader = patternDefineReader;
	}

}
