/*
 * Turns a JSON request carrying a "method" name and a "params" array into a ContentsStatusEvent
 * and hands it to the listener given at construction. processRequest always returns null, and
 * clear() does nothing.
 */
package com.telsatia.lib.air;

import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.ContentsStatusListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class YGAIRLibraryBridge
{
	private ContentsStatusListener mlistenerPlatformCalls = null;
	
	public YGAIRLibraryBridge(ContentsStatusListener listenerPlatformCalls)
	{
		this.mlistenerPlatformCalls = listenerPlatformCalls;
	}
	
	public void clear()
	{
	}
	
	public String processRequest(Object source, JSONObject jsonReq)
	{
		String strReturnData = null;
		
		// With no listener or no request, nothing is dispatched.
		if (mlistenerPlatformCalls != null)
		{
			if (jsonReq != null)
			{
				if (jsonReq != null)
				{
					String strMethod = jsonReq.optString("method");
					// optString gives "" when "method" is absent, and the name is then looked up
					// in ContentsStatusEvent.MethodMap; only ids above zero are dispatched.
					int nMethodID = ContentsStatusEvent.MethodMap.get(strMethod);
					
					if (nMethodID > 0)
					{
						// optJSONArray gives null when "params" is missing or is not an array, so
						// the event can carry null params.
						JSONArray jsonArrParams = jsonReq.optJSONArray("params");
						ContentsStatusEvent csEvent = new ContentsStatusEvent(source, nMethodID, "", jsonArrParams);
						mlistenerPlatformCalls.onContentStatusChanged(csEvent);
					}
				}
			}
		}
		
		return strReturnData;
	}
}
