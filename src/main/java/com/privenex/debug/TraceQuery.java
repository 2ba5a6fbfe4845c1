/*
 * Trace item for a query call. onStart writes one log line for each present argument, and onEnd
 * logs the Integer first argument as the result.
 */
package com.privenex.debug;

import android.net.Uri;
import android.util.Log;

public class TraceQuery extends TraceItem {
	
	private Uri			 m_oUri;
	private String[] m_oProjection;
	private String 		m_oSelection;
	private String[]	m_oSelectionArgs;
	private String		m_oSortOrder;
	
	public TraceQuery(Uri a_oUri,
			String[] a_oProjection,
			String a_oSelection,
			String[] a_oSelectionArgs,
			String a_oSortOrder) {
		super("query");
		m_oUri = a_oUri;
		m_oProjection = a_oProjection;
		m_oSelection = a_oSelection;
		m_oSelectionArgs = a_oSelectionArgs;
		m_oSortOrder = a_oSortOrder;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		if (m_oUri != null)
			Log.i(getTag(), getPrefix() + "uri = " + m_oUri.toString());
		
		// Each projection column and each selection argument gets its own log line, so an array of
		// three produces three lines and an empty array produces none.
		if (m_oProjection != null) {
			for (String oPrj : m_oProjection) {
				Log.i(getTag(), getPrefix() + "projection = " + oPrj);
			}
		}
		
		if (m_oSelection != null)
			Log.i(getTag(), getPrefix() + "selection = " + m_oSelection);
		
		if (m_oSelectionArgs != null) {
			for (String oArg : m_oSelectionArgs) {
				Log.i(getTag(), getPrefix() + "selection arg = " + oArg);
			}
		}
		
		if (m_oSortOrder != null)
			Log.i(getTag(), getPrefix() + "sortorder = " + m_oSortOrder);
	}
	
	@Override
	public void onEnd(Object... a_oArgs) {
		
		// The first argument must be an Integer to be logged. A missing argument or any other type
		// fails the cast inside the try and logs "log error" instead of throwing.
		try {
		    Integer oResult =  (Integer) a_oArgs[0];
		    
		    if (oResult != null)
		    	Log.i(getTag(), getPrefix() + "result = " + oResult.toString());
		} catch (Exception e) {
			Log.i(getTag(), getPrefix() + "result = log error");
		}
	}
}
