package win.utils;

/**
 * The RegistryValue object defines an entry within a registry key or subkey.
 * The object contains all data relevant to the value including the data type
 * and the data itself.<p>
 * This class also defines the types of registry data that are supported by
 * this application and methods that exist for converting between the different forms.
 * <ul>
 * 	<li>REG_NONE
 *  <li>REG_SZ
 *  <li>REG_EXPAND_SZ
 *  <li>REG_BINARY
 *  <li>REG_DWORD
 *  <li>REG_DWORD_LITTLE_ENDIAN
 *  <li>REG_DWORD_BIG_ENDIAN
 *  <li>REG_LINK
 *  <li>REG_MULTI_SZ
 *  <li>REG_FULL_RESOURCE_DESCRIPTOR
 * </ul>
 */
public class RegistryValue {
	/**
	 * Integer codes that pair with the string names below. convertStringType maps each name to its
	 * code.
	 */
	public static final int  INT_REG_NONE                        = 0;
	public static final int  INT_REG_SZ                          = 1;
	public static final int  INT_REG_EXPAND_SZ                   = 2;
	public static final int  INT_REG_BINARY                      = 3;
	public static final int  INT_REG_DWORD                       = 4;
	public static final int  INT_REG_DWORD_LITTLE_ENDIAN         = 5;
	public static final int  INT_REG_DWORD_BIG_ENDIAN            = 6;
	public static final int  INT_REG_LINK                        = 7;
	public static final int  INT_REG_MULTI_SZ                    = 8;
	public static final int  INT_REG_FULL_RESOURCE_DESCRIPTOR    = 9;
	
	/**
	 * Matched exactly and case-sensitively by convertStringType and initializeByteData.
	 */
	public static final String REG_NONE                        = "REG_NONE";
	public static final String REG_SZ                          = "REG_SZ";
	public static final String REG_EXPAND_SZ                   = "REG_EXPAND_SZ";
	public static final String REG_BINARY                      = "REG_BINARY";
	public static final String REG_DWORD                       = "REG_DWORD";
	public static final String REG_DWORD_LITTLE_ENDIAN         = "REG_DWORD_LITTLE_ENDIAN";
	public static final String REG_DWORD_BIG_ENDIAN            = "REG_DWORD_BIG_ENDIAN";
	public static final String REG_LINK                        = "REG_LINK";
	public static final String REG_MULTI_SZ                    = "REG_MULTI_SZ";
	public static final String REG_FULL_RESOURCE_DESCRIPTOR    = "REG_FULL_RESOURCE_DESCRIPTOR";

	private String type;
	private String name;
	private String keyName;
	/**
	 * Lazily filled byte form of stringData. Null means it has not been converted yet.
	 */
	private byte[] data;
	private String stringData;

	/**
	 * Constructor for a RegistryValue.
	 * 
	 * @param keyName Name of the key containing the value to be queried
	 * @param name Name of the particular value being accessed.
	 * @param type Type of data to be stored in the value.
	 * @param data Windows Registry-formatted, hexadecimal data value of the data.
	 */
	public RegistryValue(String keyName, String name, String type, String data) {
		this.keyName = keyName;
		this.name = name;
		this.type = type;
		// Only the string is kept here. Conversion to bytes waits until getByteData or
		// getByteLength, so an unsupported type is not reported at construction.
		this.stringData = data;
	}

	/**
	 * Returns the name associated with this RegistryValue.
	 * 
	 * @return Name of this Registry Value
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the type of data that will be stored in this RegistryValue.
	 * Types are defined within this class.
	 * 
	 * @return Type of data to be associated with this RegistryValue.  The value
	 * will be one of the types listed in this class.
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * Returns the data currently stored in this RegistryValue as a String.
	 * 
	 * @return Windows Registry-formatted, hexadecimal data value of the data.
	 */
	public String getData() {
		return stringData;
	}
	
	/**
	 * Returns the data currently stored in this RegistryValue as a byte
	 * array, converting it from the String data on first access.
	 *
	 * @return Array of bytes containing the current value data.
	 */
	public byte[] getByteData() throws UnsupportedTypeException {
		// Converts once and caches the result. Every call returns the same array, so a caller's
		// changes to it show in later calls. If conversion throws, data stays null and the next
		// call tries again.
		if (data == null) {
			// Initialize our value
			data = initializeByteData(type, stringData);
		}
		return data;
	}
	
