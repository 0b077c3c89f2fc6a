/*
 * Holds a fixed, built-in table of countries, each with a display name, a two-letter code and an
 * eta number, plus lookups that find an entry by its code. Every lookup walks the shared static
 * array from the start and compares codes with String.equals. The lookups differ only in what they
 * return when the code is found or missing: the entry or null, its array index or -1, and its eta
 * or 0. Nothing in the file changes the table after class loading, and the array's order fixes the
 * indices that getIdx returns.
 */
package com.galronor.android.library.photostudio.cards;

/**
 * Acts only as a namespace for the nested type, the table and the static lookups; no instance
 * state is used.
 */
public class Countries {
	/**
	 * One row of the table: a name shown to users, a code used as the lookup key, and an eta value
	 * read through getEta.
	 */
	public static class Country {
		/**
		 * Private, so Country instances come only from the literals in the array below; a Country
		 * found by byCc is therefore always one of the shared table objects.
		 */
		private Country(String name, String cc, int eta) {
			this.name = name;
			this.cc = cc;
			this.eta = eta;
		}
		
		/**
		 * English display name, returned unchanged by toString.
		 */
		public String name;
		/**
		 * Two-letter country code and the key that byCc, getIdx and getEta match exactly and
		 * case-sensitively: "de" does not find the "DE" entry.
		 */
		public String cc;

		// estimated time of arrival in the destination country
		public int eta;
		
