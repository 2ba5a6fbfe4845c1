/*
 * Base trace item. It holds the name that toString returns and the log tag that SimpleTracer sets
 * before onStart. Its hooks do nothing, and subclasses indent their lines with the two spaces from
 * getPrefix.
 */
package com.privenex.debug;

public class TraceItem {
	
	private String m_oName;
	private String m_oTag;
	
	public TraceItem(String a_oName) {
		m_oName = a_oName;
	}
	
	public String toString() {
		return m_oName;
	}
	public void onStart() {}
	public void onEnd(Object... a_oArgs) {}
	
	public void setTag(String a_oTag) {
		m_oTag = a_oTag;
	}
	
	public String getTag() {
		return m_oTag;
	}
	
	protected String getPrefix() {
		return "  ";
	}
}
