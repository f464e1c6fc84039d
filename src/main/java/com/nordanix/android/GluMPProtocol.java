/*
 * Holds the constants shared by the multiplayer and voice handshake (ports, server hosts,
 * parameter keys, delimiters, version and group bounds) together with helpers that use them.
 * Handshake text of the form key=value;key=value is split into a table by
 * parseHandshakeStringAsHashtable, either from a String or from a byte buffer with a length.
 * generateEncryptedValue scrambles bytes with four static keys. Those keys keep their initial
 * shared value until initKeys replaces them, so initKeys has to run before encrypting if the
 * derived keys are wanted. The port pickers return one of three fixed ports at random.
 */
package com.nordanix.android;

import java.util.Hashtable;
import java.util.Vector;

public class GluMPProtocol {
	public static final int PORT_MP = 8436;
	public static final int PORT_MP_SECONDARY = 8435;
	public static final int PORT_MP_TERNARY = 8434;
	public static final int PORT_VOIP = 8437;
	public static final int PORT_VOIP_SECONDARY = 8438;
	public static final int PORT_VOIP_TERNARY = 8439;
	
	public static final String SERVER_LIVE = "mpserv.example";
	public static final String SERVER_STAGE = "mpserv-stage.example";
		
	public static final String HANDSHAKE_SERVER_PARAMETER_PROTOCOL_VERSION = "v";
	public static final String HANDSHAKE_SERVER_PARAMETER_KEY = "k";
	public static final String HANDSHAKE_SERVER_PARAMETER_REDIRECTION = "redirect";
	public static final String HANDSHAKE_SERVER_PARAMETER_ERROR = "error";
	public static final String HANDSHAKE_SERVER_PARAMETER_ERROR_CODE = "ecode";
	public static final String HANDSHAKE_SERVER_PARAMETER_WARNING = "warning";
	public static final String HANDSHAKE_SERVER_PARAMETER_ENCOURAGE_DIRECT_CONNECTION_IPv4 = "connectto";
	public static final String HANDSHAKE_SERVER_PARAMETER_ENCOURAGE_LISTEN = "listen";
	public static final String HANDSHAKE_SERVER_PARAMETER_PROXY_BEGIN = "proxy";
	public static final String HANDSHAKE_SERVER_PARAMETER_PROXY_USER_COUNT = "users";
	public static final String HANDSHAKE_SERVER_PARAMETER_PROXY_CLIENT_N_PREFIX = "clientuid";

	public static final String HANDSHAKE_USER_PARAMETER_PROTOCOL_VERSION = "pversion";
	public static final String HANDSHAKE_USER_PARAMETER_UID = "uid";
	public static final String HANDSHAKE_USER_PARAMETER_ENCRYPTED_VALUE = "v";
	public static final String HANDSHAKE_USER_PARAMETER_KEY = "key";
	public static final String HANDSHAKE_USER_PARAMETER_ABORT = "MPSERVabort";
	public static final String HANDSHAKE_USER_PARAMETER_GAME = "game";
	public static final String HANDSHAKE_USER_PARAMETER_IPv4 = "ip";
	public static final String HANDSHAKE_USER_PARAMETER_MAXUSERS = "maxusers";
	public static final String HANDSHAKE_USER_PARAMETER_MINUSERS = "minusers";
	public static final String HANDSHAKE_USER_PARAMETER_NO_DIRECT_CONNECTION = "nodconn";
	public static final String HANDSHAKE_USER_PARAMETER_VOIP_CONNECTS_AUTOMATICALLY = "autovoip";
	public static final String HANDSHAKE_USER_PARAMETER_LOCALE = "locale";
    
	/**
	 * Pairs in a handshake are separated by this byte, and each pair is split at its first
	 * key-value separator.
	 */
	public static final byte HANDSHAKE_DELIM = ';';
	public static final byte HANDSHAKE_KV_SEPARATOR = '=';
	public static final byte HANDSHAKE_EOM = '~'; // marks the end of the message
	public static final String HANDSHAKE_ERROR_PACKET_TOO_LONG = "packet too long > 4096";
	public static final String HANDSHAKE_ERROR_USER_REQUESTED_ABORT = "user requested abort";
    
