import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class GenMEPD {

    public static void main (String args[]) throws Exception {
	if (args.length != 2) {
	    System.err.println("arguments: <input file> <output file>");
	    System.exit(1);
	}

	FileInputStream in = new FileInputStream (args[0]);
	Properties      prop = new Properties ();
	prop.load (in);
	in.close ();

	FileOutputStream out = new FileOutputStream (args[1]);

	String type = getString (prop, "type");

	boolean genSML    = type.equals ("GENSML");
	boolean external  = type.equals ("EXTERNAL");

	if (genSML || external) {
	    if (genSML) out.write (0x55);

	    ByteArrayOutputStream mepd = new ByteArrayOutputStream ();

	    int numCategories = writeMepdConf (mepd, prop);

	    int numItems = 1;

	    for (int i=0;i<numCategories;i++) {
		boolean categoryKey = writeCategoryHeader (mepd, prop, i);
		if (categoryKey) numItems++;

		writeCategoryData (mepd, prop, i);
	    }

	    byte[] data = mepd.toByteArray ();
			
	    boolean des = prop.getProperty ("des.key") != null;
	    boolean rsa = prop.getProperty ("rsa.modulus") != null;

	    BigInteger num;

	    BigInteger dataLayout = new BigInteger ("0");

	    if (des) {
		SecretKeySpec desKeyObj = new SecretKeySpec (getString (prop, "des.key").getBytes (), "DES");
		num = packBigInteger (desKeyObj.getEncoded ());
		dataLayout = dataLayout.or (num);

		Cipher des_e = Cipher.getInstance ("DES/ECB/NoPadding");
		des_e.init (Cipher.ENCRYPT_MODE, desKeyObj);
		data = des_e.doFinal (data);
	    }

	    MessageDigest md = MessageDigest.getInstance ("SHA");
	    md.update ((byte) (data.length & 0xFF));
	    md.update ((byte) (data.length / 256));

	    byte[] digestData = md.digest (data);
	    num = packBigInteger (digestData);

	    // DES key in the low 64 bits, digest above it
	    dataLayout = dataLayout.or (num.shiftLeft (64));

	    if (rsa) {
		BigInteger exponent = new BigInteger (getString (prop, "rsa.exponent"), 16);
		BigInteger mod      = new BigInteger (getString (prop, "rsa.modulus"), 16);
		dataLayout = dataLayout.modPow (exponent, mod);
	    }

	    writeUINT8 (out, numItems);
	    writeBigInteger (out, dataLayout, 128);

	    writeUINT16 (out, data.length);
	    out.write (data);

	    if (genSML) {
		Random rand = new Random ();
		while (numItems-- > 0) {
		    writeUINT32 (out, rand.nextInt ());
		}
	    }
	} else {
	    writeGlobalConf (out, 0xAA);
	    writeKey (out, prop, "fc.key");
	    int numCategories = writeMepdConf (out, prop);

	    for (int i=0;i<numCategories;i++) {
		writeCategoryKey (out, prop, i);
		writeCategoryHeader (out, prop, i);
		writeCategoryData (out, prop, i);
	    }
	}
	out.close ();
    }

    private static String getString (Properties prop, String key) {
	String res = prop.getProperty (key);
	if (res == null) {
	    throw new RuntimeException (key + " not found in property file," );
	}

	return res;
    }

    private static int getInteger (Properties prop, String key) {
	return Integer.parseInt (getString (prop, key));
    }

    private static int getFlags (Properties prop, String key) {
	int     res = 0;
	String  bit;
	String  tmp = getString (prop, key);
		
	StringTokenizer tok = new StringTokenizer (tmp, ",");
	while (tok.hasMoreElements ()) {
	    bit = tok.nextToken ();
	    res |= 1 << Integer.parseInt (bit);
	}

	return res;
    }

    private static byte[] getData (Properties prop, String key) {
	String  hex = getString (prop, key);
	String  tmp;
	byte[]  data = new byte[hex.length () / 2];

	for (int i=0;i<data.length;i++) {
	    tmp = hex.substring ((i*2),(i*2)+2);
	    data[i] = (byte) Integer.parseInt (tmp, 16);
	}

	return data;
    }

    private static void writeGlobalConf (OutputStream out, int magic) throws IOException {
	writeUINT8 (out, magic);
	writePadding (out, 7);
    }

    private static int writeMepdConf (OutputStream out, Properties prop) throws IOException {
	int numCategories = getInteger (prop, "conf.numCategories");
	writeUINT16 (out, getFlags (prop, "conf.flags"));
	writeUINT16 (out, getFlags (prop, "conf.addNewMSI"));
	writeUINT8  (out, numCategories);

	writeUINT8  (out, getInteger (prop, "conf.fc.max"));
	writeUINT8  (out, getInteger (prop, "conf.fc.current"));
	writeUINT8  (out, getInteger (prop, "conf.fc.keyLength"));
	writeUINT8  (out, getInteger (prop, "conf.fc.reset_fail_max"));
	writeUINT8  (out, getInteger (prop, "conf.fc.reset_fail_current"));
	writeUINT8  (out, getInteger (prop, "conf.fc.reset_success_max"));
	writeUINT8  (out, getInteger (prop, "conf.fc.reset_success_current"));
	writeUINT8  (out, getInteger (prop, "conf.mncLength"));
	writeUINT8  (out, getInteger (prop, "conf.gid1Length"));
	writeUINT8  (out, getInteger (prop, "conf.gid2Length"));
	writeUINT8  (out, getInteger (prop, "conf.typeApprovalSIM"));
	writeUINT8  (out, getInteger (prop, "conf.testCPHS"));
	writePadding (out, 7);

	return numCategories;
    }

    private static void writeCategoryKey (OutputStream out, Properties prop, int index) throws IOException {
	writeKey (out, prop, "cat" + index + ".key");
    }

    private static boolean writeCategoryHeader (OutputStream out, Properties prop, int index) throws IOException {

	int flags = getFlags (prop, "cat" + index + ".flags");

	writeUINT8  (out, getInteger (prop, "cat" + index + ".status"));
	writeUINT8  (out, flags);
	writeUINT16 (out, getFlags  (prop, "cat" + index + ".dependency"));
	writeUINT16 (out, getInteger (prop, "cat" + index + ".length"));
	writeUINT8  (out, getInteger (prop, "cat" + index + ".keyLength"));
	writePadding (out, 1);

	if ((flags & 2) != 0) return true;
	return false;
    }

    private static void writeCategoryData (OutputStream out, Properties prop, int index)  throws IOException {
	byte[] data = getData (prop, "cat" + index + ".data");
	if (data.length > 256) throw new IllegalArgumentException ("Category data too long.");

	out.write (data);
	writePadding (out, 256 - data.length);
    }

    private static void writeKey (OutputStream out, Properties prop, String name) throws IOException {
	String key = getString (prop, name);

	switch (key.length ()) {
	case 0:  writePadding (out, 16); break;
	case 16: out.write (key.getBytes ()); break;
	default: throw new RuntimeException ("Illegal key length: " + name + " : " + key.length ());
	}
    }

    private static void writeUINT8 (OutputStream out, int value) throws IOException {
	if ((value < 0) || (value > 255)) {
	    throw new IllegalArgumentException ("Illegal UINT8 value: " + value);
	}
	out.write (value);
    }

    private static void writeUINT16 (OutputStream out, int value) throws IOException {
	if ((value < 0) || (value > 65535)) throw new IllegalArgumentException ("Illegal UINT16 value: " + value);
	out.write  (value & 0x000000FF);
	out.write  ((value >>> 8) & 0xFF);
    }

    private static void writeUINT32 (OutputStream out, int value) throws IOException {
	out.write  (value & 0x000000FF);
	out.write  ((value >>> 8) & 0xFF);
	out.write  ((value >>> 16) & 0xFF);
	out.write  ((value >>> 24) & 0xFF);
    }

    // writes the number little-endian, truncated or zero-padded to max bytes
    private static void writeBigInteger (OutputStream out, BigInteger num, int max) throws IOException {

	byte[] data = num.toByteArray ();
	int    len = data.length;
	int    i = 0;

	if (len > max) i = len - max;

	while (len > i) {
	    out.write (data[--len]);
	}

	if (data.length < max) {
	    writePadding (out, max - data.length);
	}
    }

    private static void writePadding (OutputStream out, int length) throws IOException {
	while (length-- > 0) out.write (0);
    }


    // interprets the bytes as an unsigned little-endian number
    private static BigInteger packBigInteger (byte[] bytes) {
	byte[] reversed = new byte[bytes.length];

	int j = 0;
	for (int i=reversed.length-1;i>=0;i--) {
	    reversed[j++] = bytes[i];
	}

	return new BigInteger (1, reversed);
    }
}
