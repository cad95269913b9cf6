// Stand-in for the maker's crypt library: takes the signed content (the XML) out of a CMS SignedData envelope (.p7m, DER/BER or Base64) by walking its ASN.1.
package it.smi.palmax.crypt.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Utils {

	private Utils() {
	}

	/** ContentInfo { OID, [0] SignedData { version, digestAlgorithms, EncapsulatedContentInfo { OID, [0] OCTET STRING } } }. */
	public static byte[] getXmlFromP7m(byte[] p7m) throws IOException {
		try {
			byte[] b = p7m;
			if (b.length > 0 && b[0] != 0x30)
				b = Base64.getMimeDecoder().decode(new String(b, StandardCharsets.US_ASCII).replaceAll("-----[^-]+-----", "").trim());
			int signedData = child(b, child(b, 0, 1, 0xA0), 0, 0x30);
			int encap = child(b, signedData, 2, 0x30);
			int content = child(b, child(b, encap, 1, 0xA0), 0, -1);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			octets(b, content, out);
			byte[] xml = out.toByteArray();
			return xml.length > 0 && xml[0] == 0x30 ? getXmlFromP7m(xml) : xml;
		} catch (IndexOutOfBoundsException | IllegalArgumentException e) {
			throw new IOException("Not a signed envelope (CMS SignedData)", e);
		}
	}

	/** {tag, content start, content length or -1 when indefinite} of the element at p. */
	private static int[] head(byte[] b, int p) {
		int tag = b[p++] & 0xFF;
		if ((tag & 0x1F) == 0x1F)
			while ((b[p++] & 0x80) != 0)
				;
		int len = b[p++] & 0xFF;
		if (len == 0x80)
			len = -1;
		else if (len > 0x80) {
			int n = len & 0x7F;
			len = 0;
			while (n-- > 0)
				len = (len << 8) | (b[p++] & 0xFF);
		}
		return new int[] { tag, p, len };
	}

	private static int end(byte[] b, int p) {
		int[] h = head(b, p);
		if (h[2] >= 0)
			return h[1] + h[2];
		int q = h[1];
		while (b[q] != 0 || b[q + 1] != 0)
			q = end(b, q);
		return q + 2;
	}

	/** Position of the index-th child of the element at p, checking its tag when tag >= 0 (the tag of the element at p is taken as the constructed one). */
	private static int child(byte[] b, int p, int index, int tag) throws IOException {
		int q = head(b, p)[1];
		for (int i = 0; i < index; i++)
			q = end(b, q);
		if (tag >= 0 && (b[q] & 0xFF) != tag)
			throw new IOException("Not a signed envelope: unexpected tag at " + q);
		return q;
	}

	private static void octets(byte[] b, int p, ByteArrayOutputStream out) throws IOException {
		int[] h = head(b, p);
		if (h[0] == 0x04) {
			out.write(b, h[1], h[2]);
			return;
		}
		if (h[0] != 0x24)
			throw new IOException("Signed envelope without content");
		int stop = h[2] >= 0 ? h[1] + h[2] : end(b, p) - 2;
		for (int q = h[1]; q < stop; q = end(b, q))
			octets(b, q, out);
	}
}
