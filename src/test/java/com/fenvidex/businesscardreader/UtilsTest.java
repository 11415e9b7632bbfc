package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    // the fixed key of SocketClientTask
    private static final String SOCKET_KEY = "gdCXVNCf0Z1o0LaXQhMTRPjfsT54JN9G0jF9C4YtCs0b3Q";

    @Test
    public void socketCipherRoundTripsUnicodeAsWriteUtfSafeAscii() throws Exception {
        String plain = "type_crm=multicrm\nname=J\u00fcrgen M\u00fcller \u674e\u96f7 \u260e\nemail=a@b.example\n";
        String cipher = Utils.es(plain, SOCKET_KEY);

        assertTrue(cipher.matches("[A-Za-z0-9+/]*={0,2}"));
        assertNotEquals(plain, cipher);
        assertEquals(plain, Utils.ds(cipher, SOCKET_KEY));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF("012" + cipher);
        String received = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())).readUTF();
        assertEquals(plain, Utils.ds(received.substring(3), SOCKET_KEY));

        // byte-wise definition shared with the server stand-in: 'A' ^ 'B' = 0x03
        assertEquals("Aw==", Utils.es("A", "B"));
    }

    @Test
    public void strToIntFallsBackOnBadInput() {
        assertEquals(42, Utils.strToInt(" 42 ", -1));
        assertEquals(-1, Utils.strToInt("4x2", -1));
        assertEquals(7, Utils.strToInt(null, 7));
        assertEquals(3, Utils.strToInt("99999999999", 3));
    }

    @Test
    public void urlRules() {
        assertTrue(Utils.isUrlValid("http://127.0.0.1:5050"));
        assertTrue(Utils.isUrlValid("https://mycompany.crm.example/api?x=1"));
        assertFalse(Utils.isUrlValid("www.example.com"));
        assertFalse(Utils.isUrlValid("http://256.1.1.1"));
        assertFalse(Utils.isUrlValid("http://example.com:70000"));
        assertFalse(Utils.isUrlValid("ftp://example.com"));

        assertEquals("http://www.example.com/in/john", Utils.validAndFixURL("  www.example.com/in/john "));
        assertEquals("https://Example.com", Utils.validAndFixURL("HTTPS://Example.com"));
        assertEquals("", Utils.validAndFixURL("not a url"));
        assertEquals("", Utils.validAndFixURL("http://"));
    }

    @Test
    public void emailRules() {
        assertTrue(Utils.isEmailValid("john.smith+crm@mail.example.com"));
        assertFalse(Utils.isEmailValid("john..smith@example.com"));
        assertFalse(Utils.isEmailValid("john@example"));
        assertFalse(Utils.isEmailValid("john@@example.com"));
        assertFalse(Utils.isEmailValid(" john@example.com"));
    }

    @Test
    public void trimAllWRemovesUnicodeWhitespaceOnly() {
        assertEquals("John Smith", Utils.trimAllW("\u00a0\u2003 John Smith \u3000\u200b\n\t"));
        assertEquals("", Utils.trimAllW("\u00a0\u202f"));
        assertEquals("", Utils.trimAllW(null));
    }
}
