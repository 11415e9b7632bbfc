package com.fenvidex.meCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeCardParserTest {

    @Test
    public void parsesMeCardWithEscapes() {
        MeCard card = MeCardParser.parse("MECARD:N:Smith,John;ORG:Smith\\; Sons\\, Ltd;TEL:+1 555 0100;TEL:+1 555 0101;"
                + "EMAIL:john@example.com;URL:http\\://example.com;ADR:,,1 Main St,Springfield,,12345,USA;NOTE:a\\:b;;");

        assertEquals("Smith", card.getSurname());
        assertEquals("John", card.getName());
        assertEquals("Smith; Sons, Ltd", card.getOrg());
        assertEquals(Arrays.asList("+1 555 0100", "+1 555 0101"), card.getTelephones());
        assertEquals("john@example.com", card.getEmail());
        assertEquals("http://example.com", card.getUrl());
        assertEquals("1 Main St, Springfield, 12345, USA", card.getAddress());
        assertEquals("a:b", card.getNote());
    }

    @Test
    public void returnsNullForOtherText() {
        assertNull(MeCardParser.parse("BEGIN:VCARD\nVERSION:3.0\nFN:John Smith\nEND:VCARD"));
    }
}
