/*
 * Trace item for an update call. onStart logs the uri, every ContentValues entry, the selection
 * and each selection argument, skipping any that are null. onEnd logs the Integer first argument
 * as the row-count result.
 */
package com.privenex.debug;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

public class TraceUpdate extends TraceItem {

	private Uri				m_oUri;
	private ContentValues 	m_oValues;
	private String			m_oSelection;
	private String[]		m_oSelectionArgs;
	public TraceUpdate(Uri a_oUri, ContentValues a_oValues,
			String a_oSelection, String[] a_oSelectionArgs) {
		super("update");
		m_oUri = a_oUri;
		m_oValues = a_oValues;
		m_oSelection = a_oSelection;
		m_oSelectionArgs = a_oSelectionArgs;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		if (m_oUri != null)
			Log.i(getTag(), getPrefix() + "uri = " + m_oUri.toString());
		
		if (m_oValues != null) {
			Set<String> oKeys = m_oValues.keySet();
			Iterator<String> oIter = oKeys.iterator();
			
			// Values are fetched with getAsString, so numeric values print as text and a key
			// mapped to null prints "null".
			while (oIter.hasNext()) {
				String oKey = oIter.next();
				String oValue = m_oValues.getAsString(oKey);
				
				Log.i(getTag(), getPrefix() + "value(" + oKey + ") = " + oValue);
			}
		}
		
		if (m_oSelection != null)
			Log.i(getTag(), getPrefix() + "selection = " + m_oSelection);
		
		if (m_oSelectionArgs != null) {
			for (String oArg : m_oSelectionArgs) {
				Log.i(getTag(), getPrefix() + "selection arg = " + oArg);
			}
		}
	}
	
	@Override
	public void onEnd(Object... a_oArgs) {
		
		// If the first argument is absent or is not an Integer, the exception is caught and "log
		// error" is logged, so tracing never breaks the traced update.
		try {
		    Integer oResult =  (Integer) a_oArgs[0];
		    
		    if (oResult != null)
		    	Log.i(getTag(), getPrefix() + "result = " + oResult.toString());
		} catch (Exception e) {
			Log.i(getTag(), getPrefix() + "result = log error");
		}
	}
}