	public static final int HANDSHAKE_ACK_SERVER_VERSION = 1;

	public static final int ERROR_CODE_VOIP_SERVERS_DOWN = 4201;

	// size boundaries
	public static final int MIN_GROUP_SIZE = 2;
	public static final int MAX_GROUP_SIZE = 2;
    
	// versioning
	public static final int PROTOCOL_PUBLIC_RELEASE_1 = 1;
	public static final int PROTOCOL_VERSION_MIN = PROTOCOL_PUBLIC_RELEASE_1;
	public static final int PROTOCOL_VERSION_MAX = 1;
    
	public static final String BEST_SERVER = SERVER_LIVE;
	// for the encryption
	private static int KEY1 = 0x7fc82a81, KEY2 = KEY1, KEY3 = KEY1, KEY4 = KEY1;

	/**
	 * Parses/splits a String of a hand shake into a hashtable
	 * @param hsStr
	 * @return null if something goes wrong
	 */
    public static Hashtable<String, String> parseHandshakeStringAsHashtable( final String hsStr ) { 
    	try {
	    	Hashtable<String,String> ret = new Hashtable<String,String>();
	    	final Vector<String> split = GluUtil.simpleTokenizer(hsStr, HANDSHAKE_DELIM);
	    	for( int np = 0 ; np < split.size() ; ++np ){
	    		final String one = split.elementAt(np);
	    		// Splitting at the first '=' lets a value itself contain '='. A later duplicate
	    		// key overwrites the earlier one. A token with no '=' makes indexOf return -1, so
	    		// substring throws and the whole parse returns null rather than a partial table.
	    		int where = one.indexOf(HANDSHAKE_KV_SEPARATOR);
	    		ret.put(one.substring(0, where), one.substring(where+1));
	    	} // split
	    	return ret;
    	} // try
    	catch( Exception e ) {
    		Debug.log("Failed to parse seemingly okay handshake str: " + hsStr, e);
    	}
    	return null;
    }
	
	/**
	 * Parses the handshake into a hashtable, trimming keys and values.
	 * @return null if something goes wrong
	 * @param hs Handshake
	 * @param hsLen length of the handshake as an int
	 */
    public static Hashtable<String,String> parseHandshakeStringAsHashtable( final byte[] hs, int hsLen )
    {
    	try {
	    	Hashtable<String,String> ret = new Hashtable<String,String>();	    	
	    	final Vector<String> split = GluUtil.simpleTokenizer(hs, hsLen, HANDSHAKE_DELIM);
	    	for( int np = 0 ; np < split.size() ; ++np ){
	    		final String one = split.elementAt(np);
	    		int where = one.indexOf(HANDSHAKE_KV_SEPARATOR);
	    		// Unlike the String overload, keys and values are trimmed here, so a token "uid =
	    		// 5" gives key "uid" and value "5".
	    		ret.put(one.substring(0, where).trim(), one.substring(where+1).trim());
	    	} // split
	    	return ret;
    	} // try
    	catch( Exception e ) {
    		Debug.log("Failed to parse seemingly okay handshake str: " + hs, e);
    	}
    	return null;
    } // parseHandshakeStringAsHashtable
	
    /**
     * We initialize the key
     */
    public static void initKeys() 
    {
		// Until this method or the four-argument overload runs, all four keys share the one
		// initial constant.
		initKeys( "KEY_SEED_PLACEHOLDER_1","KEY_SEED_PLACEHOLDER_2","KEY_SEED_PLACEHOLDER_3","KEY_SEED_PLACEHOLDER_4");
    }
    
	public static void initKeys(String key1,String key2,String key3,String key4) 
	{
		// each key is the hashcode of its string
		KEY1 = key1.hashCode();
		KEY2 = key2.hashCode();
		KEY3 = key3.hashCode();
		KEY4 = key4.hashCode();
	}
	
	/**
	 * Generate an encrypted value with a string
	 * @param values ASCII string to encrypt
	 * @return an encrypted value as a byte array
	 */
    public static byte[] generateEncryptedValue( String values ) { 
    	return generateEncryptedValue( GluUtil.stringToByteArray(values) );    	
    }
    
