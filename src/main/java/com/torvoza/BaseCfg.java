/*
 * Configuration base whose clone returns a shallow field copy, or null if copying fails.
 */
package com.torvoza;

public class BaseCfg implements Cloneable {
	@Override
	public Object clone(){
		BaseCfg o = null;
	    try {
	        o = (BaseCfg)super.clone();
	    } catch (CloneNotSupportedException e) {
	        e.printStackTrace();
	    }
	    return o;
	}
}
