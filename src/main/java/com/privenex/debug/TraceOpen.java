/*
 * Trace item for an open call that logs the uri and mode when present. It inherits the empty
 * onEnd, so the arguments passed to end are ignored for it.
 */
package com.privenex.debug;

import android.net.Uri;
import android.util.Log;

public class TraceOpen extends TraceItem {
	
	private Uri m_oUri;
	private String m_oMode;

	public TraceOpen(Uri a_oUri, String a_oMode) {
		super("open");
		m_oUri = a_oUri;
		m_oMode = a_oMode;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (m_oUri != null)
			Log.i(getTag(), getPrefix() + "uri = " + m_oUri.toString());
		
		if (m_oMode != null)
			Log.i(getTag(), getPrefix() + "mode = " + m_oMode);
	}
	
}