		/**
		 * Returns the bare name, so anything that turns a Country into text through toString shows
		 * only the name and not the code or eta.
		 */
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * The shared table, built once when the class loads. Each entry is written as a literal with a
	 * non-null code, so the lookups can call c.cc.equals without a null check. The search is
	 * linear, so changing the order has no effect on byCc or getEta for unique codes. It does
	 * shift the positions returned by getIdx, so stored or passed indices stop matching. A code
	 * added twice would be shadowed by its earlier copy in all three lookups.
	 */
	public static final Country array[] = new Country[] { 
			new Country("Afghanistan", "AF", 20),
			new Country("Åland Islands", "AX", 7),

			new Country("Albania", "AL", 7),
			new Country("Algeria", "DZ", 20),
		    new Country("American Samoa", "AS", 20), 
		    
		    new Country("Andorra", "AD", 7),
		    new Country("Angola", "AO", 20),
		    new Country("Anguilla", "AI", 20),
		    
		    new Country("Antarctica", "AQ", 20),
		    new Country("Antigua and Barbuda", "AG", 20),
		    new Country("Argentina", "AR", 20),
		    new Country("Armenia", "AM", 7),
		    new Country("Aruba", "AW", 20),
		    
		    new Country("Australia", "AU", 20),
		    new Country("Austria", "AT", 7),
		    new Country("Azerbaijan", "AZ", 7),
		    
		    new Country("Bahamas", "BS", 20),
		    new Country("Bahrain", "BH", 20),
		    new Country("Bangladesh", "BD", 20),
		    new Country("Barbados", "BB", 20),
		    new Country("Belarus", "BY", 7),
		    new Country("Belgium", "BE", 7),
		    new Country("Belize", "BZ", 20),
		    new Country("Benin", "BJ", 20),
		    new Country("Bermuda", "BM", 20),
		    new Country("Bhutan", "BT", 20),
		    new Country("Bolivia, Plurinational State of", "BO", 20),
		    new Country("Bonaire, Sint Eustatius and Saba", "BQ", 20),
		    new Country("Bosnia and Herzegovina", "BA", 7),
		    new Country("Botswana", "BW", 20),
		    new Country("Bouvet Island", "BV", 20),
		    new Country("Brazil", "BR", 20),
		    new Country("British Indian Ocean Territory", "IO", 20),
		    new Country("Brunei Darussalam", "BN", 20),
		    new Country("Bulgaria", "BG", 7),
		    new Country("Burkina Faso", "BF", 20),
		    new Country("Burundi", "BI", 20),
		    
		    new Country("Cabo Verde", "CV", 20),	
		    new Country("Cambodia", "KH", 20),
		    new Country("Cameroon", "CM", 20),
		    new Country("Canada", "CA", 20),
		    new Country("Cayman Islands", "KY", 20),
		    new Country("Central African Republic", "CF", 20),
		    new Country("Chad", "TD", 20),
		    new Country("Chile", "CL", 20),
		    new Country("China", "CN", 20),
		    new Country("Christmas Island", "CX", 20),
		    new Country("Cocos (Keeling) Islands", "CC", 20),
		    new Country("Colombia", "CO", 20),
		    new Country("Comoros", "KM", 20),
		    new Country("Congo", "CG", 20),
		    new Country("Congo, the Democratic Republic of the", "CD", 20),
		    new Country("Cook Islands", "CK", 20),
		    new Country("Costa Rica", "CR", 20),
		    new Country("Côte d'Ivoire", "CI", 20),
		    new Country("Croatia", "HR", 7),
		    new Country("Cuba", "CU", 20),
		    new Country("Curaçao", "CW",20),
		    new Country("Cyprus", "CY", 7),
		    
		    new Country("Czech Republic", "CZ", 3),
		    new Country("Denmark", "DK", 7),
		    new Country("Djibouti", "DJ", 20),
		    new Country("Dominica", "DM", 20),
		    new Country("Dominican Republic", "DO", 20),
		    
		    new Country("Ecuador", "EC", 20),
		    new Country("Egypt", "EG", 20),
		    new Country("El Salvador", "SV", 20),
		    new Country("Equatorial Guinea", "GQ", 20),
		    new Country("Eritrea", "ER", 20),
		    new Country("Estonia", "EE", 7),
		    new Country("Ethiopia", "ET", 20),
		    
		    new Country("Falkland Islands (Malvinas)", "FK", 20),
		    new Country("Faroe Islands", "FO", 7),
		    new Country("Fiji", "FJ", 20),
		    new Country("Finland", "FI", 7),
		    new Country("France", "FR", 7),
		    new Country("French Guiana", "GF", 20),
		    new Country("French Polynesia", "PF", 20),
		    new Country("French Southern Territories", "TF", 20),
		    
		    new Country("Gabon", "GA", 20),
		    new Country("Gambia", "GM", 20),
		    new Country("Georgia", "GE", 7),
		    new Country("Germany", "DE", 7),
		    new Country("Ghana", "GH", 20),
		    new Country("Gibraltar", "GI", 7),
		    new Country("Greece", "GR", 7),
		    new Country("Greenland", "GL", 20),
		    new Country("Grenada", "GD", 20),
		    new Country("Guadeloupe", "GP", 20),
		    new Country("Guam", "GU", 20),
		    new Country("Guatemala", "GT", 20),
		    new Country("Guernsey", "GG", 7),
		    new Country("Guinea-Bissau", "GW", 20),
		    new Country("Guinea", "GN", 20),
		    new Country("Guyana", "GY", 20),

		    new Country("Haiti", "HT", 20),
		    new Country("Heard Island and McDonald Islands", "HM", 20),
		    new Country("Holy See (Vatican City State)", "VA", 7),
		    new Country("Honduras", "HN", 20),
		    new Country("Hong Kong", "HK", 20),
		    new Country("Hungary", "HU", 7),
		    
		    new Country("Iceland", "IS", 7),
		    new Country("India", "IN", 20),
		    new Country("Indonesia", "ID", 20),
		    new Country("Iran, Islamic Republic of", "IR", 20),
		    new Country("Iraq", "IQ", 20),
		    new Country("Ireland", "IE", 7),
		    new Country("Isle of Man", "IM", 7),
		    new Country("Israel", "IL", 20),
		    new Country("Italy", "IT", 7),
		    
		    new Country("Jamaica", "JM", 20),
		    new Country("Japan", "JP", 20),
		    new Country("Jersey", "JE", 7),
		    new Country("Jordan", "JO", 20),
		    
		    new Country("Kazakhstan", "KZ", 7),
		    new Country("Kenya", "KE", 20),
		    new Country("Kiribati", "KI", 20),
		    new Country("Korea, Democratic People's Republic of", "KP", 20),
		    new Country("Korea, Republic of", "KR", 20),
		    new Country("Kuwait", "KW", 20),
		    new Country("Kyrgyzstan", "KG", 20),
		    
		    new Country("Lao People's Democratic Republic", "LA", 20),
		    new Country("Latvia", "LV", 7),
		    new Country("Lebanon", "LB", 20),
		    new Country("Lesotho", "LS", 20),
		    new Country("Liberia", "LR", 20),
		    new Country("Libya", "LY", 20),
		    new Country("Liechtenstein", "LI", 7),
		    new Country("Lithuania", "LT", 7),
		    new Country("Luxembourg", "LU", 7),
		    
		    new Country("Macao", "MO", 20),
		    new Country("Macedonia, the former Yugoslav Republic of", "MK", 7),
		    new Country("Madagascar", "MG", 20),
		    new Country("Malawi", "MW", 20),
		    new Country("Malaysia", "MY", 20),
		    new Country("Maldives", "MV", 20),
		    new Country("Mali", "ML", 20),
		    new Country("Malta", "MT", 7),
		    new Country("Marshall Islands", "MH", 20),
		    new Country("Martinique", "MQ", 20),
		    new Country("Mauritania", "MR", 20),
		    new Country("Mauritius", "MU", 20),
		    new Country("Mayotte", "YT", 20),
		    new Country("Mexico", "MX", 20),
		    new Country("Micronesia, Federated States of", "FM", 20),
		    new Country("Moldova, Republic of", "MD", 7),
		    new Country("Monaco", "MC", 7),
		    new Country("Mongolia", "MN", 20),
		    new Country("Montenegro", "ME", 7),
		    new Country("Montserrat", "MS", 20),
		    new Country("Morocco", "MA", 20),
		    new Country("Mozambique", "MZ", 20),
		    new Country("Myanmar", "MM", 20),
		    
		    new Country("Namibia", "NA", 20),
		    new Country("Nauru", "NR", 20),
		    new Country("Nepal", "NP", 20),
		    new Country("Netherlands", "NL", 7),
		    new Country("New Caledonia", "NC", 20),
		    new Country("New Zealand", "NZ", 20),
		    new Country("Nicaragua", "NI", 20),
		    new Country("Nigeria", "NG", 20),
		    new Country("Niger", "NE", 20),
		    new Country("Niue", "NU", 20),
		    new Country("Norfolk Island", "NF", 20),
		    new Country("Northern Mariana Islands", "MP", 20),
		    new Country("Norway", "NO", 7),
		    
		    new Country("Oman", "OM", 20),
		    
		    new Country("Pakistan", "PK", 20),
		    new Country("Palau", "PW", 20),
		    new Country("Palestine, State of", "PS", 20),
		    new Country("Panama", "PA", 20),
		    new Country("Papua New Guinea", "PG", 20),
		    new Country("Paraguay", "PY", 20),
		    new Country("Peru", "PE", 20),
		    new Country("Philippines", "PH", 20),
		    new Country("Pitcairn", "PN", 20),
		    new Country("Poland", "PL", 7),
		    new Country("Portugal", "PT", 7),
		    new Country("Puerto Rico", "PR", 20),
		    
		    new Country("Qatar", "QA", 20),
		    
		    new Country("Réunion", "RE", 20),
		    new Country("Romania", "RO", 7),
		    new Country("Russian Federation", "RU", 7),
		    new Country("Rwanda", "RW", 20),
		    
		    new Country("Saint Barthélemy", "BL", 20),
		    new Country("Saint Helena, Ascension and Tristan da Cunha", "SH", 20),
		    new Country("Saint Kitts and Nevis", "KN", 20),
		    new Country("Saint Lucia", "LC", 20),
		    new Country("Saint Martin (French part)", "MF", 20),
		    new Country("Saint Pierre and Miquelon", "PM", 20),
		    new Country("Saint Vincent and the Grenadines", "VC", 20),
		    new Country("Samoa", "WS", 20),
		    new Country("San Marino", "SM", 7),
		    new Country("Sao Tome and Principe", "ST", 20),
		    new Country("Saudi Arabia", "SA", 20),
		    new Country("Senegal", "SN", 20),
		    new Country("Serbia", "RS", 7),
		    new Country("Seychelles", "SC", 20),
		    new Country("Sierra Leone", "SL", 20),
		    new Country("Singapore", "SG", 20),
		    new Country("Sint Maarten (Dutch part)", "SX", 20),
		    new Country("Slovakia", "SK", 7),
		    new Country("Slovenia", "SI", 7),
		    new Country("Solomon Islands", "SB", 20),
		    new Country("Somalia", "SO", 20),
		    new Country("South Africa", "ZA", 20),
		    new Country("South Georgia and the South Sandwich Islands", "GS", 20),
		    new Country("South Sudan", "SS", 20),
		    new Country("Spain", "ES", 7),
		    new Country("Sri Lanka", "LK", 20),
		    new Country("Sudan", "SD", 20),
		    new Country("Suriname", "SR", 20),
		    new Country("Svalbard and Jan Mayen", "SJ", 7),
		    new Country("Swaziland", "SZ", 20),
		    new Country("Sweden", "SE", 7),
		    new Country("Switzerland", "CH", 7),
		    new Country("Syrian Arab Republic", "SY", 20),
		    
		    new Country("Taiwan, Province of China", "TW", 20),
		    new Country("Tajikistan", "TJ", 20),
		    new Country("Tanzania, United Republic of", "TZ", 20),
		    new Country("Thailand", "TH", 20),
		    new Country("Timor-Leste", "TL", 20),
		    new Country("Togo", "TG", 20),
		    new Country("Tokelau", "TK", 20),
		    new Country("Tonga", "TO", 20),
		    new Country("Trinidad and Tobago", "TT", 20),
		    new Country("Tunisia", "TN", 20),
		    new Country("Turkey", "TR", 7),
		    new Country("Turkmenistan", "TM", 20),
		    new Country("Turks and Caicos Islands", "TC", 20),
		    new Country("Tuvalu", "TV", 20),
		    
		    new Country("Uganda", "UG", 20),
		    new Country("Ukraine", "UA", 7),
		    new Country("United Arab Emirates", "AE", 20),
		    new Country("United Kingdom", "GB", 7),
		    new Country("United States Minor Outlying Islands", "UM", 20),
		    new Country("United States", "US", 20),
		    new Country("Uruguay", "UY", 20),
		    new Country("Uzbekistan", "UZ", 20),
		    
		    new Country("Vanuatu", "VU", 20),
		    new Country("Venezuela, Bolivarian Republic of", "VE", 20),
		    new Country("Viet Nam", "VN", 20),
		    new Country("Virgin Islands, British", "VG", 20),
		    new Country("Virgin Islands, U.S.", "VI", 20),
		    
		    new Country("Wallis and Futuna", "WF", 20),
		    new Country("Western Sahara", "EH", 20),
		    
		    new Country("Yemen", "YE", 20),
		    
		    new Country("Zambia", "ZM", 20)
		};
	
