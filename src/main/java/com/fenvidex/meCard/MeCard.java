package com.fenvidex.meCard;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact of a "MECARD:" QR payload; a field that the payload lacks is "".
 */
public class MeCard {

    String name = "";
    String surname = "";
    String org = "";
    final List<String> telephones = new ArrayList<>();
    String email = "";
    String url = "";
    String address = "";
    String note = "";

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getOrg() {
        return org;
    }

    public List<String> getTelephones() {
        return telephones;
    }

    public String getEmail() {
        return email;
    }

    public String getUrl() {
        return url;
    }

    public String getAddress() {
        return address;
    }

    public String getNote() {
        return note;
    }
}
