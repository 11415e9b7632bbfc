// A stand-in for the CRMs' web APIs (Bitrix24, Zoho, vtiger, Sugar/Suite/Fibre, Zurmo, Act!, Insightly, OnePage,
// Salesflare, Salesforce, Megaplan, Google Sheets, Solve, Nimble, Base, Highrise, amoCRM, Apptivo, Infusionsoft,
// SalesforceIQ, HubSpot, Pipedrive, ProsperWorks, OroCRM, Freshsales, MS Dynamics, Capsule, PipelineDeals,
// Workbooks, bpm'online, Close.io) that Business Card Reader talks to: CardData.sendToCrm, Crm.crmLogin and
// CustomFields. The real services cannot be reached here; this one answers the requests the app's own code sends,
// in the shape and with the status code that the app's parser for each CRM expects.
//
// It checks the credentials it was started with (user name, password; the password also stands for an API key,
// webhook key, OAuth authorization code or access token, and every token it issues at a login is accepted too),
// stores each lead, contact, organisation, note and file it receives under an id it assigns and answers searches
// from what it stored.
// A request it does not know gets 404, so a wrong path shows. GET /_stored shows everything stored, per CRM and kind.
//
// Addresses. Plain HTTP on 127.0.0.1: every CRM type has a port of its own (url(type); printed at start, with
// --port 8080 they are 8081, 8082, ...), to be entered as the CRM URL or as the crm table's def_url (Crm keeps only
// scheme://host:port of those); a CRM whose URL keeps its path (vtiger, Suite, Zurmo, Megaplan, Highrise, Oro,
// Freshsales, MS Dynamics, bpm'online, Act! Premium) may also use http://127.0.0.1:<port>/<crm type>.
// HTTPS on 127.0.0.1 for the hosts the app writes into its code (CardData, Crm, def_url: HOSTS below), reached
// through the hosts file and the certificate that all HTTPS stand-ins share (Https.java, in --cert-dir). Those
// https URLs have no port, so a run needs --https-port 443 (root may bind it).
//
//   java -cp target/test-classes stubs.CrmServer --port 8080 --https-port 443 --user u --password p [--cert-dir dir]
//
// Tests use it in-process (stubs.CrmServer): start(0, 443, user, password, certDir),
// url(type), stored(type, kind), storedJson(), stop(). Under Robolectric the JDK's TLS must be used
// (-Drobolectric.conscryptMode=OFF): Conscrypt does not read javax.net.ssl.trustStore.

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CrmServer {

    /** Host names the app hard-codes (https) -> CRM type. */
    public static final Map<String, String> HOSTS = new LinkedHashMap<>();

    static {
        // hosts in CardData, in Crm (real API bases) and in the crm table's def_url (R.array.crm_set_array)
        String[][] hosts = {
            {"basecrm", "api.getbase.com"}, {"nimblecrm", "app.nimble.com", "api.nimble.com"},
            {"capsulecrm", "api.capsulecrm.com"}, {"hubspotcrm", "api.hubapi.com"},
            {"prosperworkscrm", "api.prosperworks.com"}, {"workbookscrm", "secure.workbooks.com"},
            {"infusioncrm", "api.infusionsoft.com"}, {"googlesheet", "sheets.googleapis.com"},
            {"insightlycrm", "api.insight.ly"}, {"apptivocrm", "api.apptivo.com"},
            {"pipedrivecrm", "api.pipedrive.com", "api-proxy.pipedrive.com", "oauth.pipedrive.com"},
            {"zohocrm", "www.zohoapis.com", "accounts.zoho.com"}, {"actcrm", "api.actessentials.com", "mobile.act365.com"},
            {"onepagecrm", "app.onepagecrm.com"}, {"salesforcecrm", "login.salesforce.com", "test.salesforce.com"},
            {"solvecrm", "secure.solve360.com"}, {"salesforceiqcrm", "api.salesforceiq.com"},
            {"amocrm", "www.amocrm.com", "www.amocrm.ru"}, {"pipelinedealscrm", "api.pipelinedeals.com"},
            {"salesflarecrm", "api.salesflare.com"}, {"closeiocrm", "app.close.io", "api.close.com"},
        };
        for (String[] h : hosts) for (int i = 1; i < h.length; i++) HOSTS.put(h[i], h[0]);
    }

    // ------------------------------------------------------------------ the CRM table

    interface Handler { Resp handle(Call c) throws Exception; }

    interface Auth { boolean ok(Call c) throws Exception; }

    record Resp(int status, String body, String contentType, Map<String, String> headers) { }

    record Route(String method, Pattern path, boolean open, Handler h) { }

    /** One CRM: how it checks credentials, what it answers when they are wrong, and its paths. */
    static final class Api {
        final Auth auth;
        final Handler deny;
        final List<Route> routes = new ArrayList<>();

        Api(Auth auth, Handler deny) { this.auth = auth; this.deny = deny; }

        /** A path that needs the credentials. */
        Api on(String method, String regex, Handler h) { routes.add(new Route(method, Pattern.compile(regex), false, h)); return this; }

        /** A path without credentials (login, token). */
        Api open(String method, String regex, Handler h) { routes.add(new Route(method, Pattern.compile(regex), true, h)); return this; }
    }

    static final Map<String, Api> APIS = new LinkedHashMap<>();

    /** Workbooks request parameters that are not record fields. */
    static final String[] WB_API = {"client", "api_version", "lock_version", "__method", "_authenticity_token", "json"};

    static Api crm(String type, Auth auth, Handler deny) {
        Api a = new Api(auth, deny);
        APIS.put(type, a);
        return a;
    }

    static {
        // OAuth token endpoint: an authorization code (= password: what the CRM's log-in page would give,
        // OauthWebViewActivity) or a refresh token (= password or an issued refresh token)
        Handler refresh = c -> c.valid(c.f("authorization_code".equals(c.f("grant_type")) ? "code" : "refresh_token"))
                ? c.r(200, J.obj("access_token", c.issue(), "refresh_token", c.issue(), "token_type", "bearer", "expires_in", 3600))
                : c.r(400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid authorization code or refresh token\"}");

        // ---------- Base (api.getbase.com): Bearer crmKey; 401 "Required access token" makes the app log in again.
        crm("basecrm", c -> c.valid(c.bearer()),
                c -> c.r(401, "{\"errors\":[{\"error\":{\"code\":\"unauthorized\",\"message\":\"Required access token\",\"details\":\"invalid token\"}}]}"))
            .open("POST", "/oauth2/token", c -> c.user(c.f("username"), c.f("password"))
                    ? c.r(200, J.obj("access_token", c.issue(), "token_type", "bearer"))
                    : c.r(401, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid username or password\"}"))
            .on("POST", "/v2/leads", c -> c.r(200, J.obj("data", c.rec("leads", c.put("leads", c.map("data"))))))
            .on("POST", "/v2/contacts", c -> {
                String kind = Boolean.TRUE.equals(c.map("data").get("is_organization")) ? "organisations" : "contacts";
                return c.r(200, J.obj("data", c.rec(kind, c.put(kind, c.map("data")))));
            })
            .on("GET", "/v2/contacts", c -> c.r(200, J.obj("items",
                    c.list("organisations", "name", c.q("name"), false, r -> J.obj("data", r)))));

        // ---------- Nimble (app.nimble.com): Bearer security key (OAuth access token).
        crm("nimblecrm", c -> c.valid(c.bearer()), c -> c.r(401, "{\"message\":\"Unauthorized\",\"code\":401}"))
            .open("POST", "/oauth/token", refresh)
            .on("GET", "/api/v1/myself", c -> c.r(200, J.obj("user_id", "1", "email", c.user)))
            .on("POST", "/api/v1/contact", c -> {
                Map<String, Object> m = c.map("fields");
                m.put("record_type", c.json().get("record_type"));
                return c.r(201, c.rec("contacts", c.put("contacts", m)));
            });

        // ---------- Capsule (api.capsulecrm.com): Bearer security key (OAuth access token).
        crm("capsulecrm", c -> c.valid(c.bearer()), c -> c.r(401, "{\"message\":\"authentication failed\"}"))
            .open("POST", "/oauth/token", refresh)
            .open("POST", "/oauth/token/revoke", c -> c.r(200, "{}"))
            .on("GET", "/api/v2/users/current", c -> c.r(200, J.obj("user", J.obj("id", 1, "username", c.user))))
            .on("POST", "/api/v2/parties", c -> c.r(201, J.obj("party", c.rec("contacts", c.put("contacts", c.map("party"))))));

        // ---------- HubSpot (api.hubapi.com): hapikey=<API key> or Bearer OAuth token.
        crm("hubspotcrm", c -> c.valid(c.q("hapikey")) || c.valid(c.bearer()),
                c -> c.r(401, "{\"status\":\"error\",\"message\":\"The API key provided is invalid.\",\"category\":\"INVALID_AUTHENTICATION\"}"))
            .open("POST", "/oauth/v1/token", refresh)
            .open("GET", "/oauth/v1/access-tokens/(.+)", c -> c.valid(c.g(1))
                    ? c.r(200, J.obj("token", c.g(1), "user", c.user, "hub_id", 1, "expires_in", 21600))
                    : c.r(404, "{\"status\":\"error\",\"message\":\"Token not found\"}"))
            .open("DELETE", "/oauth/v1/refresh-tokens/(.+)", c -> c.r(204, ""))
            .on("GET", "/contacts/v1/lists/all/contacts/all", c -> c.r(200, J.obj("contacts", c.all("contacts"), "has-more", false)))
            .on("GET", "/owners/v2/owners", c -> c.r(200, J.list(J.obj("ownerId", 1, "email", c.user, "type", "PERSON"))))
            .on("POST", "/contacts/v1/contact", c -> {
                long id = c.put("contacts", J.props(c.json().get("properties")));
                return c.r(200, J.obj("vid", id, "is-contact", true));
            })
            .on("POST", "/contacts/v1/contact/vid/(\\d+)/profile", c -> {
                Map<String, Object> r = c.get("contacts", c.g(1));
                if (r == null) return c.r(404, "{\"status\":\"error\",\"message\":\"contact does not exist\"}");
                r.putAll(J.props(c.json().get("properties")));
                return c.r(204, "");
            })
            .on("POST", "/engagements/v1/engagements", c -> c.r(200, J.obj("engagement", J.obj("id", c.put("notes", c.json())))))
            .on("POST", "/filemanager/api/v3/files/upload", c -> {
                long id = c.putFile();
                return c.r(200, J.obj("objects", List.of(J.obj("id", id, "friendly_url", "https://api.hubapi.com/files/" + id))));
            })
            .on("GET", "/properties/v1/contacts/properties", c -> c.r(200, fields(
                    "name,label,type,fieldType,readOnlyValue,hidden", "string", "text", false, false,
                    "firstname:First Name", "lastname:Last Name", "email:Email", "company:Company Name", "jobtitle:Job Title",
                    "phone:Phone Number", "mobilephone:Mobile Phone Number", "website:Website URL", "message:Message")));

        // ---------- ProsperWorks / Copper (api.prosperworks.com): X-PW-UserEmail = user, X-PW-AccessToken = API key.
        crm("prosperworkscrm", c -> c.user.equals(c.h("X-PW-UserEmail")) && c.valid(c.h("X-PW-AccessToken")),
                c -> c.r(401, "{\"success\":false,\"status\":401,\"message\":\"Invalid user or access token\"}"))
            .on("GET", "/developer_api/v1/account", c -> c.r(200, J.obj("id", 1, "name", "Stand-in")))
            .on("POST", "/developer_api/v1/leads/?", c -> c.r(200, c.rec("leads", c.put("leads", c.json()))))
            .on("POST", "/developer_api/v1/people/?", c -> c.r(200, c.rec("contacts", c.put("contacts", c.json()))))
            .on("POST", "/developer_api/v1/companies/search", c -> c.r(200,
                    c.list("organisations", "name", (String) c.json().get("name"), false, r -> r)))
            .on("POST", "/developer_api/v1/companies/?", c -> c.r(200, c.rec("organisations", c.put("organisations", c.json()))));

        // ---------- Workbooks (secure.workbooks.com): _authenticity_token + Workbooks-Session cookie from login.api.
        crm("workbookscrm", c -> c.valid(c.f("_authenticity_token")) && c.valid(c.cookie("Workbooks-Session")),
                c -> c.r(401, "{\"success\":false,\"errors\":{\"session\":{\"login\":\"Authentication required\"}}}"))
            .open("POST", "/login\\.api", c -> {
                if (!c.user(c.f("username"), c.f("password")))
                    return c.r(403, "{\"success\":false,\"failure_reason\":\"incorrect_credentials\",\"failure_message\":\"Incorrect username or password\"}");
                return new Resp(200, J.w(J.obj("success", true, "authenticity_token", c.issue(), "user_id", 11, "person_id", 11,
                        "database_id", 1, "databases", List.of(J.obj("id", 1, "name", "Stand-in")))),
                        "application/json", Map.of("Set-Cookie", "Workbooks-Session=" + c.issue() + "; path=/"));
            })
            .on("PUT|POST", "/crm/(sales_leads|people)\\.api", c -> {
                String kind = c.g(1).equals("people") ? "contacts" : "leads";
                long id = c.put(kind, c.formRecord(WB_API));
                return c.r(200, J.obj("success", true, "affected_objects", List.of(J.obj("id", id, "lock_version", 0))));
            })
            .on("PUT|POST", "/(notes|external_link_notes)\\.api", c -> c.r(200,
                    J.obj("success", true, "affected_objects", List.of(J.obj("id", c.put("notes", c.formRecord(WB_API)))))))
            .on("GET", "/crm/organisations\\.api", c -> {
                List<Object> found = c.list("organisations", "name", c.q("_fc[]"), false, r -> J.obj("id", r.get("id"), "name", r.get("name")));
                return c.r(200, J.obj("success", true, "total", found.size(), "data", found));
            })
            .on("POST", "/crm/organisations\\.api", c -> c.r(200,
                    J.obj("success", true, "data", J.obj("id", c.put("organisations", c.formRecord(WB_API))))));

        // ---------- Infusionsoft (api.infusionsoft.com): XML-RPC with ?access_token=<security key>; refresh at /token.
        crm("infusioncrm", c -> c.valid(c.q("access_token")),
                c -> c.r(401, "{\"fault\":{\"faultstring\":\"Invalid Access Token\",\"detail\":{\"errorcode\":\"keymanagement.service.invalid_access_token\"}}}"))
            .open("POST", "/token", refresh)
            .on("POST", "/crm/xmlrpc/v1", CrmServer::xmlRpc);

        // ---------- Google Sheets (sheets.googleapis.com): Bearer token of the device's Google account (the password only).
        crm("googlesheet", c -> c.s.password.equals(c.bearer()),
                c -> c.r(401, "{\"error\":{\"code\":401,\"message\":\"Request had invalid authentication credentials.\",\"status\":\"UNAUTHENTICATED\"}}"))
            .on("GET", "/v4/spreadsheets/([^/:]+)", c -> {
                List<Object> sheets = new ArrayList<>();
                sheets.add(J.obj("properties", J.obj("sheetId", 0, "title", "Sheet1", "index", 0)));
                for (Object r : c.list("sheets", "spreadsheetId", c.g(1), false, r -> r))
                    sheets.add(J.obj("properties", ((Map<?, ?>) r).get("properties")));
                return c.r(200, J.obj("spreadsheetId", c.g(1), "sheets", sheets));
            })
            .on("POST", "/v4/spreadsheets/([^/:]+):batchUpdate", c -> {
                List<Object> replies = new ArrayList<>();
                for (Object q : (List<?>) c.json().get("requests")) {
                    Object props = J.at(q, "addSheet", "properties");
                    if (props == null) continue;
                    c.put("sheets", J.obj("spreadsheetId", c.g(1), "properties", props));
                    replies.add(J.obj("addSheet", J.obj("properties", props)));
                }
                return c.r(200, J.obj("spreadsheetId", c.g(1), "replies", replies));
            })
            .on("POST", "/v4/spreadsheets/([^/:]+)/values/([^/]+):append", c -> {
                String sheet = c.g(2).replaceAll("!.*", "");
                int rows = 0;
                for (Object row : (List<?>) c.json().get("values")) {
                    c.put("rows", J.obj("spreadsheetId", c.g(1), "sheet", sheet, "values", row));
                    rows++;
                }
                return c.r(200, J.obj("spreadsheetId", c.g(1), "tableRange", sheet + "!A1:U" + rows));
            });

        // ---------- Zoho (www.zohoapis.com): "Zoho-oauthtoken <token>" (security key, else password).
        crm("zohocrm", c -> {
                String a = c.h("Authorization");
                return a != null && a.startsWith("Zoho-oauthtoken ") && c.valid(a.substring(16).trim());
            }, c -> c.r(401, "{\"code\":\"INVALID_TOKEN\",\"details\":{},\"message\":\"invalid oauth token\",\"status\":\"error\"}"))
            .open("POST", "/oauth/v2/token", refresh)
            .open("POST", "/oauth/v2/token/revoke", c -> c.r(200, "{\"status\":\"success\"}"))
            .on("GET", "/crm/v2/users", c -> c.r(200, J.obj("users", List.of(J.obj("id", "1", "email", c.user, "status", "active")))))
            .on("POST", "/crm/v2/(Leads|Contacts|Notes)", c -> {
                List<Object> out = new ArrayList<>();
                for (Object o : (List<?>) c.json().get("data")) {
                    long id = c.put(c.g(1).toLowerCase(Locale.ROOT), c.mapOf(o));
                    out.add(J.obj("code", "SUCCESS", "details", J.obj("id", String.valueOf(id)), "message", "record added", "status", "success"));
                }
                return c.r(201, J.obj("data", out));
            })
            .on("PUT", "/crm/v2/(Leads|Contacts)/(\\d+)/Campaigns/([^/]+)", c -> {
                Map<String, Object> r = c.get(c.g(1).toLowerCase(Locale.ROOT), c.g(2));
                if (r == null) return c.r(404, "{\"code\":\"INVALID_DATA\",\"message\":\"the related id given seems to be invalid\",\"status\":\"error\"}");
                r.put("Campaign", c.g(3));
                return c.r(200, "{\"data\":[{\"code\":\"SUCCESS\",\"details\":{},\"message\":\"relation updated\",\"status\":\"success\"}]}");
            })
            .on("POST", "/crm/v2/Notes/(\\d+)/Attachments", c -> {
                long id = c.putFile();
                return c.r(200, J.obj("data", List.of(J.obj("code", "SUCCESS", "details", J.obj("id", String.valueOf(id)), "message", "attachment uploaded", "status", "success"))));
            });

        // ---------- vtiger (user URL): getchallenge / login with md5(token + access key) / sessionName.
        crm("vtigercrm", c -> true, null).open("GET|POST", "/webservice\\.php", CrmServer::vtiger);

        // ---------- Sugar / Suite / Fibre (user URL): REST v4_1 rest.php, method=... & rest_data=<json>.
        crm("suitecrm", c -> true, null).open("GET|POST", "/service/v4_1/rest\\.php", CrmServer::suite);

        // ---------- Zurmo (user URL): ZURMO_SESSION_ID / ZURMO_TOKEN headers from the login.
        crm("zurmocrm", c -> c.valid(c.h("ZURMO_SESSION_ID")) && c.valid(c.h("ZURMO_TOKEN")),
                c -> c.r(200, "{\"status\":\"FAILURE\",\"data\":null,\"message\":\"Sign in required.\",\"errors\":null}"))
            .open("POST", "/index\\.php/zurmo/api/login", c -> c.user(c.h("ZURMO_AUTH_USERNAME"), c.h("ZURMO_AUTH_PASSWORD"))
                    ? c.r(200, J.obj("status", "SUCCESS", "data", J.obj("sessionId", c.issue(), "token", c.issue()), "message", null, "errors", null))
                    : c.r(401, "{\"status\":\"FAILURE\",\"data\":null,\"message\":\"Invalid username or password.\",\"errors\":null}"))
            .on("POST", "/index\\.php/(leads|contacts)/contact/api/create", c -> {
                Map<String, Object> rec = c.mapOf(c.formRecord().get("data"));
                return c.r(200, J.obj("status", "SUCCESS", "data", c.rec(c.g(1), c.put(c.g(1), rec)), "message", null, "errors", null));
            });

        // ---------- Act! Essentials (api.actessentials.com): Bearer API key.
        crm("actcrm", c -> c.valid(c.bearer()), c -> c.r(401, "{\"Message\":\"Authorization has been denied for this request.\"}"))
            .on("GET", "/act\\.web\\.api/api/contacts", c -> c.r(200, c.all("contacts")))
            .on("POST", "/act\\.web\\.api/api/contacts", c -> c.r(201, c.rec("contacts", c.put("contacts", c.json()))));

        // ---------- Act! Premium (user URL): Basic user:password + Act-Database-Name -> bearer token; notes.
        crm("actpremcrm", c -> c.valid(c.bearer()), c -> c.r(401, "{\"Message\":\"Authorization has been denied for this request.\"}"))
            .open("GET", "/act\\.web\\.api/authorize", c -> {
                String[] b = c.basic();
                return b != null && c.user(b[0], b[1]) && c.h("Act-Database-Name") != null
                        ? new Resp(200, "\"" + c.issue() + "\"", "text/plain", Map.of())
                        : c.r(401, "{\"Message\":\"Invalid user name or password.\"}");
            })
            .on("POST", "/act\\.web\\.api/api/contacts", c -> {
                Map<String, Object> rec = c.json();
                rec.put("database", c.h("Act-Database-Name"));
                return c.r(201, c.rec("contacts", c.put("contacts", rec)));
            })
            .on("POST", "/act\\.web\\.api/api/contacts/(\\d+)/notes", c -> {
                Map<String, Object> rec = c.json();
                rec.put("contactId", c.g(1));
                return c.r(201, c.rec("notes", c.put("notes", rec)));
            });

        // ---------- Insightly (api.insight.ly): Basic base64(<API key>:), also for the file attachments.
        crm("insightlycrm", c -> { String[] b = c.basic(); return b != null && c.valid(b[0]); },
                c -> c.r(401, "{\"Message\":\"Authorization has been denied for this request.\"}"))
            .on("GET", "/v2\\.2/Users/Me", c -> c.r(200, J.obj("USER_ID", 1, "EMAIL_ADDRESS", c.user)))
            .on("GET", "/v2\\.2/(?i)organisations/Search/?", c -> c.r(200,
                    c.list("organisations", "ORGANISATION_NAME", c.q("organisation_name"), false, r -> J.obj("ORGANISATION_ID", r.get("id"), "ORGANISATION_NAME", r.get("ORGANISATION_NAME")))))
            .on("POST", "/v2\\.2/(?i)organisations/?", c -> {
                long id = c.put("organisations", c.json());
                return c.r(201, J.obj("ORGANISATION_ID", id, "ORGANISATION_NAME", c.get("organisations", id).get("ORGANISATION_NAME")));
            })
            .on("POST", "/v2\\.2/(?i)(contacts|leads)/?", c -> {
                String kind = c.g(1).toLowerCase(Locale.ROOT);
                long id = c.put(kind, c.json());
                return c.r(201, J.obj(kind.equals("leads") ? "LEAD_ID" : "CONTACT_ID", id));
            })
            .on("POST", "/v2\\.2/(Contacts|Leads)/(\\d+)/FileAttachments", c -> {
                long id = c.putFile();
                return c.r(201, J.obj("FILE_ID", id, "FILE_NAME", c.get("files", id).get("name")));
            });

        // ---------- OnePage (app.onepagecrm.com): Basic e-mail:API key.
        crm("onepagecrm", c -> { String[] b = c.basic(); return b != null && c.user.equals(b[0]) && c.valid(b[1]); },
                c -> c.r(401, "{\"status\":401,\"message\":\"Unauthorized\",\"error_name\":\"authorization_data_not_found\",\"error_message\":\"Wrong user name or API key\"}"))
            .on("GET", "/api/v3/contacts\\.json", c -> c.r(200, J.obj("status", 0, "message", "OK", "data", J.obj("contacts", c.all("contacts")))))
            .on("POST", "/api/v3/contacts\\.json", c -> c.r(201, J.obj("status", 0, "message", "Created", "data",
                    J.obj("contact", c.rec("contacts", c.put("contacts", c.json()))))));

        // ---------- Salesflare (api.salesflare.com): Bearer API key.
        crm("salesflarecrm", c -> c.valid(c.bearer()), c -> c.r(401, "{\"statusCode\":401,\"error\":\"Unauthorized\",\"message\":\"Invalid token\"}"))
            .on("GET", "/me", c -> c.r(200, J.obj("id", 1, "email", c.user)))
            .on("POST", "/contacts", c -> {
                List<Object> out = new ArrayList<>();
                for (Object o : (List<?>) c.jsonAny()) out.add(J.obj("id", c.put("contacts", c.mapOf(o))));
                return c.r(200, out);
            });

        // ---------- Salesforce: log-in host (login.salesforce.com) gives the token and the instance URL,
        // which is this server's HTTP address + /salesforcecrm.
        Handler sfSave = c -> {
            String kind = sfKind(c.g(1));
            long id = c.put(kind, c.json());
            return c.r(201, J.obj("id", sfId(c.g(1), id), "success", true, "errors", List.of()));
        };
        crm("salesforcecrm", c -> c.valid(c.bearer()), c -> c.r(401, "[{\"message\":\"Session expired or invalid\",\"errorCode\":\"INVALID_SESSION_ID\"}]"))
            .open("POST", "/services/oauth2/token", c -> {
                boolean ok = "refresh_token".equals(c.f("grant_type")) ? c.valid(c.f("refresh_token"))
                        : c.user.equals(c.f("username")) && c.f("password") != null && c.f("password").startsWith(c.s.password);
                return ok ? c.r(200, J.obj("access_token", c.issue(), "instance_url", "http://127.0.0.1:" + c.s.port() + "/salesforcecrm",
                                "id", "https://login.salesforce.com/id/00D000000000001/005000000000001", "token_type", "Bearer", "issued_at", System.currentTimeMillis()))
                        : c.r(400, "{\"error\":\"invalid_grant\",\"error_description\":\"authentication failure\"}");
            })
            .open("POST", "/services/oauth2/revoke", c -> c.r(200, ""))
            .on("GET", "/services/data/v\\d+\\.\\d/sobjects/(\\w+)/describe/?", c -> c.r(200, J.obj("name", c.g(1), "fields", fields(
                    "name,label,type,createable,custom,length", "string", true, false, 255,
                    "FirstName:First Name", "LastName:Last Name", "Company:Company", "Title:Title", "Phone:Phone",
                    "MobilePhone:Mobile Phone", "Email:Email", "Website:Website", "Description:Description", "BCR_Note__c:BCR Note"))))
            .on("GET", "/services/data/v\\d+\\.\\d/search/?", c -> {
                Matcher m = Pattern.compile("FIND \\{(.*)\\} IN Name Fields", Pattern.DOTALL).matcher(String.valueOf(c.q("q")));
                List<Object> found = m.find() ? c.list("organisations", "name", m.group(1).replaceAll("\\\\(.)", "$1"), false,
                        r -> J.obj("attributes", J.obj("type", "Account"), "Id", sfId("account", (Long) r.get("id")), "Name", r.get("name"))) : List.of();
                return c.r(200, J.obj("searchRecords", found));
            })
            .on("POST", "/services/data/v\\d+\\.\\d/sobjects/(\\w+)/?", sfSave)
            .on("POST|PATCH", "/services/data/v\\d+\\.\\d/sobjects/(\\w+)/(\\w+)/?", c -> {
                Map<String, Object> r = c.get(sfKind(c.g(1)), Long.parseLong(c.g(2).replaceAll("^\\D+0*", "")));
                if (r == null) return c.r(404, "[{\"message\":\"The requested resource does not exist\",\"errorCode\":\"NOT_FOUND\"}]");
                r.putAll(c.json());
                return c.r(204, "");
            });

        // ---------- Megaplan (user URL): Bearer crmKey from /api/v3/auth/access_token.
        crm("megaplancrm", c -> c.valid(c.bearer()),
                c -> c.r(401, "{\"meta\":{\"status\":401,\"errors\":[{\"fields\":null,\"message\":\"Unauthorized\"}]},\"data\":null}"))
            .open("POST", "/api/v3/auth/access_token", c -> c.user(c.f("username"), c.f("password"))
                    ? c.r(200, J.obj("access_token", c.issue(), "expires_in", 86400, "token_type", "bearer"))
                    : c.r(400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid username and password combination\"}"))
            .on("POST", "/api/v3/contractorHuman", c -> c.r(200, J.obj("meta", J.obj("status", 200), "data",
                    c.rec("contacts", c.put("contacts", c.json())))))
            .on("POST", "/api/v3/contractorCompany", c -> {
                Map<String, Object> rec = c.json();
                rec.put("contentType", "ContractorCompany");
                return c.r(200, J.obj("meta", J.obj("status", 200), "data", c.rec("organisations", c.put("organisations", rec))));
            })
            .on("GET", "/api/v3/contractor", c -> {
                Object name = J.at(J.parse(URLDecoder.decode(c.rawQuery(), StandardCharsets.UTF_8)), "filter", "config", "termGroup", "terms", 0, "value");
                return c.r(200, J.obj("meta", J.obj("status", 200), "data", c.list("organisations", "name", (String) name, false, r -> r)));
            })
            .on("POST", "/api/file", c -> c.r(200, J.obj("meta", J.obj("status", 200), "data", List.of(J.obj("id", c.putFile())))));

        // ---------- Solve (secure.solve360.com): Basic user:API token.
        crm("solvecrm", c -> { String[] b = c.basic(); return b != null && c.user.equals(b[0]) && c.valid(b[1]); },
                c -> c.r(401, "{\"status\":\"failed\",\"errors\":{\"auth\":\"Invalid user name or token\"}}"))
            .on("GET", "/contacts/?", c -> c.r(200, J.obj("status", "success", "count", c.all("contacts").size())))
            .on("POST", "/(companies|contacts)/?", c -> {
                String kind = c.g(1).equals("companies") ? "organisations" : "contacts";
                return c.r(201, J.obj("status", "success", "item", J.obj("id", c.put(kind, c.json()))));
            });

        // ---------- Highrise (user URL): Basic <token>:<password>, token from me.xml with Basic <user>:<password>.
        crm("highrisecrm", c -> { String[] b = c.basic(); return b != null && c.valid(b[0]); },
                c -> c.xml(401, "<errors><error>Access denied</error></errors>"))
            .open("GET", "/me\\.xml", c -> {
                String[] b = c.basic();
                return b != null && c.user(b[0], b[1])
                        ? c.xml(200, "<user><id type=\"integer\">1</id><email-address>" + c.user + "</email-address><token>" + c.issue() + "</token></user>")
                        : c.xml(401, "<errors><error>Access denied</error></errors>");
            })
            .on("POST", "/people\\.xml", c -> {
                long id = c.put("contacts", c.mapOf(c.xmlRecord().get("person")));
                return c.xml(201, "<person><id type=\"integer\">" + id + "</id></person>");
            });

        // ---------- amoCRM (www.amocrm.com): Bearer security key (OAuth access token).
        crm("amocrm", c -> c.valid(c.bearer()), c -> c.r(401, "{\"response\":{\"error\":\"Unauthorized\",\"error_code\":\"110\"}}"))
            .open("POST", "/oauth2/access_token", refresh)
            .on("GET", "/private/api/v2/json/accounts/current", c -> {
                List<Object> cf = new ArrayList<>();
                for (Map<String, Object> f : c.all("fields")) cf.add(J.obj("id", String.valueOf(f.get("id")), "name", f.get("name")));
                return c.r(200, J.obj("response", J.obj("account", J.obj("id", 1, "current_user", 1, "custom_fields", J.obj("contacts", cf)))));
            })
            .on("POST", "/private/api/v2/json/fields/set", c -> {
                List<Object> out = new ArrayList<>();
                for (Object f : (List<?>) J.at(c.json(), "request", "fields", "add")) out.add(J.obj("id", c.put("fields", c.mapOf(f))));
                return c.r(200, J.obj("response", J.obj("fields", J.obj("add", out))));
            })
            .on("POST", "/private/api/v2/json/contacts/set", c -> {
                List<Object> out = new ArrayList<>();
                List<?> add = (List<?>) J.at(c.json(), "request", "contacts", "add");
                for (int i = 0; i < add.size(); i++) out.add(J.obj("id", c.put("contacts", c.mapOf(add.get(i))), "request_id", i));
                return c.r(200, J.obj("response", J.obj("contacts", J.obj("add", out), "server_time", System.currentTimeMillis() / 1000)));
            });

        // ---------- Apptivo (api.apptivo.com): apiKey (= password) and accessKey (= user) parameters.
        crm("apptivocrm", c -> c.user.equals(c.f("accessKey")) && c.valid(c.f("apiKey")),
                c -> c.r(401, "{\"responseCode\":\"1\",\"responseMessage\":\"Invalid API key or access key\"}"))
            .on("GET|POST", "/app/dao/v6/(leads|contacts)", c -> {
                String kind = c.g(1);
                if ("getAll".equals(c.f("a"))) return c.r(200, J.obj("data", c.all(kind), "countOfRecords", c.all(kind).size()));
                if (!"save".equals(c.f("a"))) return c.r(404, "{\"responseMessage\":\"unknown action\"}");
                Map<String, Object> data = J.parseObj(c.f(kind.equals("leads") ? "leadData" : "contactData"));
                long id = c.put(kind, data);
                Map<String, Object> rec = c.get(kind, id);
                return c.r(200, kind.equals("leads") ? J.obj("lead", rec) : J.obj("contact", J.obj("contactId", id, "firstName", rec.get("firstName"))));
            })
            .on("POST", "/app/dao/document", c -> {
                Map<String, Object> f = c.formRecord();
                String b64 = (String) f.remove("encodedDocStr");
                f.remove("apiKey");
                f.remove("accessKey");
                f.put("size", b64 == null ? 0 : Base64.getMimeDecoder().decode(b64).length);
                return c.r(200, J.obj("responseCode", "0", "documentId", c.put("files", f)));
            });

        // ---------- SalesforceIQ (api.salesforceiq.com): Basic API key:secret (user:password).
        crm("salesforceiqcrm", c -> { String[] b = c.basic(); return b != null && c.user(b[0], b[1]); },
                c -> c.r(401, "{\"errorMessage\":\"Unauthorized\",\"userMessage\":\"Invalid API key or secret\"}"))
            .on("GET", "/v2/accounts", c -> c.r(200, J.obj("objects", c.all("organisations"))))
            .on("POST", "/v2/contacts", c -> c.r(200, c.rec("contacts", c.put("contacts", c.json()))));

        // ---------- Pipedrive (api.pipedrive.com, files on api-proxy.pipedrive.com): api_token or Bearer OAuth token.
        crm("pipedrivecrm", c -> c.valid(c.q("api_token")) || c.valid(c.bearer()),
                c -> c.r(401, "{\"success\":false,\"error\":\"unauthorized access\",\"errorCode\":401,\"error_info\":\"Please check developers.pipedrive.com\"}"))
            .open("POST", "/oauth/token", refresh)
            .open("POST", "/oauth/revoke", c -> c.r(200, "{}"))
            .on("GET", "/v1/users/me", c -> c.r(200, J.obj("success", true, "data", J.obj("id", 1, "email", c.user))))
            .on("GET", "/v1/personFields", c -> {
                List<Object> data = fields("key,name,id,field_type,bulk_edit_allowed", null, null, true,
                        "name:Name", "first_name:First name", "last_name:Last name", "email:Email", "phone:Phone", "org_id:Organization");
                for (int i = 0; i < data.size(); i++) {
                    Map<String, Object> f = c.mapOf(data.get(i));
                    f.put("id", i + 1);
                    f.put("field_type", List.of("varchar", "varchar", "varchar", "varchar", "phone", "org").get(i));
                }
                data.addAll(c.all("personFields"));
                return c.r(200, J.obj("success", true, "data", data));
            })
            .on("POST", "/v1/personFields", c -> {
                Map<String, Object> f = c.json();
                long id = c.put("personFields", f);
                Map<String, Object> r = c.get("personFields", id);
                r.put("key", String.format("%040x", id));
                r.put("bulk_edit_allowed", true);
                return c.r(201, J.obj("success", true, "data", r));
            })
            .on("GET", "/v1/organizations/search", c -> {
                boolean exact = "true".equals(c.q("exact_match"));
                List<Object> items = c.list("organisations", "name", c.q("term"), !exact, r -> J.obj("result_score", 1, "item", J.obj("id", r.get("id"), "name", r.get("name"))));
                return c.r(200, J.obj("success", true, "data", J.obj("items", items)));
            })
            .on("POST", "/v1/organizations/?", c -> c.r(201, J.obj("success", true, "data", c.rec("organisations", c.put("organisations", c.json())))))
            .on("POST", "/v1/persons/?", c -> c.r(201, J.obj("success", true, "data", c.rec("contacts", c.put("contacts", c.json())))))
            .on("POST", "/files", c -> c.r(201, J.obj("success", true, "data", J.obj("id", c.putFile()))))
            .on("PUT", "/files/(\\d+)", c -> {
                Map<String, Object> r = c.get("files", c.g(1));
                if (r == null) return c.r(404, "{\"success\":false,\"error\":\"File not found\"}");
                r.putAll(c.json());
                return c.r(200, J.obj("success", true, "data", r));
            });

        // ---------- OroCRM (user URL): WSSE UsernameToken with the API key.
        crm("orocrm", CrmServer::wsse, c -> c.r(401, "{\"code\":401,\"message\":\"WSSE authentication failed\"}"))
            .on("GET", "/api/rest/latest/(leads|contacts)", c -> c.r(200, c.all(c.g(1))))
            .on("POST", "/api/rest/latest/(leads|contacts)", c -> {
                Object inner = c.json().get(c.g(1).replaceAll("s$", ""));
                return c.r(201, J.obj("id", c.put(c.g(1), inner instanceof Map ? c.mapOf(inner) : c.json())));
            });

        // ---------- Freshsales (user URL): "Token token=<API key>".
        crm("freshsalescrm", c -> {
                String a = c.h("Authorization");
                return a != null && a.startsWith("Token token=") && c.valid(a.substring(12).trim());
            }, c -> c.r(401, "{\"login\":\"failed\",\"message\":\"Incorrect or expired API key\"}"))
            .on("GET", "/api/selector/owners", c -> c.r(200, J.obj("users", List.of(J.obj("id", 1, "display_name", "Owner", "email", c.user)))))
            .on("POST", "/api/(leads|contacts|sales_accounts|notes)", c -> {
                String one = c.g(1).replaceAll("s$", "");
                long id = c.put(c.g(1).equals("sales_accounts") ? "organisations" : c.g(1), c.map(one));
                return c.r(c.g(1).equals("notes") ? 201 : 200, J.obj(one, J.obj("id", id)));
            })
            .on("GET", "/api/lookup", c -> c.r(200, J.obj("sales_accounts", J.obj("sales_accounts",
                    c.list("organisations", "name", c.q("q"), false, r -> J.obj("id", r.get("id"), "name", r.get("name")))))))
            .on("POST", "/api/documents", c -> c.r(200, J.obj("document", J.obj("id", c.putFile()))));

        // ---------- MS Dynamics (user URL): token from <url>/adfs/oauth2/token, OData 2011 organizationdata.svc.
        crm("msdynamicscrm", c -> c.valid(c.bearer()), c -> c.r(401, "{\"error\":{\"code\":\"\",\"message\":{\"lang\":\"en-US\",\"value\":\"Unauthorized\"}}}"))
            .open("POST", "/adfs/oauth2/token", c -> c.user(c.f("username"), c.f("password"))
                    ? c.r(200, J.obj("access_token", c.issue(), "token_type", "bearer", "expires_in", 3600))
                    : c.r(401, "{\"error\":\"invalid_grant\",\"error_description\":\"MSIS9659: Invalid 'username' or 'password'.\"}"))
            .on("POST", "/xrmservices/2011/organizationdata\\.svc/(Lead|Contact|Account|Annotation)Set", c -> {
                String kind = dynKind(c.g(1));
                long id = c.put(kind, c.json());
                Map<String, Object> d = J.obj("__metadata", J.obj("uri", c.base() + "/xrmservices/2011/organizationdata.svc/" + c.g(1) + "Set(guid'" + guid(id) + "')",
                        "type", "Microsoft.Crm.Sdk.Data.Services." + c.g(1)), c.g(1) + "Id", guid(id));
                return c.r(201, J.obj("d", d));
            })
            .on("GET", "/xrmservices/2011/organizationdata\\.svc/AccountSet", c -> {
                Matcher m = Pattern.compile("Name eq '(.*)'").matcher(String.valueOf(c.q("$filter")));
                List<Object> found = m.find() ? c.list("organisations", "Name", m.group(1).replace("''", "'"), false,
                        r -> J.obj("AccountId", guid((Long) r.get("id")), "Name", r.get("Name"))) : List.of();
                return c.r(200, J.obj("d", J.obj("results", found)));
            });

        // ---------- PipelineDeals (api.pipelinedeals.com): api_key parameter.
        crm("pipelinedealscrm", c -> c.valid(c.q("api_key")), c -> c.r(401, "[{\"msg\":\"Invalid API key\"}]"))
            .on("GET", "/api/v3/people\\.json", c -> c.r(200, J.obj("entries", c.all("contacts"), "pagination", J.obj("page", 1, "pages", 1))))
            .on("POST", "/api/v3/people\\.json", c -> c.r(200, c.rec("contacts", c.put("contacts", c.map("person")))));

        // ---------- bpm'online / Creatio (user URL): cookie .ASPXAUTH from AuthService.svc/Login.
        crm("bpmonline", c -> c.valid(c.cookie(".ASPXAUTH")),
                c -> c.r(401, "{\"error\":{\"code\":\"\",\"message\":{\"lang\":\"en-US\",\"value\":\"Unauthorized\"}}}"))
            .open("POST", "/ServiceModel/AuthService\\.svc/Login", c -> {
                Map<String, Object> in = c.json();
                if (!c.user((String) in.get("UserName"), (String) in.get("UserPassword")))
                    return c.r(200, "{\"Code\":1,\"Message\":\"Invalid username or password specified.\",\"Exception\":null,\"PasswordChangeUrl\":null,\"RedirectUrl\":null}");
                Map<String, String> hd = new LinkedHashMap<>();
                hd.put("Set-Cookie", ".ASPXAUTH=" + c.issue() + "; path=/");
                hd.put("Set-Cookie ", "BPMCSRF=" + c.issue() + "; path=/");
                return new Resp(200, "{\"Code\":0,\"Message\":\"\",\"Exception\":null,\"PasswordChangeUrl\":null,\"RedirectUrl\":null}", "application/json", hd);
            })
            .on("POST", "/0/ServiceModel/EntityDataService\\.svc/(\\w+)Collection/?", c -> {
                String kind = bpmKind(c.g(1));
                long id = c.put(kind, c.json());
                Map<String, Object> rec = c.get(kind, id);
                rec.put("Id", guid(id));
                return c.r(201, J.obj("d", rec));
            })
            .on("GET", "/0/ServiceModel/EntityDataService\\.svc/(\\w+)Collection/?", c -> {
                Matcher m = Pattern.compile("substringof\\('(.*)', *(\\w+)\\)").matcher(String.valueOf(c.q("$filter")));
                List<Object> found = m.matches() ? c.list(bpmKind(c.g(1)), m.group(2), m.group(1).replace("''", "'"), true, r -> r) : List.of();
                return c.r(200, J.obj("d", J.obj("results", found)));
            })
            .on("PUT", "/0/ServiceModel/EntityDataService\\.svc/(\\w+)Collection\\(guid'([^']+)'\\)/Data", c -> {
                c.putFile();
                return c.r(204, "");
            });

        // ---------- Close.io (app.close.io): Basic base64(<API key>:).
        crm("closeiocrm", c -> { String[] b = c.basic(); return b != null && c.valid(b[0]); },
                c -> c.r(401, "{\"error\":\"Unauthorized\"}"))
            .on("GET", "/api/v1/me/?", c -> c.r(200, J.obj("id", "user_1", "email", c.user)))
            .on("POST", "/api/v1/lead/?", c -> c.r(200, c.rec("leads", c.put("leads", c.json()))));

        // ---------- Bitrix24 (webhook URL <portal>/rest/<user id>/<key>/): the key is the password.
        String rest = "/rest/(\\d+)/([^/]+)/";
        crm("bitrix24", c -> c.valid(c.g(2)),
                c -> c.r(401, "{\"error\":\"INVALID_CREDENTIALS\",\"error_description\":\"Invalid request credentials\"}"))
            .on("GET|POST", rest + "profile/?", c -> c.r(200, J.obj("result", J.obj("ID", c.g(1), "ADMIN", true, "NAME", c.user))))
            .on("GET|POST", rest + "crm\\.(lead|contact)\\.add/?", c -> c.r(200,
                    J.obj("result", c.put(c.g(3) + "s", c.mapOf(c.formRecord().get("fields"))))))
            .on("GET|POST", rest + "crm\\.(lead|contact)\\.update/?", c -> {
                Map<String, Object> r = c.get(c.g(3) + "s", c.f("id"));
                if (r == null) return c.r(400, "{\"error\":\"\",\"error_description\":\"Not found\"}");
                r.putAll(c.mapOf(c.formRecord().get("fields")));
                return c.r(200, "{\"result\":true}");
            })
            .on("GET|POST", rest + "crm\\.company\\.list/?", c -> {
                List<Object> found = c.list("organisations", "TITLE", c.f("filter[%TITLE]"), true,
                        r -> J.obj("ID", String.valueOf(r.get("id")), "TITLE", r.get("TITLE")));
                return c.r(200, J.obj("result", found, "total", found.size()));
            })
            .on("GET|POST", rest + "crm\\.company\\.add/?", c -> c.r(200,
                    J.obj("result", c.put("organisations", c.mapOf(c.formRecord().get("fields"))))))
            .on("GET|POST", rest + "disk\\.storage\\.getlist/?", c -> c.r(200, J.obj("result",
                    List.of(J.obj("ID", "1", "NAME", "My drive", "ENTITY_TYPE", "user", "ENTITY_ID", c.g(1), "ROOT_OBJECT_ID", "1")), "total", 1)))
            .on("GET|POST", rest + "disk\\.folder\\.getchildren/?", c -> {
                List<Object> found = c.list("folders", "NAME", c.f("filter[NAME]"), false, r -> J.obj("ID", String.valueOf(r.get("id")), "NAME", r.get("NAME"), "TYPE", "folder"));
                return c.r(200, J.obj("result", found, "total", found.size()));
            })
            .on("GET|POST", rest + "disk\\.folder\\.addsubfolder/?", c -> c.r(200, J.obj("result",
                    J.obj("ID", c.put("folders", c.mapOf(c.formRecord().get("data"))), "TYPE", "folder"))))
            .on("GET|POST", rest + "disk\\.folder\\.uploadfile/?", c -> {
                Map<String, Object> f = c.formRecord();
                Object b64 = J.at(f, "fileContent", "1");
                Map<String, Object> rec = J.obj("folder", f.get("id"), "name", J.at(f, "data", "NAME"),
                        "size", b64 == null ? 0 : Base64.getMimeDecoder().decode(String.valueOf(b64)).length);
                long id = c.put("files", rec);
                return c.r(200, J.obj("result", J.obj("ID", id, "NAME", rec.get("name"), "DETAIL_URL", c.base() + "/docs/file/" + id)));
            });
    }

    static String bpmKind(String collection) {
        switch (collection) {
            case "Lead": return "leads";
            case "Contact": return "contacts";
            case "Account": return "organisations";
            case "FileLead": case "ContactFile": return "files";
            default: return collection;
        }
    }

    static String dynKind(String set) {
        switch (set) {
            case "Lead": return "leads";
            case "Contact": return "contacts";
            case "Account": return "organisations";
            default: return "notes";
        }
    }

    static String sfKind(String sobject) {
        switch (sobject.toLowerCase(Locale.ROOT)) {
            case "lead": return "leads";
            case "contact": return "contacts";
            case "account": return "organisations";
            case "attachment": return "files";
            default: return sobject.toLowerCase(Locale.ROOT);
        }
    }

    static String sfId(String sobject, long id) {
        String prefix = Map.of("leads", "00Q", "contacts", "003", "organisations", "001", "files", "00P").getOrDefault(sfKind(sobject), "a00");
        return prefix + String.format("%012d", id);
    }

    static String guid(long id) { return String.format("00000000-0000-0000-0000-%012d", id); }

    /** A field list: keys (first is the field name, second the label), then the fixed values of the other keys, then "name:Label" items. */
    static List<Object> fields(String keys, Object... spec) {
        String[] k = keys.split(",");
        int fixed = k.length - 2;
        List<Object> out = new ArrayList<>();
        for (int i = fixed; i < spec.length; i++) {
            String[] nl = ((String) spec[i]).split(":", 2);
            Map<String, Object> f = new LinkedHashMap<>();
            f.put(k[0], nl[0]);
            f.put(k[1], nl[1]);
            for (int j = 0; j < fixed; j++) if (spec[j] != null) f.put(k[j + 2], spec[j]);
            out.add(f);
        }
        return out;
    }

    /** OroCRM WSSE: PasswordDigest = base64(sha1(nonce + created + API key)), nonce sent base64-encoded. */
    static boolean wsse(Call c) throws Exception {
        String h = c.h("X-WSSE");
        if (h == null) return false;
        Map<String, String> v = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(h);
        while (m.find()) v.put(m.group(1), m.group(2));
        if (!c.user.equals(v.get("Username")) || v.get("Nonce") == null) return false;
        String nonce = new String(Base64.getDecoder().decode(v.get("Nonce")), StandardCharsets.UTF_8);
        for (String secret : c.secrets()) {
            byte[] sha = MessageDigest.getInstance("SHA-1").digest((nonce + v.get("Created") + secret).getBytes(StandardCharsets.UTF_8));
            if (Base64.getEncoder().encodeToString(sha).equals(v.get("PasswordDigest"))) return true;
        }
        return false;
    }

    /** vtiger webservice.php: getchallenge, login, create, describe. */
    static Resp vtiger(Call c) throws Exception {
        String op = String.valueOf(c.f("operation"));
        Resp fail = c.r(200, "{\"success\":false,\"error\":{\"code\":\"INVALID_USER_CREDENTIALS\",\"message\":\"Invalid username or password\"}}");
        switch (op) {
            case "getchallenge": {
                if (!c.user.equals(c.f("username"))) return fail;
                String t = c.issue();
                c.s.challenges.add(t);
                long now = System.currentTimeMillis() / 1000;
                return c.r(200, J.obj("success", true, "result", J.obj("token", t, "serverTime", now, "expireTime", now + 300)));
            }
            case "login":
                if (!c.user.equals(c.f("username"))) return fail;
                for (String t : c.s.challenges)
                    if (md5(t + c.s.password).equals(c.f("accessKey")))
                        return c.r(200, J.obj("success", true, "result", J.obj("sessionName", c.issue(), "userId", "19x1", "version", "0.22", "vtigerVersion", "7.1.0")));
                return c.r(200, "{\"success\":false,\"error\":{\"code\":\"INVALID_AUTH_TOKEN\",\"message\":\"Specified token is invalid or expired\"}}");
            default:
                break;
        }
        if (!c.valid(c.f("sessionName")))
            return c.r(200, "{\"success\":false,\"error\":{\"code\":\"INVALID_SESSIONID\",\"message\":\"Session Identifier provided is Invalid\"}}");
        String module = String.valueOf(c.f("elementType"));
        String kind = module.equals("Accounts") ? "organisations" : module.toLowerCase(Locale.ROOT);
        switch (op) {
            case "create": {
                long id = c.put(kind, J.parseObj(c.f("element")));
                Map<String, Object> rec = J.copy(c.get(kind, id));
                rec.put("id", (module.equals("Contacts") ? "12x" : module.equals("Accounts") ? "11x" : "10x") + id);
                return c.r(200, J.obj("success", true, "result", rec));
            }
            case "describe":
                return c.r(200, J.obj("success", true, "result", J.obj("label", module, "name", module, "createable", true, "fields", fields(
                        "name,label,mandatory,default,type", false, "", J.obj("name", "string"),
                        "firstname:First Name", "lastname:Last Name", "company:Company", "email:Email",
                        "cf_851:Card source", "cf_853:Met at"))));
            default:
                return c.r(404, J.obj("success", false, "error", J.obj("code", "UNKNOWN_OPERATION", "message", "Unknown operation " + op)));
        }
    }

    /** Sugar/Suite REST v4_1: login, set_entry, search_by_module, get_module_fields, set_note_attachment. */
    static Resp suite(Call c) throws Exception {
        String method = String.valueOf(c.f("method"));
        Map<String, Object> rest = J.parseObj(c.f("rest_data"));
        if (method.equals("login")) {
            Object name = J.at(rest, "user_auth", "user_name"), pwd = J.at(rest, "user_auth", "password");
            if (!c.user.equals(name) || !md5(c.s.password).equals(pwd))
                return c.r(200, "{\"name\":\"Invalid Login\",\"number\":10,\"description\":\"Login attempt failed please check the username and password\"}");
            return c.r(200, J.obj("id", c.issue(), "module_name", "Users", "name_value_list",
                    J.obj("user_id", J.obj("name", "user_id", "value", "1"), "user_name", J.obj("name", "user_name", "value", c.user))));
        }
        if (!c.valid((String) rest.get("session")))
            return c.r(200, "{\"name\":\"Invalid Session ID\",\"number\":11,\"description\":\"The session ID is invalid\"}");
        Object module = rest.containsKey("module") ? rest.get("module") : rest.get("module_name");
        switch (method) {
            case "set_entry": {
                String kind = suiteKind(String.valueOf(module));
                Map<String, Object> rec = new LinkedHashMap<>();
                Object nvl = rest.get("name_value_list");
                if (nvl instanceof Map) rec.putAll(c.mapOf(nvl));
                else if (nvl instanceof List) for (Object o : (List<?>) nvl) rec.put(String.valueOf(J.at(o, "name")), J.at(o, "value"));
                long id = c.put(kind, rec);
                return c.r(200, J.obj("id", guid(id), "entry_list", rec));
            }
            case "search_by_module": {
                List<Object> lists = new ArrayList<>();
                for (Object m : (List<?>) rest.get("modules"))
                    lists.add(J.obj("name", m, "records", c.list(suiteKind(String.valueOf(m)), "name", (String) rest.get("search_string"), true,
                            r -> J.obj("id", J.obj("name", "id", "value", guid((Long) r.get("id"))), "name", J.obj("name", "name", "value", r.get("name"))))));
                return c.r(200, J.obj("entry_list", lists));
            }
            case "get_module_fields": {
                Map<String, Object> mf = new LinkedHashMap<>();
                for (Object f : fields("name,label,type,required,calculated", "varchar", 0, false,
                        "first_name:First Name", "last_name:Last Name", "title:Title", "phone_work:Office Phone",
                        "phone_mobile:Mobile", "phone_home:Home Phone", "phone_fax:Fax", "department:Department", "email1:Email Address",
                        "primary_address_street:Primary Address Street", "primary_address_city:Primary Address City",
                        "primary_address_state:Primary Address State", "primary_address_postalcode:Primary Address Postal Code",
                        "primary_address_country:Primary Address Country", "lead_source:Lead Source",
                        "account_name:Account Name", "website:Website", "description:Description", "bcr_note_c:BCR Note"))
                    mf.put(String.valueOf(((Map<?, ?>) f).get("name")), f);
                return c.r(200, J.obj("module_name", module, "table_name", String.valueOf(module).toLowerCase(Locale.ROOT), "module_fields", mf));
            }
            case "set_note_attachment": {
                Map<String, Object> note = c.mapOf(rest.get("note"));
                String b64 = (String) note.remove("file");
                note.put("size", b64 == null ? 0 : Base64.getMimeDecoder().decode(b64).length);
                c.put("files", note);
                return c.r(200, J.obj("id", note.get("id")));
            }
            default:
                return c.r(404, J.obj("name", "Unknown method", "number", 404, "description", "Unknown method " + method));
        }
    }

    static String suiteKind(String module) {
        switch (module) {
            case "Accounts": return "organisations";
            case "Leads": return "leads";
            case "Contacts": return "contacts";
            case "Notes": return "notes";
            default: return module.toLowerCase(Locale.ROOT);
        }
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** Infusionsoft XML-RPC: DataService.getAppSetting / add / query. */
    static Resp xmlRpc(Call c) throws Exception {
        Element call = c.xmlDoc();
        String method = J.text(J.child(call, "methodName"));
        List<Object> params = new ArrayList<>();
        Element ps = J.child(call, "params");
        if (ps != null) for (Element p : J.children(ps, "param")) params.add(XmlRpc.value(J.child(p, "value")));
        String kind = params.size() > 1 && "Company".equals(params.get(1)) ? "organisations" : "contacts";
        switch (method) {
            case "DataService.echo":
                return c.xml(200, XmlRpc.response("<string>" + params.get(0) + "</string>"));
            case "DataService.getAppSetting":
                return new Resp(200, XmlRpc.response("<string>1,2,3,4,5</string>"), "text/xml",
                        Map.of("Set-Cookie", "app=" + c.issue() + "; path=/"));
            case "DataService.add": {
                long id = c.put(kind, c.mapOf(params.get(2)));
                return c.xml(200, XmlRpc.response("<i4>" + id + "</i4>"));
            }
            case "DataService.query": {
                Map<String, Object> q = c.mapOf(params.size() > 4 ? params.get(4) : null);
                String field = q.isEmpty() ? "" : q.keySet().iterator().next();
                StringBuilder sb = new StringBuilder("<array><data>");
                for (Object r : c.list(kind, field, String.valueOf(q.get(field)), false, r -> r))
                    sb.append("<value><struct><member><name>Id</name><value><i4>").append(((Map<?, ?>) r).get("id"))
                            .append("</i4></value></member></struct></value>");
                return c.xml(200, XmlRpc.response(sb.append("</data></array>").toString()));
            }
            default:
                return c.xml(200, "<?xml version=\"1.0\"?><methodResponse><fault><value><struct><member><name>faultCode</name><value><i4>-1</i4></value></member>"
                        + "<member><name>faultString</name><value>No such handler: " + method + "</value></member></struct></value></fault></methodResponse>");
        }
    }

    // ------------------------------------------------------------------ server

    final String user;
    final String password;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    final Set<String> challenges = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, List<Map<String, Object>>>> store = new TreeMap<>();
    private long nextId = 100;
    private HttpServer http;
    private final Map<String, HttpServer> typeServers = new LinkedHashMap<>();
    private final Map<Integer, String> typeByPort = new ConcurrentHashMap<>();
    private HttpsServer https;
    private ExecutorService pool;
    private Path certDir;

    CrmServer(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** HTTP on port (0 = any) and, if httpsPort >= 0, HTTPS for the hard-coded hosts with a certificate in certDir. */
    public static CrmServer start(int port, int httpsPort, String user, String password, Path certDir) throws Exception {
        CrmServer s = new CrmServer(user, password);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "crm-stand-in");
            t.setDaemon(true);
            return t;
        });
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        s.http.createContext("/", s::exchange);
        s.http.setExecutor(s.pool);
        s.http.start();
        // one more port per CRM type: Crm keeps only scheme://host[:port] of a URL setting, so a path prefix would be lost
        List<String> types = new ArrayList<>(APIS.keySet());
        Collections.addAll(types, "sugarcrm", "fibrecrm");
        for (int i = 0; i < types.size(); i++) {
            HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port == 0 ? 0 : port + 1 + i), 50);
            h.createContext("/", s::exchange);
            h.setExecutor(s.pool);
            h.start();
            s.typeServers.put(types.get(i), h);
            s.typeByPort.put(h.getAddress().getPort(), types.get(i));
        }
        if (httpsPort >= 0) {
            s.certDir = certDir != null ? certDir : Https.DIR;
            s.https = Https.start("127.0.0.1", httpsPort, s.certDir, s::exchange, s.pool);
        }
        return s;
    }

    public void stop() {
        http.stop(0);
        for (HttpServer h : typeServers.values()) h.stop(0);
        if (https != null) https.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    public int httpsPort() { return https == null ? -1 : https.getAddress().getPort(); }

    /** The plain HTTP address of one CRM type (its own port), for the CRM URL or the crm table's def_url. */
    public String url(String crmType) { return "http://127.0.0.1:" + typeServers.get(crmType).getAddress().getPort(); }

    /** A copy of the records of one kind ("leads", "contacts", "organisations", "notes", "files", ...) of one CRM. */
    public synchronized List<Map<String, Object>> stored(String crmType, String kind) {
        List<Map<String, Object>> l = store.getOrDefault(crmType, Map.of()).get(kind);
        return l == null ? List.of() : J.copy(l);
    }

    /** Everything stored, as GET /_stored shows it. */
    public synchronized String storedJson() { return J.w(J.shorten(store)); }

    private void exchange(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            resp = dispatch(ex);
        } catch (Exception e) {
            resp = new Resp(500, J.w(J.obj("error", "stand-in failure", "message", String.valueOf(e))), "application/json", Map.of());
        }
        byte[] body = resp.body.getBytes(StandardCharsets.UTF_8);
        if (resp.contentType != null) ex.getResponseHeaders().set("Content-Type", resp.contentType);
        for (Map.Entry<String, String> h : resp.headers.entrySet()) ex.getResponseHeaders().add(h.getKey().trim(), h.getValue());
        ex.sendResponseHeaders(resp.status, resp.status == 204 || body.length == 0 ? -1 : body.length);
        if (resp.status != 204 && body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }

    private Resp dispatch(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
        String type = HOSTS.get(host);
        if (type == null) type = typeByPort.get(ex.getLocalAddress().getPort());
        if (type == null && !(ex instanceof com.sun.net.httpserver.HttpsExchange)) {
            if (path.equals("/_stored") && ex.getRequestMethod().equals("GET")) return new Resp(200, storedJson(), "application/json", Map.of());
            Matcher m = Pattern.compile("/([^/]+)(/.*)?").matcher(path);
            if (path.startsWith("/rest/")) type = "bitrix24"; // a webhook is <portal>/rest/<user id>/<key>/
            else if (m.matches()) {
                type = m.group(1);
                path = m.group(2) == null ? "/" : m.group(2);
            }
        }
        String prefix = path.equals(ex.getRequestURI().getRawPath()) ? "" : "/" + type;
        Api api = type == null ? null : APIS.get(alias(type));
        if (api == null) return notFound(ex);
        String decoded = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
        for (Route route : api.routes) {
            if (!ex.getRequestMethod().matches(route.method)) continue;
            Matcher m = route.path.matcher(decoded);
            if (!m.matches()) continue;
            Call c = new Call(this, ex, type, prefix, m);
            if (!route.open && !api.auth.ok(c)) return api.deny.handle(c);
            return route.h.handle(c);
        }
        return notFound(ex);
    }

    static String alias(String type) {
        return type.equals("sugarcrm") || type.equals("fibrecrm") ? "suitecrm" : type;
    }

    private static Resp notFound(HttpExchange ex) {
        return new Resp(404, J.w(J.obj("error", "not found", "method", ex.getRequestMethod(), "path", ex.getRequestURI().toString())),
                "application/json", Map.of());
    }

    synchronized long newId() { return ++nextId; }

    synchronized long save(String crm, String kind, Map<String, Object> rec) {
        long id = newId();
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", id);
        rec.remove("id");
        r.putAll(rec);
        store.computeIfAbsent(crm, k -> new TreeMap<>()).computeIfAbsent(kind, k -> new ArrayList<>()).add(r);
        return id;
    }

    synchronized List<Map<String, Object>> records(String crm, String kind) {
        return store.getOrDefault(crm, Map.of()).getOrDefault(kind, List.of());
    }

    // ------------------------------------------------------------------ one request

    static final class Call {
        final CrmServer s;
        final HttpExchange ex;
        final String crm;
        final String prefix;
        final Matcher m;
        final String user;
        final byte[] body;
        private Object json;
        private Map<String, List<String>> form;

        Call(CrmServer s, HttpExchange ex, String crm, String prefix, Matcher m) throws IOException {
            this.s = s;
            this.ex = ex;
            this.crm = crm;
            this.prefix = prefix;
            this.m = m;
            this.user = s.user;
            this.body = ex.getRequestBody().readAllBytes();
        }

        String g(int i) { return m.group(i); }

        String rawQuery() { return ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery(); }

        String q(String k) { List<String> l = Form.parse(rawQuery()).get(k); return l == null ? null : l.get(0); }

        String h(String k) { return ex.getRequestHeaders().getFirst(k); }

        String bodyText() { return new String(body, StandardCharsets.UTF_8); }

        boolean isMultipart() { String ct = h("Content-Type"); return ct != null && ct.startsWith("multipart/"); }

        /** A form field from the body (urlencoded, whatever the content type says) or the query. */
        String f(String k) {
            if (form == null) {
                form = isMultipart() ? Multipart.fields(this) : Form.parse(bodyText().trim());
                Form.parse(rawQuery()).forEach((key, v) -> form.computeIfAbsent(key, x -> new ArrayList<>()).addAll(v));
            }
            List<String> l = form.get(k);
            return l == null ? null : l.get(0);
        }

        /** Body and query form fields, brackets made nested: fields[PHONE][0][VALUE]=1 -> {fields={PHONE={0={VALUE=1}}}}. */
        Map<String, Object> formRecord(String... drop) {
            f("");
            Map<String, Object> r = Form.nest(form);
            for (String d : drop) r.remove(d);
            return r;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> json() throws Exception {
            if (json == null) json = J.parse(bodyText());
            return (Map<String, Object>) json;
        }

        Object jsonAny() throws Exception {
            if (json == null) json = J.parse(bodyText());
            return json;
        }

        /** An object inside the JSON body. */
        Map<String, Object> map(String key) throws Exception { return mapOf(json().get(key)); }

        @SuppressWarnings("unchecked")
        Map<String, Object> mapOf(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

        Element xmlDoc() throws Exception {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        }

        /** The XML body as {root={child=text, ...}}. */
        Map<String, Object> xmlRecord() throws Exception {
            Element root = xmlDoc();
            return J.obj(root.getTagName(), J.xmlValue(root));
        }

        String cookie(String name) {
            for (String line : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String part : line.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) return kv[1];
                }
            return null;
        }

        String bearer() {
            String a = h("Authorization");
            return a != null && a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : null;
        }

        /** Basic credentials as {name, password}; password "" when the value has no colon (API key only). */
        String[] basic() {
            String a = h("Authorization");
            if (a == null || !a.regionMatches(true, 0, "Basic ", 0, 6)) return null;
            String v = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8);
            int i = v.indexOf(':');
            return i < 0 ? new String[]{v, ""} : new String[]{v.substring(0, i), v.substring(i + 1)};
        }

        /** The password (API key, webhook key, token entered by the user) or a token this server issued. */
        boolean valid(String secret) { return secret != null && (secret.equals(s.password) || s.tokens.contains(secret)); }

        /** Every secret that counts as valid: the password and the issued tokens. */
        List<String> secrets() {
            List<String> l = new ArrayList<>(s.tokens);
            l.add(s.password);
            return l;
        }

        boolean user(String name, String pwd) { return s.user.equals(name) && s.password.equals(pwd); }

        String issue() {
            String t = "tok" + s.newId() + Long.toHexString(System.nanoTime());
            s.tokens.add(t);
            return t;
        }

        /** The address this CRM was reached at (scheme, host and the type prefix if there was one). */
        String base() { return (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + h("Host") + prefix; }

        long put(String kind, Map<String, Object> rec) { return s.save(crm, kind, rec); }

        /** Stores the (first) file of a multipart body with its other fields. */
        long putFile() {
            Map<String, Object> rec = Multipart.file(this);
            return put("files", rec);
        }

        Map<String, Object> get(String kind, Object id) {
            synchronized (s) {
                for (Map<String, Object> r : s.records(crm, kind)) if (String.valueOf(r.get("id")).equals(String.valueOf(id))) return r;
            }
            return null;
        }

        /** A copy of all records of a kind. */
        List<Map<String, Object>> all(String kind) {
            synchronized (s) {
                return J.copy(s.records(crm, kind));
            }
        }

        /** The record with its id, for answers. */
        Map<String, Object> rec(String kind, long id) { return get(kind, id); }

        /** Records of a kind whose field equals (or contains) value, case-insensitive, each shaped by fn. */
        List<Object> list(String kind, String field, String value, boolean contains, java.util.function.Function<Map<String, Object>, Object> fn) {
            List<Object> out = new ArrayList<>();
            if (value == null) return out;
            String v = value.trim().toLowerCase(Locale.ROOT);
            synchronized (s) {
                for (Map<String, Object> r : s.records(crm, kind)) {
                    Object f = r.get(field);
                    if (f == null) continue;
                    String fv = String.valueOf(f).trim().toLowerCase(Locale.ROOT);
                    if (contains ? fv.contains(v) : fv.equals(v)) out.add(fn.apply(r));
                }
            }
            return out;
        }

        Resp r(int status, Object body) {
            return new Resp(status, body instanceof String ? (String) body : J.w(body), "application/json", Map.of());
        }

        Resp xml(int status, String body) { return new Resp(status, body, "application/xml", Map.of()); }
    }

    // ------------------------------------------------------------------ bodies

    static final class Form {
        static Map<String, List<String>> parse(String s) {
            Map<String, List<String>> out = new LinkedHashMap<>();
            if (s == null || s.isEmpty()) return out;
            for (String part : s.split("&")) {
                if (part.isEmpty()) continue;
                String[] kv = part.split("=", 2);
                out.computeIfAbsent(dec(kv[0]), k -> new ArrayList<>()).add(kv.length > 1 ? dec(kv[1]) : "");
            }
            return out;
        }

        static String dec(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> nest(Map<String, List<String>> form) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : form.entrySet()) {
                List<String> keys = new ArrayList<>();
                Matcher km = Pattern.compile("^([^\\[]*)|\\[([^\\]]*)\\]").matcher(e.getKey());
                while (km.find()) keys.add(km.group(1) != null ? km.group(1) : km.group(2));
                Map<String, Object> at = out;
                for (int i = 0; i < keys.size() - 1; i++) {
                    Object next = at.get(keys.get(i));
                    if (!(next instanceof Map)) {
                        next = new LinkedHashMap<String, Object>();
                        at.put(keys.get(i), next);
                    }
                    at = (Map<String, Object>) next;
                }
                String last = keys.get(keys.size() - 1);
                List<String> v = e.getValue();
                if (last.isEmpty() && keys.size() > 1) {
                    at.clear();
                    at.put("", v);
                } else at.put(last, v.size() == 1 ? v.get(0) : new ArrayList<Object>(v));
            }
            return out;
        }
    }

    static final class Multipart {
        /** Parts as {name, filename, content-type, bytes}. */
        static List<Map<String, Object>> parts(Call c) {
            List<Map<String, Object>> out = new ArrayList<>();
            String ct = c.h("Content-Type");
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct == null ? "" : ct);
            if (!bm.find()) return out;
            byte[] sep = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            String all = new String(c.body, StandardCharsets.ISO_8859_1);
            String s = new String(sep, StandardCharsets.ISO_8859_1);
            int at = all.indexOf(s);
            while (at >= 0) {
                int start = at + s.length();
                if (all.startsWith("--", start)) break;
                int next = all.indexOf(s, start);
                if (next < 0) break;
                String part = all.substring(start, next);
                int hdrEnd = part.indexOf("\r\n\r\n");
                if (hdrEnd >= 0) {
                    String hdr = part.substring(0, hdrEnd);
                    String data = part.substring(hdrEnd + 4);
                    if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                    Map<String, Object> p = new LinkedHashMap<>();
                    Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(hdr);
                    p.put("name", nm.find() ? nm.group(1) : "");
                    Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(hdr);
                    if (fm.find()) p.put("filename", fm.group(1));
                    Matcher tm = Pattern.compile("(?i)content-type: *([^\r\n]+)").matcher(hdr);
                    if (tm.find()) p.put("content-type", tm.group(1));
                    p.put("bytes", data.getBytes(StandardCharsets.ISO_8859_1));
                    out.add(p);
                }
                at = next;
            }
            return out;
        }

        static Map<String, List<String>> fields(Call c) {
            // RestClient writes its urlencoded params before the first boundary
            String all = new String(c.body, StandardCharsets.ISO_8859_1);
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(c.h("Content-Type"));
            int first = bm.find() ? all.indexOf("--" + bm.group(1)) : -1;
            Map<String, List<String>> out = Form.parse(first < 0 ? "" : all.substring(0, first).trim());
            for (Map<String, Object> p : parts(c))
                if (!p.containsKey("filename"))
                    out.computeIfAbsent((String) p.get("name"), k -> new ArrayList<>()).add(new String((byte[]) p.get("bytes"), StandardCharsets.UTF_8));
            return out;
        }

        /** The file of a multipart (or raw) body: name, field, size, sha-256 and the other fields. */
        static Map<String, Object> file(Call c) {
            Map<String, Object> rec = new LinkedHashMap<>();
            byte[] data = c.body;
            for (Map<String, Object> p : parts(c)) {
                if (p.containsKey("filename")) {
                    rec.put("field", p.get("name"));
                    rec.put("name", p.get("filename"));
                    if (p.get("content-type") != null) rec.put("contentType", p.get("content-type"));
                    data = (byte[]) p.get("bytes");
                } else rec.put((String) p.get("name"), new String((byte[]) p.get("bytes"), StandardCharsets.UTF_8));
            }
            rec.put("size", data.length);
            try {
                StringBuilder sb = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
                rec.put("sha256", sb.toString());
            } catch (Exception ignored) {
                // no digest
            }
            return rec;
        }
    }

    static final class XmlRpc {
        static Object value(Element v) {
            if (v == null) return null;
            Element t = J.firstElement(v);
            if (t == null) return J.text(v);
            switch (t.getTagName()) {
                case "int": case "i4": return Long.parseLong(J.text(t).trim());
                case "boolean": return "1".equals(J.text(t).trim());
                case "double": return Double.parseDouble(J.text(t).trim());
                case "struct": {
                    Map<String, Object> m = new LinkedHashMap<>();
                    for (Element mem : J.children(t, "member")) m.put(J.text(J.child(mem, "name")), value(J.child(mem, "value")));
                    return m;
                }
                case "array": {
                    List<Object> l = new ArrayList<>();
                    Element data = J.child(t, "data");
                    if (data != null) for (Element e : J.children(data, "value")) l.add(value(e));
                    return l;
                }
                default: return J.text(t);
            }
        }

        static String response(String value) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><params><param><value>" + value + "</value></param></params></methodResponse>";
        }
    }

    /** A little JSON (and XML-to-map) toolkit: Map, List, String, Long, Double, Boolean, null. */
    static final class J {
        static Map<String, Object> obj(Object... kv) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
            return m;
        }

        static List<Object> list(Object... items) { return new ArrayList<>(List.of(items)); }

        /** HubSpot [{property, value}] -> {property: value}. */
        static Map<String, Object> props(Object list) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (list instanceof List) for (Object o : (List<?>) list) m.put(String.valueOf(((Map<?, ?>) o).get("property")), ((Map<?, ?>) o).get("value"));
            return m;
        }

        /** Walks maps and lists by keys and indexes. */
        static Object at(Object o, Object... path) {
            for (Object p : path) {
                if (o instanceof Map) o = ((Map<?, ?>) o).get(p);
                else if (o instanceof List && p instanceof Integer && (Integer) p < ((List<?>) o).size()) o = ((List<?>) o).get((Integer) p);
                else return null;
            }
            return o;
        }

        @SuppressWarnings("unchecked")
        static <T> T copy(T o) {
            if (o instanceof Map) {
                Map<String, Object> m = new LinkedHashMap<>();
                ((Map<String, Object>) o).forEach((k, v) -> m.put(k, copy(v)));
                return (T) m;
            }
            if (o instanceof List) {
                List<Object> l = new ArrayList<>();
                for (Object v : (List<?>) o) l.add(copy(v));
                return (T) l;
            }
            return o;
        }

        /** Long strings (file contents) cut for display. */
        static Object shorten(Object o) {
            if (o instanceof Map) {
                Map<String, Object> m = new LinkedHashMap<>();
                ((Map<?, ?>) o).forEach((k, v) -> m.put(String.valueOf(k), shorten(v)));
                return m;
            }
            if (o instanceof List) {
                List<Object> l = new ArrayList<>();
                for (Object v : (List<?>) o) l.add(shorten(v));
                return l;
            }
            if (o instanceof String && ((String) o).length() > 300) return ((String) o).substring(0, 60) + "...(" + ((String) o).length() + " chars)";
            return o;
        }

        static String w(Object o) {
            StringBuilder sb = new StringBuilder();
            write(sb, o);
            return sb.toString();
        }

        static void write(StringBuilder sb, Object o) {
            if (o == null) sb.append("null");
            else if (o instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    str(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (o instanceof List) {
                sb.append('[');
                for (int i = 0; i < ((List<?>) o).size(); i++) {
                    if (i > 0) sb.append(',');
                    write(sb, ((List<?>) o).get(i));
                }
                sb.append(']');
            } else if (o instanceof Number || o instanceof Boolean) sb.append(o);
            else str(sb, o.toString());
        }

        static void str(StringBuilder sb, String s) {
            sb.append('"');
            for (char ch : s.toCharArray()) {
                switch (ch) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                        else sb.append(ch);
                }
            }
            sb.append('"');
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> parseObj(String s) {
            Object o = parse(s);
            return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
        }

        static Object parse(String s) {
            if (s == null || s.isBlank()) return new LinkedHashMap<String, Object>();
            int[] at = {0};
            return value(s, at);
        }

        static void ws(String s, int[] at) { while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++; }

        static Object value(String s, int[] at) {
            ws(s, at);
            char ch = s.charAt(at[0]);
            if (ch == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                at[0]++;
                ws(s, at);
                if (s.charAt(at[0]) == '}') { at[0]++; return m; }
                while (true) {
                    ws(s, at);
                    String k = (String) value(s, at);
                    ws(s, at);
                    at[0]++; // ':'
                    m.put(k, value(s, at));
                    ws(s, at);
                    if (s.charAt(at[0]++) == '}') return m;
                }
            }
            if (ch == '[') {
                List<Object> l = new ArrayList<>();
                at[0]++;
                ws(s, at);
                if (s.charAt(at[0]) == ']') { at[0]++; return l; }
                while (true) {
                    l.add(value(s, at));
                    ws(s, at);
                    if (s.charAt(at[0]++) == ']') return l;
                }
            }
            if (ch == '"') {
                StringBuilder sb = new StringBuilder();
                at[0]++;
                while (true) {
                    char c = s.charAt(at[0]++);
                    if (c == '"') return sb.toString();
                    if (c != '\\') { sb.append(c); continue; }
                    char e = s.charAt(at[0]++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16)); at[0] += 4; break;
                        default: sb.append(e);
                    }
                }
            }
            int start = at[0];
            while (at[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(at[0])) < 0) at[0]++;
            String t = s.substring(start, at[0]);
            switch (t) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default:
                    if (t.matches("-?\\d+")) return Long.parseLong(t);
                    return Double.parseDouble(t);
            }
        }

        // XML helpers
        static Element child(Element e, String name) {
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && ((Element) n).getTagName().equals(name)) return (Element) n;
            return null;
        }

        static List<Element> children(Element e, String name) {
            List<Element> out = new ArrayList<>();
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) out.add((Element) n);
            return out;
        }

        static Element firstElement(Element e) {
            List<Element> l = children(e, null);
            return l.isEmpty() ? null : l.get(0);
        }

        static String text(Element e) { return e == null ? null : e.getTextContent(); }

        /** Element -> text, or map of child name -> value (a list when a name repeats). */
        static Object xmlValue(Element e) {
            List<Element> kids = children(e, null);
            if (kids.isEmpty()) return e.getTextContent();
            Map<String, List<Object>> all = new LinkedHashMap<>();
            for (Element k : kids) all.computeIfAbsent(k.getTagName(), x -> new ArrayList<>()).add(xmlValue(k));
            Map<String, Object> m = new LinkedHashMap<>();
            all.forEach((k, v) -> m.put(k, v.size() == 1 ? v.get(0) : v));
            return m;
        }
    }

    // ------------------------------------------------------------------ command line

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>(Map.of("--port", "8080", "--https-port", "8443", "--user", "u", "--password", "p"));
        for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i], args[i + 1]);
        Path certDir = o.containsKey("--cert-dir") ? Paths.get(o.get("--cert-dir")) : null;
        CrmServer s = start(Integer.parseInt(o.get("--port")), Integer.parseInt(o.get("--https-port")), o.get("--user"), o.get("--password"), certDir);
        System.out.println("CRM stand-in: http://127.0.0.1:" + s.port() + "/<crm type>  (stored records: http://127.0.0.1:" + s.port() + "/_stored)");
        for (Map.Entry<String, HttpServer> e : s.typeServers.entrySet())
            System.out.println("  " + e.getKey() + ": " + s.url(e.getKey()));
        if (s.https != null) {
            System.out.println("HTTPS for " + String.join(", ", HOSTS.keySet()) + " on port " + s.httpsPort());
            System.out.println("  app JVM: " + Https.jvmOptions(s.certDir));
            if (s.httpsPort() != 443) System.out.println("  (hard-coded https URLs reach it only on port 443: --https-port 443)");
        }
    }
}
