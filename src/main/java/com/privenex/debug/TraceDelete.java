/*
 * Trace item for a delete call. onStart logs the uri, the selection and each selection argument
 * that is not null. onEnd logs the Integer first argument as the result.
 */
package com.privenex.debug;

import android.net.Uri;
import android.util.Log;

public class TraceDelete extends TraceItem {
	
	private Uri			m_oUri;
	private String 		m_oSelection;
	private String[]	m_oSelectionArgs;
	public TraceDelete(Uri a_oUri, String a_oSelection, String[] a_oSelectionArgs) {
		super("delete");
		m_oUri = a_oUri;
		m_oSelection = a_oSelection;
		m_oSelectionArgs = a_oSelectionArgs;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		if (m_oUri != null)
			Log.i(getTag(), getPrefix() + "uri = " + m_oUri.toString());
		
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
		
		// An empty, null or non-Integer argument list throws inside the try and is logged as "log
		// error" instead of reaching the caller. A null first argument logs nothing.
		try {
		    Integer oResult =  (Integer) a_oArgs[0];
		    
		    if (oResult != null)
		    	Log.i(getTag(), getPrefix() + "result = " + oResult.toString());
		} catch (Exception e) {
			Log.i(getTag(), getPrefix() + "result = log error");
		}
	}
}
