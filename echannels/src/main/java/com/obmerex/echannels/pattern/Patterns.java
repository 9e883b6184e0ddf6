/*
 * Holds Pattern prototypes keyed by their "id" property; adding a pattern with a repeated id
 * replaces the earlier one, and a pattern without an id is reported, not stored.
 */
package com.obmerex.echannels.pattern;

import java.util.Hashtable;

public class Patterns {
	Hashtable patterns = new Hashtable();
	public void add(Pattern pattern){
		try {
			patterns.put(pattern.getPropertyValue("id"), pattern);
		} catch (Exception e) {
			System.out.println("com.obmerex.echannels.pattern.Patterns.add():"+e);
		}
		
	}
	public Pattern getPattern(String id){
		return (Pattern)patterns.get(id);
	}

}
