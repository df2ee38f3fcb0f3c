import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenMEPDTest {

    private static final String PROPS =
	"conf.flags=0,15\nconf.addNewMSI=\nconf.numCategories=2\n"
	+ "conf.fc.max=1\nconf.fc.current=2\nconf.fc.keyLength=3\n"
	+ "conf.fc.reset_fail_max=4\nconf.fc.reset_fail_current=5\n"
	+ "conf.fc.reset_success_max=6\nconf.fc.reset_success_current=7\n"
	+ "conf.mncLength=8\nconf.gid1Length=9\nconf.gid2Length=10\n"
	+ "conf.typeApprovalSIM=11\nconf.testCPHS=12\n"
	+ "cat0.status=1\ncat0.flags=1\ncat0.dependency=8\ncat0.length=3\ncat0.keyLength=16\ncat0.data=32F410\n"
	+ "cat1.status=0\ncat1.flags=\ncat1.dependency=\ncat1.length=0\ncat1.keyLength=0\ncat1.data=\n";

    private static final byte[] CONF = {1, (byte) 0x80, 0, 0, 2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] CAT0 = Arrays.copyOf (new byte[] {1, 2, 0, 1, 3, 0, 16, 0, 0x32, (byte) 0xF4, 0x10}, 264);
    private static final byte[] CAT1 = new byte[264];

    @Rule public TemporaryFolder tmp = new TemporaryFolder ();

    private byte[] run (String props) throws Exception {
	File in = tmp.newFile ();
	File out = tmp.newFile ();
	Files.writeString (in.toPath (), props);
	GenMEPD.main (new String[] {in.getPath (), out.getPath ()});
	return Files.readAllBytes (out.toPath ());
    }

    private static byte[] concat (byte[]... parts) throws Exception {
	ByteArrayOutputStream res = new ByteArrayOutputStream ();
	for (byte[] part : parts) res.write (part);
	return res.toByteArray ();
    }

    // unsigned little-endian number
    private static BigInteger le (byte[] b, int off, int len) {
	byte[] be = new byte[len];
	for (int i=0;i<len;i++) be[i] = b[off + len - 1 - i];
	return new BigInteger (1, be);
    }

    private static BigInteger digest (byte[] data) throws Exception {
	byte[] length = {(byte) data.length, (byte) (data.length >> 8)};
	return le (MessageDigest.getInstance ("SHA-1").digest (concat (length, data)), 0, 20);
    }

    @Test
    public void gensmlSignsAndEncrypts () throws Exception {
	KeyPairGenerator gen = KeyPairGenerator.getInstance ("RSA");
	gen.initialize (1024);
	var pair = gen.generateKeyPair ();
	RSAPublicKey pub = (RSAPublicKey) pair.getPublic ();
	BigInteger d = ((RSAPrivateKey) pair.getPrivate ()).getPrivateExponent ();

	byte[] out = run (PROPS + "type=GENSML\ndes.key=8charKey\nrsa.modulus=" + pub.getModulus ().toString (16)
			  + "\nrsa.exponent=" + d.toString (16) + "\n");
	byte[] plain = concat (CONF, CAT0, CAT1);

	assertEquals (0x55, out[0]);
	assertEquals (2, out[1]);
	assertEquals (plain.length, le (out, 130, 2).intValue ());
	byte[] data = Arrays.copyOfRange (out, 132, 132 + plain.length);

	BigInteger layout = le (out, 2, 128).modPow (pub.getPublicExponent (), pub.getModulus ());
	assertEquals (le ("8charKey".getBytes (), 0, 8), layout.and (BigInteger.ONE.shiftLeft (64).subtract (BigInteger.ONE)));
	assertEquals (digest (data), layout.shiftRight (64));

	Cipher des = Cipher.getInstance ("DES/ECB/NoPadding");
	des.init (Cipher.DECRYPT_MODE, new SecretKeySpec ("8charKey".getBytes (), "DES"));
	assertArrayEquals (plain, des.doFinal (data));
	assertEquals (132 + plain.length + 2 * 4, out.length);
    }

    @Test
    public void externalWithoutKeysIsPlainAndHasNoTrailer () throws Exception {
	byte[] out = run (PROPS + "type=EXTERNAL\n");
	byte[] plain = concat (CONF, CAT0, CAT1);

	assertEquals (2, out[0]);
	assertEquals (digest (plain).shiftLeft (64), le (out, 1, 128));
	assertEquals (plain.length, le (out, 129, 2).intValue ());
	assertArrayEquals (plain, Arrays.copyOfRange (out, 131, out.length));
    }

    @Test
    public void plainLayoutHoldsKeysHeadersAndData () throws Exception {
	byte[] out = run (PROPS + "type=PLAIN\nfc.key=0123456789abcdef\ncat0.key=fedcba9876543210\ncat1.key=\n");

	byte[] header = {(byte) 0xAA, 0, 0, 0, 0, 0, 0, 0};
	assertArrayEquals (concat (header, "0123456789abcdef".getBytes (), CONF,
				   "fedcba9876543210".getBytes (), CAT0, new byte[16], CAT1), out);
    }

    private void assertFails (String props, String message) throws Exception {
	try {
	    run (props);
	    fail ("no error: " + message);
	} catch (RuntimeException e) {
	    assertEquals (message, e.getMessage ());
	}
    }

    @Test
    public void badInputStops () throws Exception {
	Process usage = new ProcessBuilder (System.getProperty ("java.home") + "/bin/java",
					    "-cp", "target/classes", "GenMEPD", "only-one").start ();
	assertEquals (1, usage.waitFor ());
	assertTrue (new String (usage.getErrorStream ().readAllBytes ()).contains ("<input file> <output file>"));

	assertFails (PROPS.replace ("conf.testCPHS=12\n", "") + "type=GENSML\n", "conf.testCPHS not found in property file,");
	assertFails (PROPS + "type=GENSML\ncat1.data=" + "00".repeat (257) + "\n", "Category data too long.");
	assertFails (PROPS + "type=PLAIN\nfc.key=short\n", "Illegal key length: fc.key : 5");
	assertFails (PROPS + "type=EXTERNAL\nconf.fc.max=256\n", "Illegal UINT8 value: 256");
	assertFails (PROPS + "type=EXTERNAL\ncat0.length=65536\n", "Illegal UINT16 value: 65536");
    }
}
