/*
 * Parcelable postal address with display formatting and a delivery date estimate. Its public
 * fields may be null, and both formatting methods return a placeholder resource string when name,
 * street, city, country code or zip is missing. The estimate adds a per-country day count from
 * Countries and moves weekend results to Monday. Parcel write and read order must stay identical.
 */
package com.galronor.android.library.photostudio.cards;

import android.os.Parcel;
import android.os.Parcelable;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;

import java.util.Calendar;
import java.util.Date;

public class Address implements Parcelable {
	public int id;
	public String name;
	public String name2;
	public String street;
	public String city;
	public String state;
	public String cc;
	public String zip;
	public int lasttime;

	public Address()
	{
	}

	public Address(String aStreet, String aCity, String aState, String aCc, String aZip)
	{
		this(0, null, null, aStreet, aCity, aState, aCc, aZip, 0);
	}

	/**
	 * Package-private full constructor, used by the parcel creator and the fixed sample address.
	 */
	Address(int id, String name, String name2, String street, String city, String state, String cc, String zip, int time) {
		this.id = id;
		this.name = name;
		this.name2 = name2;
		this.street = street;
		this.city = city;
		this.state = state;
		this.cc = cc;
		this.zip = zip;
		this.lasttime = time;
	}
	
	/**
	 * 0 days when no country code is set; otherwise Countries decides.
	 */
	public int getEtaDays() {
		if(cc == null)
			return 0;

		return Countries.getEta(cc);
	}

	/**
	 * Starts from now when fromDate is 0 or negative. Example: a 3-day estimate from a Wednesday
	 * lands on Saturday, which is pushed 2 days to Monday; a Sunday result moves 1 day.
	 */
	public Date getEta(long fromDate) {
		long time = (fromDate > 0 ? fromDate : System.currentTimeMillis()) + getEtaDays() * 24 * 3600 * 1000;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		int dow = cal.get(Calendar.DAY_OF_WEEK);
		if(dow == Calendar.SATURDAY)
			cal.add(Calendar.DATE, 2);
		else if(dow == Calendar.SUNDAY)
			cal.add(Calendar.DATE, 1);
		return cal.getTime();
	}
	
	/**
	 * Order: name, optional name2, street, city, optional state, country name if Countries knows
	 * the code, then zip, joined by commas; an empty name2 or state is skipped like a null one.
	 */
	public String getSingleLine() {
		if(name == null || street == null || city == null || cc == null || zip == null)
			return Globals.res.getString(R.string.postcard_address_none);
		
		StringBuilder addr = new StringBuilder();
		addr.append(name).append(", ");
		if(name2 != null && name2.isEmpty() == false)
			addr.append(name2).append(", ");
		addr.append(street).append(", ");
		addr.append(city).append(", ");
		if(state != null && state.isEmpty() == false)
			addr.append(state).append(", ");
		Countries.Country c = Countries.byCc(cc);
		if(c != null)
			addr.append(c.name).append(", ");
		addr.append(zip);
		return addr.toString();
	}

	/**
	 * Unlike the single-line form, zip comes before city on one line, and the country name, when
	 * known, ends the text without a newline.
	 */
	public String getMultiLine() {
		if(name == null || street == null || city == null || cc == null || zip == null)
			return Globals.res.getString(R.string.postcard_address_none);

		StringBuilder addr = new StringBuilder();
		addr.append(name).append('\n');
		if(name2 != null && name2.isEmpty() == false)
			addr.append(name2).append('\n');
		addr.append(street).append('\n');
		addr.append(zip).append(' ').append(city).append('\n');
		if(state != null && state.isEmpty() == false)
			addr.append(state).append('\n');
		Countries.Country c = Countries.byCc(cc);
		if(c != null)
			addr.append(c.name);
		return addr.toString();
	}

	/**
	 * True only when the name contains "zoner" ignoring case and either the code is exactly "US"
	 * with a zip containing 94105, or exactly "CZ" with a zip of 60200 or 602 00.
	 */
	public boolean isZoner() {
		if(cc == null || zip == null || name == null) return false;
		if(cc.equals("US") && zip.toLowerCase().contains("94105") && name.toLowerCase().contains("zoner")) return true;
		if(cc.equals("CZ") && (zip.equalsIgnoreCase("60200") || zip.equalsIgnoreCase("602 00")) && name.toLowerCase().contains("zoner")) return true;
		return false;
	}

	/**
	 * Reads the nine values in the exact order writeToParcel writes them; changing one side
	 * without the other shifts every later field.
	 */
	public static final Parcelable.Creator<com.galronor.android.library.photostudio.cards.Address> CREATOR = new Parcelable.Creator<com.galronor.android.library.photostudio.cards.Address>() {
		public com.galronor.android.library.photostudio.cards.Address createFromParcel(Parcel parcel){

			return new com.galronor.android.library.photostudio.cards.Address(
				parcel.readInt(),
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				parcel.readInt());
			}
		public Address[] newArray(int size) {
			return new com.galronor.android.library.photostudio.cards.Address[size];
		}
	};


	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(name2);
		dest.writeString(street);
		dest.writeString(city);
		dest.writeString(state);
		dest.writeString(cc);
		dest.writeString(zip);
		dest.writeInt(lasttime);
	}

	public static final Address PREVIEW = new com.galronor.android.library.photostudio.cards.Address(0, "John Smith", "2nd Floor #100", "100 Example Street", "San Francisco", "CA", "US", "94105", 0);
}
