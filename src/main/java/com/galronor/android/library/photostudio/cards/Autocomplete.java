/*
 * Queries the place hint web service over HTTP: autocomplete returns the raw predictions array for
 * typed text, and details turns a place id into an Address. Both read the whole response, close
 * the connection, then parse JSON; any network or parse failure becomes a ZException with the
 * internal error string and the cause's message.
 */
package com.galronor.android.library.photostudio.cards;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.R;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Autocomplete {
	/**
	 * Address of the place hints service; autocomplete/json and details/json are asked under it.
	 */
	public static String URI_PLACES = "https://maps.googleapis.com/maps/api/place";

	public static JSONArray autocomplete(String input) throws ZException
	{
		StringBuilder resp = new StringBuilder();
		HttpURLConnection conn = null;
		
		try
		{
			// Only the free text is URL-encoded; details appends its place id as given, so that
			// value must already be URL-safe.
			String sInput = URLEncoder.encode(input, "utf8");
			final String url = URI_PLACES + "/autocomplete/json?" +
			"sensor=false&key=YOUR_API_KEY&input=" + sInput;
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();
			InputStreamReader reader = new InputStreamReader(conn.getInputStream());
			
			char[] buffer = new char[8192];
			int read;
			while ((read = reader.read(buffer)) != -1) {
				resp.append(buffer, 0, read);
			}
			
		}
		catch (Exception e) {
			throw new ZException(R.string.de_internal, e); //TODO: other error?
		}
		finally {
			if(conn != null)
				conn.disconnect();
		}
		
		try {
			JSONObject jo = new JSONObject(resp.toString());
			JSONArray ja = jo.getJSONArray("predictions");
			return ja;
		} catch (JSONException e) {
			throw new ZException(R.string.de_internal, e); //TODO: other error?
		}
	}
	
	public static Address details(String input) throws ZException {
		StringBuilder resp = new StringBuilder();
		HttpURLConnection conn = null;
		
		try
		{
			final String url = URI_PLACES + "/details/json?" +
			"sensor=false&key=YOUR_API_KEY&placeid=" + input;
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();
			InputStreamReader reader = new InputStreamReader(conn.getInputStream());
			
			char[] buffer = new char[8192];
			int read;
			while ((read = reader.read(buffer)) != -1) {
				resp.append(buffer, 0, read);
			}
		}
		catch (Exception e) {
			throw new ZException(R.string.de_internal, e); //TODO: other error?
		}
		finally {
			if(conn != null)
				conn.disconnect();
		}

		try {
			JSONObject jo = new JSONObject(resp.toString());
			
			JSONObject result = jo.getJSONObject("result");
			JSONArray components = result.getJSONArray("address_components");
			int count = components.length();
			String route = null;
			String number = null;
			String city = null;
			String state = null;
			String cc = null;
			String zip = null;

			// Each component fills at most one field: the first recognized type in its list
			// decides and ends the inner loop, and a later component of the same type overwrites
			// the earlier value.
			for(int i=0; i<count; i++) {
				JSONObject component = components.getJSONObject(i);
				JSONArray types = component.getJSONArray("types");
				int type_count = types.length();
				for(int j=0; j<type_count; j++) {
					String type = types.getString(j);
					if(type.equals("street_number")) {
						number = component.getString("long_name");
						break;
					}
					else if(type.equals("route")) {
						route = component.getString("long_name");
						break;
					}
					else if(type.equals("locality")) {
						city = component.getString("long_name");
						break;
					}
					else if(type.equals("administrative_area_level_1")) {
						// State and country take short_name, so cc is a code such as "US", the
						// form Address and Countries compare against.
						state = component.getString("short_name");
						break;
					}
					else if(type.equals("country")) {
						cc = component.getString("short_name");
						break;
					}
					else if(type.equals("postal_code")) {
						zip = component.getString("long_name");
						break;
					}
				}

			}
			// E.g. route "Example Street" and number "100" give "Example Street 100"; the number
			// is dropped if there is no route.
			if(route != null && number != null)
				route += " " + number;
			
			
			// Prefers the street line from the adr_address markup: the text after the span with
			// class street-address up to the first '<', or an earlier ','. E.g. that span holding
			// "100 Example Street" gives "100 Example Street". Without a following '<' the route
			// built from components is kept.
			final String adr_str = "<span class=\"street-address\">";
			
			String adr = result.getString("adr_address");
			int idx = adr.indexOf(adr_str);
			if(idx >= 0)
			{
				String addrLine = adr.substring(idx + adr_str.length());
				int end1 = addrLine.indexOf('<');
				int end2 = addrLine.indexOf(',');
				int nameEnd = end1;
				if(end2 >= 0 && end2 < end1)
					nameEnd = end2;
				if(nameEnd >= 0) {
					route = addrLine.substring(0, nameEnd);
				}
			}
			// Uses the five-value constructor, so id and lasttime are 0 and name and name2 are
			// null.
			return new Address(route, city, state, cc, zip);
		} catch (JSONException e) {
			throw new ZException(R.string.de_internal, e); //TODO: other error?
		}
	}
}