	/**
	 * Finds the table entry for a code and returns the shared object itself, not a copy.
	 */
	public static Country byCc(String cc) {
		// Stops at the first entry whose code equals the argument. For "FR" the loop returns the
		// France entry. A null argument matches nothing, because String.equals(null) is false.
		for (Country c : array)
			if (c.cc.equals(cc))
				return c;
		// An unknown, lower-case or null code ends here, so callers must check for null before
		// reading name, cc or eta.
		return null;
	}
	
	/**
	 * Same search as byCc but returns the entry's position in array, so the result can be used
	 * directly as array[i].
	 */
	public static int getIdx(String cc) {
		// Counts from 0 in table order. "AF" is the first literal and yields 0, and "AX" yields 1.
		for (int i=0; i < array.length; i++)
			if (array[i].cc.equals(cc))
				return i;
		// -1 marks a code not in the table. Callers that index array with the result must check
		// for it first, or they get an ArrayIndexOutOfBoundsException.
		return -1;
	}
	
	/**
	 * Package-private lookup of only the eta number for a code. For "CZ" it returns 3, and for
	 * "DE" 7.
	 */
	static int getEta(String cc) {
		// Linear scan like byCc, returning the eta of the first matching entry.
		for (Country c : array)
			if (c.cc.equals(cc))
				return c.eta;
		
		// A missing, lower-case or null code gives 0, a value no table entry uses. Callers cannot
		// tell "unknown" apart from a real eta only if 0 is later added to the table.
		return 0;
	}
}
