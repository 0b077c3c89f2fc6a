/*
 * Lists the service usage states from a GetServiceUsageState reply. Each ServiceUsage element
 * becomes one ZaServiceUsageState holding its Service text and whether its State reads ACTIVE.
 * Account and DateActivated are walked but not kept.
 */
package com.galronor.android.library.account.soap;

import com.galronor.android.library.account.R;
import com.galronor.android.library.common.xcpt.ZException;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZaResponseGetServiceUsageState extends ZaResponse {
	
	public class ZaServiceUsageState {
		public String service;
		public boolean active;
	}
	
	public List<ZaServiceUsageState> serviceStates = new ArrayList<ZaServiceUsageState>(); 

	ZaResponseGetServiceUsageState() throws ZException {
		super();
	}

	public void parse(InputSource is) throws ZException {
		super.parse(is, "GetServiceUsageStateResponse", "GetServiceUsageStateResult", "ServiceUsages", new GetServiceUsageStateHandler());
	}
	
	private class GetServiceUsageStateHandler extends ResponseHandler {

		/**
		 * Filled while a ServiceUsage is open, then added to the list and replaced by a new
		 * object, so every list entry is a distinct object.
		 */
		private ZaServiceUsageState mCurrentState = new ZaServiceUsageState();
		
		@Override
		public void startElement(String uri, String name, String elemName, Attributes atts) throws SAXException {
			if (super.startElement(name)) return;
			switch (mState) {
			case 0:
				if (name.equals("ServiceUsage")) mState = 1;
				else skipTag(name);
				break;
			case 1:
				if (name.equals("Account")) mState = 2;
				else if (name.equals("DateActivated")) mState = 3;
				else if (name.equals("Service")) mState = 4;
				else if (name.equals("State")) mState = 5;
				else skipTag(name);
				break;
			case 3:
				if (name.equals("DateTime")) mState = 6;
				else if (name.equals("OffsetMinutes")) mState = 7;
				else skipTag(name);
				break;
			}
		}

		@Override
		public void endElement(String uri, String name, String elemName) throws SAXException {
			if (super.endElement(name, "ServiceUsages")) return;
			switch (mState) {
			case 1:
				// A ServiceUsage without a Service or State is still added, with service null or
				// active false.
				if (name.equals("ServiceUsage")) {
					serviceStates.add(mCurrentState);
					mCurrentState = new ZaServiceUsageState();
					mState = 0;
				} else throw new SAXException(new ZException(R.string.za_syntax));
				break;
			case 2:
				mState = 1;
				break;
			case 3:
				mState = 1;
				break;
			case 4:
				mState = 1;
				mCurrentState.service = data.toString();
				break;
			case 5:
				mState = 1;
				// Compared ignoring case, so "active" or "Active" also count; any other text,
				// empty included, gives false.
				mCurrentState.active = data.toString().equalsIgnoreCase("ACTIVE");
				break;
			case 6:
				mState = 3;
				break;
			case 7:
				mState = 3;
				break;
				
			}
		}
		
	}

}
