// Stands in for the release signing of the app's update package that the backend hands out (v/app
// "url"): the package is signed with APK Signature Scheme v2 under the app's release key, which
// Android checks against the signer of the installed app.
package object.chinav.stubs.backend;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;

/**
 * One RSA release key for the whole run, with a self-signed X.509 certificate. sign() inserts an
 * APK Signing Block with one v2 signer (RSASSA-PKCS1-v1_5 with SHA-256, 1 MB chunk digests of the
 * entries, central directory and end record) before the central directory.
 */
public final class ApkSigner {

	private static final int RSA_PKCS1_SHA256 = 0x0103;
	private static final int V2_BLOCK_ID = 0x7109871a;
	private static final int CHUNK = 1 << 20;
	private static KeyPair sKey;
	private static byte[] sCertificate;

	private ApkSigner() {
	}

	/** DER of the release certificate, the signer Android records for an app signed with this key. */
	public static synchronized byte[] certificate() throws Exception {
		if (sCertificate == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			sKey = generator.generateKeyPair();
			byte[] algorithm = der(0x30, der(0x06, new byte[] { 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 11 }), der(5));
			byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[] { 0x55, 4, 3 }), der(0x0c, "chinav release".getBytes(StandardCharsets.UTF_8)))));
			byte[] validity = der(0x30, der(0x17, "200101000000Z".getBytes(StandardCharsets.US_ASCII)), der(0x17, "491231235959Z".getBytes(StandardCharsets.US_ASCII)));
			byte[] tbs = der(0x30, der(0x02, BigInteger.ONE.toByteArray()), algorithm, name, validity, name, sKey.getPublic().getEncoded());
			sCertificate = der(0x30, tbs, algorithm, der(0x03, new byte[] { 0 }, rsa(tbs)));
		}
		return sCertificate;
	}

	/** The zip archive with a v2 APK Signing Block under the release key. */
	public static byte[] sign(byte[] zip) throws Exception {
		byte[] certificate = certificate();
		int eocd = zip.length - 22;
		while (eocd >= 0 && ByteBuffer.wrap(zip, eocd, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() != 0x06054b50) {
			eocd--;
		}
		int cd = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(eocd + 16);
		MessageDigest top = MessageDigest.getInstance("SHA-256");
		ByteArrayOutputStream chunks = new ByteArrayOutputStream();
		int count = 0;
		for (int[] section : new int[][] { { 0, cd }, { cd, eocd }, { eocd, zip.length } }) {
			for (int from = section[0]; from < section[1]; from += CHUNK, count++) {
				int size = Math.min(CHUNK, section[1] - from);
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				md.update((byte) 0xa5);
				md.update(le32(size));
				md.update(zip, from, size);
				chunks.write(md.digest());
			}
		}
		top.update((byte) 0x5a);
		top.update(le32(count));
		byte[] digest = top.digest(chunks.toByteArray());
		byte[] signedData = cat(lp(lp(le32(RSA_PKCS1_SHA256), lp(digest))), lp(lp(certificate)), lp());
		byte[] signer = cat(lp(signedData), lp(lp(le32(RSA_PKCS1_SHA256), lp(rsa(signedData)))), lp(sKey.getPublic().getEncoded()));
		byte[] value = lp(lp(signer));
		ByteBuffer pair = ByteBuffer.allocate(12 + value.length).order(ByteOrder.LITTLE_ENDIAN);
		pair.putLong(4 + value.length).putInt(V2_BLOCK_ID).put(value);
		long size = pair.capacity() + 8 + 16;
		ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
		block.putLong(size).put(pair.array()).putLong(size).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
		ByteBuffer out = ByteBuffer.allocate(zip.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
		out.put(zip, 0, cd).put(block.array()).put(zip, cd, zip.length - cd);
		out.putInt(eocd + block.capacity() + 16, cd + block.capacity());
		return out.array();
	}

	private static byte[] rsa(byte[] data) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(sKey.getPrivate());
		s.update(data);
		return s.sign();
	}

	private static byte[] le32(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

	/** The parts, joined and prefixed with their length (uint32, little-endian). */
	private static byte[] lp(byte[]... parts) {
		byte[] body = cat(parts);
		return cat(le32(body.length), body);
	}

	/** A DER element of the tag over the joined parts. */
	private static byte[] der(int tag, byte[]... parts) {
		byte[] body = cat(parts);
		int n = body.length;
		byte[] length = n < 128 ? new byte[] { (byte) n }
				: n < 256 ? new byte[] { (byte) 0x81, (byte) n } : new byte[] { (byte) 0x82, (byte) (n >> 8), (byte) n };
		return cat(new byte[] { (byte) tag }, length, body);
	}
}
