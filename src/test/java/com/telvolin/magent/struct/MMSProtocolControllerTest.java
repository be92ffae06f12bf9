/*
 * Checks the MMS protocol controller against canned gateway text. Each test feeds a fixed reply as
 * the controller's input and captures what it writes in sent. It then checks the encoded part
 * headers, the shortened numbers, the encrypted send form, the exceptions raised on refused logins
 * and broken blocks, and how reports and pings are answered. The map field collects the fields the
 * controller parses from each reply. JUnit builds a new instance for every test, so sent and map
 * start empty in each one.
 */
package com.telvolin.magent.struct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telvolin.broker.util.encode.AESEncryption;
import com.telvolin.broker.util.encode.BASE64EncodeOutputStream;
import com.telvolin.magent.AuthFailException;
import com.telvolin.magent.MtsException;
import com.telvolin.magent.ProtocolInvalidException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MMSProtocolControllerTest {
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	private final Map<String, String> map = new HashMap<String, String>();

	/** A controller that reads the given gateway text and writes into sent. */
	private MMSProtocolController controller(String incoming) {
		// Each call rebinds the input to the new text. Every call shares the one sent buffer,
		// though, so output keeps piling up in it until a test resets it.
		MMSProtocolController controller = MMSProtocolController.getInstance();
		controller.setStream(new ByteArrayInputStream(incoming.getBytes()), sent);
		return controller;
	}

	@Test
	public void partsAreEncodedWithTheirHeaders() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		BASE64EncodeOutputStream base64 = BASE64EncodeOutputStream.getInstance(stream, 200);
		// Kind 0 with no file is a text part: its text is base64-encoded in full and svc 0 must
		// come out as Content-Svc: ALL. The 9 bytes of "hi\r\nthere" give 12 characters, well
		// under the 200-character line length, so no line break appears.
		MMSProtocolController.contentsToStream(new MMSSendStruct.ContentInfo(0, "hi\r\nthere", null, 0, "1"), stream, base64, false);
		assertEquals("------=_NextPart_000_0049_01C851E9.827BA430\r\nContent-Type: text/plain; charset=UTF-8\r\n"
				+ "Content-Transfer-Encoding: base64\r\nContent-Svc: ALL;\r\nContent-Seq: 1;\r\n\r\n"
				+ Base64.getEncoder().encodeToString("hi\r\nthere".getBytes()) + "\r\n\r\n", stream.toString());

		File image = File.createTempFile("photo", ".jpg");
		Files.write(image.toPath(), new byte[] { 1, 2, 3, 4 });
		stream.reset();
		// Kind 1 with a file is an image whose bytes are read from the file. Svc 1 must map to
		// SKT, and the four bytes 1,2,3,4 encode to AQIDBA==, where two pad characters complete
		// the last group of three.
		MMSProtocolController.contentsToStream(new MMSSendStruct.ContentInfo(1, "a.jpg", image, 1, "2"), stream, base64, false);
		assertTrue(stream.toString().contains("Content-Type: image/jpeg; name=\"a.jpg\"\r\nContent-Transfer-Encoding: base64\r\n"
				+ "Content-Svc: SKT;\r\nContent-Seq: 2;\r\n\r\nAQIDBA==\r\n\r\n"));

		// the crypt form keeps the whole part in its text, and nothing in the stream
		stream.reset();
		// Same part as above but with svc 2, which must map to KTF.
		String text = controller("").contentsToString(new MMSSendStruct.ContentInfo(1, "a.jpg", image, 2, "2"), stream, base64, false);
		assertTrue(text.contains("Content-Type: image/jpeg; name=\"a.jpg\"\r\nContent-Transfer-Encoding: base64\r\n"
				+ "Content-Svc: KTF;\r\nContent-Seq: 2;\r\n\r\nAQIDBA==\r\n\r\n"));
		assertEquals(0, stream.size());

		try {
			// Svc 7 has no mapping, so building the part must raise MtsException instead of
			// writing a header.
			MMSProtocolController.contentsToStream(new MMSSendStruct.ContentInfo(0, "x", null, 7, "1"), stream, base64, false);
			fail("unknown svc accepted");
		} catch (MtsException expected) {
		}
	}

	@Test
	public void receiverAndSenderAreCutTo12() throws Exception {
		MMSSendStruct struct = new MMSSendStruct("K1", "0101234567890123", "0212345678901", "s", "m");
		struct.addContent(new MMSSendStruct.ContentInfo(0, "m", null, 0, "1"));
		// The canned ACK is what msgSend reads as its reply, so the map ends up with its CODE.
		controller("BEGIN ACK\r\nKEY:K1\r\nCODE:100\r\nDESC:OK\r\nEND\r\n").msgSend(struct, map, 0, 0);
		String out = sent.toString();
		// Both numbers keep only their first 12 digits: 0101234567890123 becomes 010123456789 and
		// 0212345678901 becomes 021234567890.
		assertTrue(out.contains("RECEIVER:010123456789\r\nSENDER:021234567890\r\n"));
		assertTrue(out.contains("MDATA:" + Base64.getEncoder().encodeToString("m".getBytes()) + "\r\n"));
		assertTrue(out.endsWith("\r\nEND\r\n"));
		assertEquals("100", map.get("CODE"));
	}

	@Test
	public void cryptFormEncryptsEveryHeaderLine() throws Exception {
		MMSSendStruct struct = new MMSSendStruct("K2", "01012345678", "0212345678", "subject", "m");
		struct.addContent(new MMSSendStruct.ContentInfo(0, "m", null, 0, "1"));
		controller("BEGIN ACK\r\nKEY:K2\r\nCODE:100\r\nEND\r\n").msgSendCrypt(struct, map, 0, 0);
		String[] lines = sent.toString().split("\r\n");
		StringBuilder body = new StringBuilder();
		// The written lines are the command line, the byte size, the base64 body over one or more
		// lines, and END. Starting at 2 and stopping before the last line keeps only the body.
		for (int i = 2; i < lines.length - 1; i++) {
			body.append(lines[i]);
		}
		// This decrypts only if the controller encrypted with the same key that a fresh
		// AESEncryption uses.
		String text = new AESEncryption().decrypt(Base64.getDecoder().decode(body.toString()));
		assertTrue(text.contains("\r\nSUBJECT:subject\r\nRECEIVER:01012345678\r\n"));
		// The size line must equal the byte length of the plain text before encryption, not the
		// length of the base64 body.
		assertEquals(Integer.parseInt(lines[1]), text.getBytes().length);
	}

	@Test
	public void badBlocksAndRefusedLoginsRaise() throws Exception {
		AuthStruct login = new AuthStruct("id", "pw", "1.0");
		try {
			// Code 301 must end in AuthFailException carrying the reply's DESC.
			controller("BEGIN ACK\r\nCODE:301\r\nDESC:bad password\r\nEND\r\n").auth(login, map, true);
			fail("refused login accepted");
		} catch (AuthFailException expected) {
			assertTrue(expected.getMessage().contains("bad password"));
		}
		// With this call the login block written before the reply was read must carry REPORT:N.
		assertTrue(sent.toString().contains("REPORT:N\r\n"));
		// The first block has no BEGIN line, and the second has a line that is neither a field nor
		// END. Both must be rejected as invalid. A block that the stream cuts off (below) must end
		// in EOFException instead.
		String[] broken = { "KEY:first\r\nEND\r\n", "BEGIN ACK\r\nCODE:100\r\nSTOP\r\n" };
		for (String block : broken) {
			try {
				controller(block).ping(map);
				fail("accepted " + block);
			} catch (ProtocolInvalidException expected) {
			}
		}
		try {
			controller("BEGIN PONG\r\nKEY:x").ping(map);
			fail("accepted a cut block");
		} catch (EOFException expected) {
		}
	}

	@Test
	public void reportsAreAckedAndPingsAnswered() throws Exception {
		MMSReportBuffer result = new MMSReportBuffer();
		// A REPORT returns true and is answered with an ACK echoing its KEY and CODE:100, while
		// the map keeps the report's own CODE, 1000.
		assertTrue(controller("BEGIN REPORT\r\nKEY:R1\r\nCODE:1000\r\nEND\r\n").msgReport(result, map, 0, 0));
		assertEquals("BEGIN ACK\r\nKEY:R1\r\nCODE:100\r\nEND\r\n", sent.toString());
		assertEquals("1000", map.get("CODE"));
		// Cleared so that the PONG check sees only the answer to the ping.
		sent.reset();
		// A PING returns false and is answered with a PONG carrying the same KEY.
		assertFalse(controller("BEGIN PING\r\nKEY:P1\r\nEND\r\n").msgReport(result, map, 0, 0));
		assertEquals("BEGIN PONG\r\nKEY:P1\r\nEND\r\n", sent.toString());
		try {
			controller("BEGIN OTHER\r\nEND\r\n").msgReport(result, map, 0, 0);
			fail("unknown command accepted");
		} catch (ProtocolInvalidException expected) {
		}
	}
}