	/**
	 * Returns the current byte length of the data contained in this Registry Value,
	 * converting it from the String data on first access.
	 * 
	 * @return Byte length of current data.
	 */
	public int getByteLength() throws UnsupportedTypeException {
		// Shares the cache with getByteData. This call may also throw UnsupportedTypeException on
		// first use.
		if (data == null) {
			// Initialize our value
			data = initializeByteData(type, stringData);
		}
		return data.length;
	}

	/**
	 * Converts the type represented as a String to the given integer value.
	 * 
	 * @param	strValue	String representing the type to be converted
	 * @return	Integer representing the given String type value.
	 */
	static int convertStringType(String strValue) throws UnsupportedTypeException {
		// A null strValue throws NullPointerException. A name not listed here throws
		// UnsupportedTypeException, carrying the name as the message parameter.
		int intType = 0;
		
		if (strValue.equals(REG_SZ))
            intType = INT_REG_SZ;
	    else if (strValue.equals(REG_EXPAND_SZ))
	        intType = INT_REG_EXPAND_SZ;
	    else if (strValue.equals(REG_BINARY))
	        intType = INT_REG_BINARY;
	    else if (strValue.equals(REG_DWORD))
	        intType = INT_REG_DWORD;
	    else if (strValue.equals(REG_DWORD_LITTLE_ENDIAN))
	        intType = INT_REG_DWORD_LITTLE_ENDIAN;
	    else if (strValue.equals(REG_DWORD_BIG_ENDIAN))
	        intType = INT_REG_DWORD_BIG_ENDIAN;
	    else if (strValue.equals(REG_LINK))
	        intType = INT_REG_LINK;
	    else if (strValue.equals(REG_MULTI_SZ))
	        intType = INT_REG_MULTI_SZ;
	    else if (strValue.equals(REG_NONE))
	        intType = INT_REG_NONE;
        else if (strValue.equals(REG_FULL_RESOURCE_DESCRIPTOR))
	        intType = INT_REG_FULL_RESOURCE_DESCRIPTOR;
		else
			throw new UnsupportedTypeException("HCVWU0009E", "win.utils.WinRegistryMessages", 
									"Type {0} is not a supported Windows Registry type", new Object[] {strValue});
		return intType;
	}
	
	/**
	 * Picks the conversion from the type name. A null type or null data throws
	 * NullPointerException.
	 */
	private byte[] initializeByteData(String type, String data) throws UnsupportedTypeException {
		int i, j;
		byte result[] = null;

		// The literals here equal the REG_* constants used elsewhere, so renaming a constant means
		// changing these too.
		if (type.equals("REG_SZ") ||
			type.equals("REG_EXPAND_SZ") ||
			type.equals("REG_MULTI_SZ")) {
			// For all type String, simply use the value
			result = data.getBytes();
		} else if (type.equals("REG_BINARY") ||
			type.equals("REG_NONE") ||
			type.equals("REG_FULL_RESOURCE_DESCRIPTOR") ||
			type.equals("REG_LINK")) {
			// These types need to be stripped of spaces and grouped by two
			// "ab cd" (two bytes) gives four digits; empty data gives none
			result = new byte[((2*data.length())+2)/3];
			for (i=0, j=0; i<result.length; i+=2, j+=3){
				result[i] = Byte.parseByte(data.substring(j, j+1), 16);
				result[i+1] = Byte.parseByte(data.substring(j+1, j+2), 16);
			}
		} else if (type.equals(REG_DWORD) ||
			type.equals(REG_DWORD_LITTLE_ENDIAN) ||
			type.equals(REG_DWORD_BIG_ENDIAN)) {
			// These types are represented by 8 numbers
			result = new byte[8];
			for (i=0; i<result.length; i++){
				result[i] = Byte.parseByte(data.substring(i+2, i+3), 16);
			}
		} else {
			// Unrecognized type, throw exception
			throw new UnsupportedTypeException("HCVWU0009E", "win.utils.WinRegistryMessages", 
									"Type {0} is not a supported Windows Registry type", new Object[] {type});
		}
		
		return result;
	}
	
}