    /**
     * Generate an encrypted value with the byte array of values
     * @param values original values as byte array
     * @return encrypted values as byte array
     */
    public static byte[] generateEncryptedValue( byte[] values )
    {
    	try
    	{
	    	if (values==null) { Debug.log("Provided nothing to encrypt."); return null; }
	    	Debug.log("len=" + values.length);
	    	// The work is done on a clone, so the caller's array is left unchanged and every step
	    	// still reads original bytes. Each byte is multiplied by the original byte at index
	    	// (KEY4+i) mod length, and abs covers a negative remainder. Storing the product back
	    	// into a byte keeps only its low 8 bits.
	    	byte[] mixed = values.clone();
	    	int i=0;
	    	for(i=0;i<mixed.length;i++) mixed[i] *= values[Math.abs((KEY4+i)%mixed.length)];	    	
	    	// The output has four bytes per input byte. The first loop writes two bytes per input
	    	// into the first half, and the last loop expands each of those into two characters, so
	    	// a 3-byte input gives 12 bytes.
	    	byte[] dst = new byte[mixed.length<<2];
	    	for(i=0;i<mixed.length;) {
		    	// val1 is a shift of 0 to 7, taken from one byte of KEY1 (the top byte when i is a
		    	// multiple of 4) plus i. val2 and val3 are bytes of KEY2 and KEY3 multiplied by i
		    	// and cut to 8 bits, with val3 moved into the high byte. For i=0 both are 0, so
		    	// enc is just mixed[0] shifted by val1.
		    	int val1 = ((((KEY1>>((3 - (i&0x3))<<3))+i)&0x7));
		    	int val2 = ((((((KEY2>>((i%3)<<3))))*i))&0xff);
		    	int val3 = ((((((KEY3>>((3 - (i&0x3))<<3))))*i))&0xff)<<8;
		    	int enc = (mixed[i]<<val1) + val2;
		    	if (enc>=0x10000) Debug.log("encryption algorithm not what I was going for. i="+i+"  val1="+val1+"  val2="+val2+"  val3="+val3+"  enc="+(enc));
		    	// val3 is added only while the sum stays below 0x10000, so it never carries past
		    	// 16 bits. enc is then stored as a high byte followed by a low byte.
		    	if ( (enc+val3) < 0x10000 ) { enc += val3; }
		    	dst[i*2] = (byte)( (enc>>8)&0xff );
		    	dst[ (i*2) + 1 ] = (byte)( enc&0xff );
		    	++i;
	    	}
	    	// expand each byte into two characters, working backwards in place
	    	for(i=(dst.length>>1)-1;i>=0;i--)
	    	{
	    		byte src = dst[i]; // read first: for i=0 it is the byte overwritten below
	    		// Going from the top index down means the writes to 2i and 2i+1 only touch indices
	    		// at or above i, so bytes not yet read are never overwritten. The high nibble is
	    		// subtracted from 0x56 and the low nibble is added to 0x45, so src 0x3A gives 0x53
	    		// then 0x4F. The mask keeps the nibble right even for negative bytes.
	    		dst[i<<1] = (byte)( 0x56 - ((src>>4)&0xf) );
	    		dst[(i<<1)+1] = (byte)( 0x45 + ( src & 0xf ) );
	    	}
	    	return dst;
    	}
    	catch(Exception e)
    	{
    		// Any failure is logged and falls through to return null, the same result as null
    		// input.
    		Debug.log("Exception while encrypting.",e);
    	}
    	return null;
    }
    
    public static int getRandomMPPort() {
    	// A draw of 0 gives the primary port, 1 the secondary port, and any other value the
    	// ternary port.
    	int resRand = GluUtil.getRandomInt(0, 2);
    	return ((resRand == 0) ? PORT_MP : ((resRand == 1) ? PORT_MP_SECONDARY : PORT_MP_TERNARY));
    }
    
    public static int getRandomVOIPPort() { 
    	int resRand = GluUtil.getRandomInt(0, 2);
    	return ((resRand == 0) ? PORT_VOIP : ((resRand == 1) ? PORT_VOIP_SECONDARY : PORT_VOIP_TERNARY));
    }

}
