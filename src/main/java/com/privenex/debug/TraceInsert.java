/*
 * Trace item for an insert call. onStart logs the uri and then every ContentValues entry as key
 * and value. onEnd logs the Uri first argument as the result.
 */
package com.privenex.debug;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

public class TraceInsert extends TraceItem {

	private Uri 			m_oUri;
	private ContentValues 	m_oValues;
	public TraceInsert(Uri a_oUri, ContentValues a_oValues) {
		super("insert");
		m_oUri = a_oUri;
		m_oValues = a_oValues;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		if (m_oUri != null)
			Log.i(getTag(), getPrefix() + "uri = " + m_oUri.toString());
		
		if (m_oValues != null) {
			Set<String> oKeys = m_oValues.keySet();
			Iterator<String> oIter = oKeys.iterator();
			
			// Each value is read through getAsString, so non-string values are logged in string
			// form and a null value prints as "null".
			while (oIter.hasNext()) {
				String oKey = oIter.next();
				String oValue = m_oValues.getAsString(oKey);
				
				Log.i(getTag(), getPrefix() + "value(" + oKey + ") = " + oValue);
			}
		}
	}

	@Override
	public void onEnd(Object... a_oArgs) {
		
		// Only a Uri first argument is logged. Any other type, or a missing argument, fails inside
		// the try and logs "log error".
		try {
		    Uri oResult =  (Uri) a_oArgs[0];
		    
		    if (oResult != null)
		    	Log.i(getTag(), getPrefix() + "result = " + oResult.toString());
		} catch (Exception e) {
			Log.i(getTag(), getPrefix() + "result = log error");
		}
	}
}
