/*
 * Logs the start and end of one traced operation at a time, with the elapsed wall-clock
 * milliseconds. The static start and end methods are synchronized and reach the lazily created
 * singleton only after activate has run; before that both do nothing. start keeps the caller's
 * simple class name, the TraceItem and the start time in one ProfileData record, and end reads
 * that record and then clears it. A second start before end replaces the pending record.
 */
package com.privenex.debug;

import android.util.Log;

public class SimpleTracer {

	private static SimpleTracer m_oInstance = null;
	
	private final String LOG_TAG = "SNoteProvider";
	
	private static boolean ACTIVATE = false;
	
	private class ProfileData {
		public String m_oClass = null;
		public TraceItem m_oItem = null;
		public long m_nStartTime = 0;
	}
	
	private ProfileData m_oData = null;
	
	private SimpleTracer() {
		
	}

	private static SimpleTracer instance() {
		
		// While inactive this returns null, so start and end do nothing and no instance is
		// created.
		if (!ACTIVATE)
			return null;
		
		if (m_oInstance == null)
			m_oInstance = new SimpleTracer();
		
		return m_oInstance;
	}
	
	private void onStart(String a_oClass, TraceItem a_oItem) {
		
		m_oData = new ProfileData();
		
		m_oData.m_oClass = a_oClass;
		m_oData.m_oItem = a_oItem;
		m_oData.m_nStartTime = System.currentTimeMillis();
		
		String oMessage = String.format("%s.%s start", m_oData.m_oClass, m_oData.m_oItem.toString());
		Log.i(LOG_TAG, oMessage);
		
		// The tag has to be set before the item's onStart, because the subclasses log every line
		// under getTag().
		m_oData.m_oItem.setTag(LOG_TAG);
		m_oData.m_oItem.onStart();
	}
	
	private void onEnd(Object... a_oArgs) {
		
		// If end is called without a pending start, or called twice, it is ignored.
		if (m_oData == null)
			return;
		
		m_oData.m_oItem.onEnd(a_oArgs);
		long nCurTime = System.currentTimeMillis();
		long nElapsedTime = nCurTime - m_oData.m_nStartTime;
		
		String oMessage = String.format("%s.%s end (elpased %d)", m_oData.m_oClass, m_oData.m_oItem.toString(), nElapsedTime);
		Log.i(LOG_TAG, oMessage);
		
		m_oData = null;
	}
	
	public synchronized static void activate() {
		
		ACTIVATE = true;
	}
	
	public synchronized static void start(Class<?> a_oClass, TraceItem a_oItem) {
		
		SimpleTracer oProfile = SimpleTracer.instance();
		if (oProfile != null)
			oProfile.onStart(a_oClass.getSimpleName(), a_oItem);
	}
	
	public synchronized static void end(Object... a_oArgs) {

		SimpleTracer oProfile = SimpleTracer.instance();
		if (oProfile != null)
			oProfile.onEnd(a_oArgs);
	}
}
