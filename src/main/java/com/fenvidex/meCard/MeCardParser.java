package com.fenvidex.meCard;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser of the MECARD QR format (DoCoMo):
 * MECARD:N:Surname,Name;ORG:…;TEL:…;EMAIL:…;URL:…;ADR:…;NOTE:…;;
 * Fields end with ';', a value's reserved characters are escaped with '\' (\; \: \, \\).
 */
public class MeCardParser {

    private static final String PREFIX = "MECARD:";

    /**
     * @return the card, or null when the text is not a MECARD
     */
    public static MeCard parse(String text) {
        if (text == null) {
            return null;
        }
        String data = text.trim();
        if (!data.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            return null;
        }
        MeCard meCard = new MeCard();
        for (String field : split(data.substring(PREFIX.length()), ';')) {
            int colon = field.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String key = field.substring(0, colon).trim().toUpperCase();
            String value = field.substring(colon + 1);
            switch (key) {
                case "N": {
                    // "Surname,Name"; without a comma the whole name
                    List<String> parts = split(value, ',');
                    if (parts.size() > 1) {
                        meCard.surname = unescape(parts.get(0)).trim();
                        meCard.name = unescape(parts.get(1)).trim();
                    } else {
                        meCard.name = unescape(value).trim();
                    }
                    break;
                }
                case "ORG":
                    meCard.org = unescape(value).trim();
                    break;
                case "TEL":
                    String phone = unescape(value).trim();
                    if (!phone.isEmpty()) {
                        meCard.telephones.add(phone);
                    }
                    break;
                case "EMAIL":
                    if (meCard.email.isEmpty()) {
                        meCard.email = unescape(value).trim();
                    }
                    break;
                case "URL":
                    meCard.url = unescape(value).trim();
                    break;
                case "ADR": {
                    // PO box, room, street, city, region, zip, country
                    StringBuilder sb = new StringBuilder();
                    for (String part : split(value, ',')) {
                        String p = unescape(part).trim();
                        if (!p.isEmpty()) {
                            if (sb.length() > 0) {
                                sb.append(", ");
                            }
                            sb.append(p);
                        }
                    }
                    meCard.address = sb.toString();
                    break;
                }
                case "NOTE":
                    meCard.note = unescape(value).trim();
                    break;
            }
        }
        return meCard;
    }

    /** Splits at each unescaped separator; the escapes are kept. */
    private static List<String> split(String s, char separator) {
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                cur.append(c).append(s.charAt(++i));
            } else if (c == separator) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        return parts;
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
