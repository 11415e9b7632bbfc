// A stand-in for the CRMs' web APIs (Bitrix24, Zoho, vtiger, Sugar/Suite/Fibre, Zurmo, Act!, Insightly, OnePage,
// Salesflare, Salesforce, Megaplan, Google Sheets, Solve, Nimble, Base, Highrise, amoCRM, Apptivo, Infusionsoft,
// SalesforceIQ, HubSpot, Pipedrive, ProsperWorks, OroCRM, Freshsales, MS Dynamics, Capsule, PipelineDeals,
// Workbooks, bpm'online, Close.io) that Business Card Reader talks to: CardData.sendToCrm, Crm.crmLogin and
// CustomFields. The real services cannot be reached here; this one answers the requests the app's own code sends,
// in the shape and with the status code that the app's parser for each CRM expects.
//
// It checks the credentials it was started with (user name, password; the password also stands for an API key,
// webhook key or access token, and every token it issues at a login is accepted too), stores each lead, contact,
// organisation, note and file it receives under an id it assigns and answers searches from what it stored.
// A request it does not know gets 404, so a wrong path shows. GET /_stored shows everything stored, per CRM and kind.
//
// Addresses: CRMs whose address is a setting are served over plain HTTP under http://127.0.0.1:<port>/<crm type>
// (e.g. http://127.0.0.1:8080/suitecrm as the user's CRM URL). Hosts that the app hard-codes (HOSTS below) are
// served over HTTPS with a self-signed certificate generated at start (keytool); a run reaches them by mapping
// the names to 127.0.0.1 (-Djdk.net.hosts.file=<dir>/crm-hosts) and trusting the certificate
// (-Djavax.net.ssl.trustStore=<dir>/crm-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit).
// Hard-coded https URLs have no port, so such a run needs --https-port 443 (root may bind it).
//
//   java stubs/servers/CrmServer.java --port 8080 --https-port 443 --user u --password p [--cert-dir dir]
//
// Tests use it in-process: CrmServer.start(0, 443, "u", "p"), stored(crm, kind), stop().

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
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

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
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

    static final String STORE_PASS = "changeit";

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

    static Api crm(String type, Auth auth, Handler deny) {
        Api a = new Api(auth, deny);
        APIS.put(type, a);
        return a;
    }

    static {
        // ---------- Base (api.getbase.com): Bearer crmKey; 401 "Required access token" makes the app log in again.
        crm("basecrm", c -> c.valid(c.bearer()),
                c -> c.r(401, "{\"errors\":[{\"error\":{\"code\":\"unauthorized\",\"message\":\"Required access token\",\"details\":\"invalid token\"}}]}"))
            .open("POST", "/oauth2/token", c -> c.user(c.f("username"), c.f("password"))
                    ? c.r(200, J.obj("access_token", c.issue(), "token_type", "bearer"))
                    : c.r(401, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid credentials\"}"))
            .on("POST", "/v2/leads", c -> c.r(200, J.obj("data", c.rec("leads", c.put("leads", c.map("data"))))))
            .on("POST", "/v2/contacts", c -> {
                String kind = Boolean.TRUE.equals(c.map("data").get("is_organization")) ? "organisations" : "contacts";
                return c.r(200, J.obj("data", c.rec(kind, c.put(kind, c.map("data")))));
            })
            .on("GET", "/v2/contacts", c -> c.r(200, J.obj("items",
                    c.list("organisations", "name", c.q("name"), false, r -> J.obj("data", r)))));

        // ---------- Nimble (app.nimble.com): Bearer security key.
        crm("nimblecrm", c -> c.valid(c.bearer()), c -> c.r(401, "{\"message\":\"Unauthorized\",\"code\":401}"))
            .on("POST", "/api/v1/contact", c -> {
                Map<String, Object> m = c.map("fields");
                m.put("record_type", c.json().get("record_type"));
                return c.r(201, c.rec("contacts", c.put("contacts", m)));
            });

        // ---------- Capsule (api.capsulecrm.com): Bearer security key.
        crm("capsulecrm", c -> c.valid(c.bearer()), c -> c.r(401, "{\"message\":\"authentication failed\"}"))
            .on("POST", "/api/v2/parties", c -> c.r(201, J.obj("party", c.rec("contacts", c.put("contacts", c.map("party"))))));

        // ---------- HubSpot (api.hubapi.com): hapikey=<api key> or Bearer OAuth token.
        crm("hubspotcrm", c -> c.valid(c.q("hapikey")) || c.valid(c.bearer()),
                c -> c.r(401, "{\"status\":\"error\",\"message\":\"The API key provided is invalid.\",\"category\":\"INVALID_AUTHENTICATION\"}"))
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
            .on("GET", "/properties/v1/contacts/properties", c -> c.r(200, J.list(
                    J.obj("name", "firstname", "label", "First Name", "type", "string", "fieldType", "text", "readOnlyValue", false, "hidden", false),
                    J.obj("name", "lastname", "label", "Last Name", "type", "string", "fieldType", "text", "readOnlyValue", false, "hidden", false),
                    J.obj("name", "email", "label", "Email", "type", "string", "fieldType", "text", "readOnlyValue", false, "hidden", false),
                    J.obj("name", "company", "label", "Company Name", "type", "string", "fieldType", "text", "readOnlyValue", false, "hidden", false),
                    J.obj("name", "jobtitle", "label", "Job Title", "type", "string", "fieldType", "text", "readOnlyValue", false, "hidden", false),
                    J.obj("name", "phone", "label", "Phone Number", "type", "string", "fieldType", "phonenumber", "readOnlyValue", false, "hidden", false),
                    J.obj("name", "website", "label", "Website URL", "type", "string", "fieldType", "text", "readOnlyValue", false, "hidden", false),
                    J.obj("name", "message", "label", "Message", "type", "string", "fieldType", "textarea", "readOnlyValue", false, "hidden", false))));

        // ---------- ProsperWorks / Copper (api.prosperworks.com): X-PW-UserEmail = user, X-PW-AccessToken = key.
        crm("prosperworkscrm", c -> c.user.equals(c.h("X-PW-UserEmail")) && c.valid(c.h("X-PW-AccessToken")),
                c -> c.r(401, "{\"success\":false,\"status\":401,\"message\":\"Invalid user or access token\"}"))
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
                String session = c.issue();
                return new Resp(200, J.w(J.obj("success", true, "authenticity_token", c.issue(), "my_contact_id", 11, "user_id", 11,
                        "database_id", 1, "default_database_id", 1, "databases", List.of(J.obj("id", 1, "name", "Stand-in")))),
                        "application/json", Map.of("Set-Cookie", "Workbooks-Session=" + session + "; path=/"));
            })
            .on("PUT|POST", "/crm/(sales_leads|people)\\.api", c -> {
                String kind = c.g(1).equals("people") ? "contacts" : "leads";
                long id = c.put(kind, c.formRecord());
                return c.r(200, J.obj("success", true, "affected_objects", List.of(J.obj("id", id, "lock_version", 0))));
            })
            .on("PUT|POST", "/(notes|external_link_notes)\\.api", c -> c.r(200,
                    J.obj("success", true, "affected_objects", List.of(J.obj("id", c.put("notes", c.formRecord()))))))
            .on("GET", "/crm/organisations\\.api", c -> {
                List<Object> found = c.list("organisations", "name", c.q("_fc[]"), false, r -> J.obj("id", r.get("id"), "name", r.get("name")));
                return c.r(200, J.obj("success", true, "total", found.size(), "data", found));
            })
            .on("POST", "/crm/organisations\\.api", c -> c.r(200,
                    J.obj("success", true, "data", J.obj("id", c.put("organisations", c.formRecord())))));

        // ---------- Infusionsoft (api.infusionsoft.com): XML-RPC with ?access_token=<security key>; refresh at /token.
        crm("infusioncrm", c -> c.path.equals("/token") || c.valid(c.q("access_token")),
                c -> c.r(401, "{\"fault\":{\"faultstring\":\"Invalid Access Token\",\"detail\":{\"errorcode\":\"keymanagement.service.invalid_access_token\"}}}"))
            .on("POST", "/token", c -> c.valid(c.f("refresh_token"))
                    ? c.r(200, J.obj("access_token", c.issue(), "refresh_token", c.issue(), "token_type", "bearer", "expires_in", 86400))
                    : c.r(400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid refresh token\"}"))
            .on("POST", "/crm/xmlrpc/v1", CrmServer::xmlRpc);

        // ---------- Google Sheets (sheets.googleapis.com): Bearer OAuth token.
        crm("googlesheet", c -> c.valid(c.bearer()),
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
                    Map<?, ?> add = (Map<?, ?>) ((Map<?, ?>) q).get("addSheet");
                    if (add == null) continue;
                    Map<String, Object> rec = J.obj("spreadsheetId", c.g(1), "properties", add.get("properties"));
                    c.put("sheets", rec);
                    replies.add(J.obj("addSheet", J.obj("properties", add.get("properties"))));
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

        // ---------- Zurmo (user URL): ZURMO_SESSION_ID / ZURMO_TOKEN headers from the login.
        crm("zurmocrm", c -> c.path.endsWith("/zurmo/api/login") || c.valid(c.h("ZURMO_SESSION_ID")) && c.valid(c.h("ZURMO_TOKEN")),
                c -> c.r(200, "{\"status\":\"FAILURE\",\"data\":null,\"message\":\"Sign in required.\",\"errors\":null}"))
            .on("POST", "/index\\.php/zurmo/api/login", c -> c.user(c.h("ZURMO_AUTH_USERNAME"), c.h("ZURMO_AUTH_PASSWORD"))
                    ? c.r(200, J.obj("status", "SUCCESS", "data", J.obj("sessionId", c.issue(), "token", c.issue()), "message", null, "errors", null))
                    : c.r(200, "{\"status\":\"FAILURE\",\"data\":null,\"message\":\"Invalid username or password.\",\"errors\":null}"))
            .on("POST", "/index\\.php/(leads|contacts)/contact/api/create", c -> {
                Map<String, Object> rec = c.mapOf(c.formRecord().get("data"));
                return c.r(200, J.obj("status", "SUCCESS", "data", c.rec(c.g(1), c.put(c.g(1), rec)), "message", null, "errors", null));
            });

        // ---------- Megaplan (user URL): Bearer crmKey from /api/v3/auth/access_token.
        crm("megaplancrm", c -> c.path.equals("/api/v3/auth/access_token") || c.valid(c.bearer()),
                c -> c.r(401, "{\"meta\":{\"status\":401,\"errors\":[{\"fields\":null,\"message\":\"Unauthorized\"}]},\"data\":null}"))
            .on("POST", "/api/v3/auth/access_token", c -> c.user(c.f("username"), c.f("password"))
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
                Map<String, Object> filter = J.parseObj(URLDecoder.decode(c.rawQuery(), StandardCharsets.UTF_8));
                String name = (String) J.at(filter, "filter", "config", "termGroup", "terms", 0, "value");
                return c.r(200, J.obj("meta", J.obj("status", 200), "data", c.list("organisations", "name", name, false, r -> r)));
            })
            .on("POST", "/api/file", c -> c.r(200, J.obj("meta", J.obj("status", 200), "data", List.of(J.obj("id", c.putFile())))));

        // ---------- Highrise (user URL): Basic <token>:<password>, token from me.xml with Basic <user>:<password>.
        crm("highrisecrm", c -> {
                String[] b = c.basic();
                return b != null && (c.path.equals("/me.xml") ? c.user(b[0], b[1]) : c.valid(b[0]));
            }, c -> c.xml(401, "<errors><error>Access denied</error></errors>"))
            .on("GET", "/me\\.xml", c -> c.xml(200, "<user><id type=\"integer\">1</id><email-address>" + c.user
                    + "</email-address><token>" + c.issue() + "</token></user>"))
            .on("POST", "/people\\.xml", c -> {
                Map<String, Object> rec = c.mapOf(c.xmlRecord().get("person"));
                long id = c.put("contacts", rec);
                return c.xml(201, "<person><id type=\"integer\">" + id + "</id></person>");
            });

        // ---------- bpm'online / Creatio (user URL): cookie .ASPXAUTH from AuthService.svc/Login.
        crm("bpmonline", c -> c.path.endsWith("/AuthService.svc/Login") || c.valid(c.cookie(".ASPXAUTH")),
                c -> c.r(401, "{\"error\":{\"code\":\"\",\"message\":{\"lang\":\"en-US\",\"value\":\"Unauthorized\"}}}"))
            .on("POST", "/ServiceModel/AuthService\\.svc/Login", c -> {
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
                Matcher m = Pattern.compile("substringof\\('(.*)', *(\\w+)\\)").matcher(c.q("$filter") == null ? "" : c.q("$filter"));
                List<Object> found = m.matches() ? c.list(bpmKind(c.g(1)), m.group(2), m.group(1).replace("''", "'"), true, r -> r) : List.of();
                return c.r(200, J.obj("d", J.obj("results", found)));
            })
            .on("PUT", "/0/ServiceModel/EntityDataService\\.svc/(\\w+)Collection\\(guid'([^']+)'\\)/Data", c -> {
                c.putFile();
                return c.r(204, "");
            });

        // ---------- Bitrix24 (webhook URL <portal>/rest/<user id>/<key>/): the key is the password.
        crm("bitrix24", c -> c.valid(c.g(2)),
                c -> c.r(401, "{\"error\":\"INVALID_CREDENTIALS\",\"error_description\":\"Invalid request credentials\"}"))
            .on("GET|POST", "/rest/(\\d+)/([^/]+)/crm\\.(lead|contact)\\.add/?", c -> c.r(200,
                    J.obj("result", c.put(c.g(3) + "s", c.mapOf(c.formRecord().get("fields"))))))
            .on("GET|POST", "/rest/(\\d+)/([^/]+)/crm\\.(lead|contact)\\.update/?", c -> {
                Map<String, Object> r = c.get(c.g(3) + "s", c.f("id"));
                if (r == null) return c.r(400, "{\"error\":\"\",\"error_description\":\"Not found\"}");
                r.putAll(c.mapOf(c.formRecord().get("fields")));
                return c.r(200, "{\"result\":true}");
            })
            .on("GET|POST", "/rest/(\\d+)/([^/]+)/crm\\.company\\.list/?", c -> {
                List<Object> found = c.list("organisations", "TITLE", c.f("filter[%TITLE]"), true,
                        r -> J.obj("ID", String.valueOf(r.get("id")), "TITLE", r.get("TITLE")));
                return c.r(200, J.obj("result", found, "total", found.size()));
            })
            .on("GET|POST", "/rest/(\\d+)/([^/]+)/crm\\.company\\.add/?", c -> c.r(200,
                    J.obj("result", c.put("organisations", c.mapOf(c.formRecord().get("fields"))))))
            .on("GET|POST", "/rest/(\\d+)/([^/]+)/disk\\.storage\\.getlist/?", c -> c.r(200, J.obj("result",
                    List.of(J.obj("ID", "1", "NAME", "My drive", "ENTITY_TYPE", "user", "ENTITY_ID", c.g(1), "ROOT_OBJECT_ID", "1")), "total", 1)))
            .on("GET|POST", "/rest/(\\d+)/([^/]+)/disk\\.folder\\.getchildren/?", c -> {
                List<Object> found = c.list("folders", "NAME", c.f("filter[NAME]"), false, r -> J.obj("ID", String.valueOf(r.get("id")), "NAME", r.get("NAME"), "TYPE", "folder"));
                return c.r(200, J.obj("result", found, "total", found.size()));
            })
            .on("GET|POST", "/rest/(\\d+)/([^/]+)/disk\\.folder\\.addsubfolder/?", c -> c.r(200, J.obj("result",
                    J.obj("ID", c.put("folders", c.mapOf(c.formRecord().get("data"))), "TYPE", "folder"))))
            .on("GET|POST", "/rest/(\\d+)/([^/]+)/disk\\.folder\\.uploadfile/?", c -> {
                Map<String, Object> f = c.formRecord();
                Object content = f.get("fileContent");
                String b64 = content instanceof Map ? (String) ((Map<?, ?>) content).get("1") : "";
                Map<String, Object> rec = J.obj("folder", f.get("id"), "name", c.mapOf(f.get("data")).get("NAME"),
                        "size", b64 == null ? 0 : Base64.getMimeDecoder().decode(b64).length);
                long id = c.put("files", rec);
                return c.r(200, J.obj("result", J.obj("ID", id, "NAME", rec.get("name"), "DETAIL_URL", c.base() + "/docs/file/" + id)));
            });

        // ---------- Apptivo file upload (api.apptivo.com/app/dao/document): apiKey + accessKey form fields.
        crm("apptivocrm", c -> c.user(c.f("accessKey"), c.f("apiKey")) || c.user(c.q("accessKey"), c.q("apiKey")),
                c -> c.r(200, "{\"responseCode\":\"1\",\"responseMessage\":\"Invalid API key or access key\"}"))
            .on("POST", "/app/dao/document", c -> {
                Map<String, Object> f = c.formRecord();
                String b64 = (String) f.remove("encodedDocStr");
                f.remove("apiKey");
                f.remove("accessKey");
                f.put("size", b64 == null ? 0 : Base64.getMimeDecoder().decode(b64).length);
                return c.r(200, J.obj("responseCode", "0", "documentId", c.put("files", f)));
            });

        // ---------- Insightly file attachments (api.insight.ly): Basic base64(<api key>).
        crm("insightlycrm", c -> { String[] b = c.basic(); return b != null && c.valid(b[0]); }, c -> c.r(401, "{\"Message\":\"Authorization has been denied for this request.\"}"))
            .on("POST", "/v2\\.2/(Contacts|Leads)/(\\d+)/FileAttachments", c -> {
                long id = c.putFile();
                return c.r(201, J.obj("FILE_ID", id, "FILE_NAME", c.last("files").get("name")));
            });

        // ---------- Pipedrive file upload (api-proxy.pipedrive.com): Bearer security key.
        crm("pipedrivecrm", c -> c.valid(c.bearer()) || c.valid(c.q("api_token")),
                c -> c.r(401, "{\"success\":false,\"error\":\"You need to be authorized to make this request.\",\"errorCode\":401}"))
            .on("POST", "/files", c -> c.r(201, J.obj("success", true, "data", J.obj("id", c.putFile()))))
            .on("PUT", "/files/(\\d+)", c -> {
                Map<String, Object> r = c.get("files", c.g(1));
                if (r == null) return c.r(404, "{\"success\":false,\"error\":\"File not found\"}");
                r.putAll(c.json());
                return c.r(200, J.obj("success", true, "data", r));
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

    static String guid(long id) { return String.format("00000000-0000-0000-0000-%012d", id); }

    /** Infusionsoft XML-RPC: DataService.getAppSetting / add / query. */
    static Resp xmlRpc(Call c) throws Exception {
        Element call = c.xmlDoc();
        String method = J.text(J.child(call, "methodName"));
        List<Object> params = new ArrayList<>();
        Element ps = J.child(call, "params");
        if (ps != null) for (Element p : J.children(ps, "param")) params.add(XmlRpc.value(J.child(p, "value")));
        String kind = params.size() > 1 && "Company".equals(params.get(1)) ? "organisations" : "contacts";
        switch (method) {
            case "DataService.getAppSetting":
                return new Resp(200, XmlRpc.response("<string>1,2,3,4,5</string>"), "text/xml",
                        Map.of("Set-Cookie", "app=" + c.issue() + "; path=/"));
            case "DataService.add": {
                long id = c.put(kind, c.mapOf(params.get(2)));
                return c.xml(200, XmlRpc.response("<i4>" + id + "</i4>"));
            }
            case "DataService.query": {
                Map<String, Object> q = c.mapOf(params.get(4));
                String field = q.keySet().iterator().next();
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
    private final Map<String, Map<String, List<Map<String, Object>>>> store = new TreeMap<>();
    private long nextId = 100;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;
    private Path certDir;

    CrmServer(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** Plain HTTP only (CRMs whose address is a setting). */
    public static CrmServer start(int port, String user, String password) throws Exception {
        return start(port, -1, user, password, null);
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
        if (httpsPort >= 0) {
            s.certDir = certDir != null ? certDir : Paths.get(System.getProperty("java.io.tmpdir"), "crm-stand-in");
            s.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
            s.https.setHttpsConfigurator(new HttpsConfigurator(sslContext(s.certDir)));
            s.https.createContext("/", s::exchange);
            s.https.setExecutor(s.pool);
            s.https.start();
            writeHostsFile(s.certDir.resolve("crm-hosts"));
        }
        return s;
    }

    public void stop() {
        http.stop(0);
        if (https != null) https.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    public int httpsPort() { return https == null ? -1 : https.getAddress().getPort(); }

    /** The address to enter as the CRM URL of a CRM whose address is a setting. */
    public String url(String crmType) { return "http://127.0.0.1:" + port() + "/" + crmType; }

    /** The truststore (PKCS12, password "changeit") that holds the certificate of the HTTPS side. */
    public Path trustStore() { return certDir == null ? null : certDir.resolve("crm-truststore.p12"); }

    /** The hosts file that maps the hard-coded host names to 127.0.0.1. */
    public Path hostsFile() { return certDir == null ? null : certDir.resolve("crm-hosts"); }

    /** A copy of the records of one kind ("leads", "contacts", "organisations", "notes", "files", ...) of one CRM. */
    public synchronized List<Map<String, Object>> stored(String crmType, String kind) {
        List<Map<String, Object>> l = store.getOrDefault(crmType, Map.of()).get(kind);
        return l == null ? List.of() : J.copy(l);
    }

    /** Everything stored, as GET /_stored shows it. */
    public synchronized String storedJson() { return J.w(J.shorten(store)); }

    public synchronized void clear() { store.clear(); }

    /** Writes a hosts file (for -Djdk.net.hosts.file) mapping every hard-coded CRM host to 127.0.0.1. */
    public static Path writeHostsFile(Path file) throws IOException {
        StringBuilder sb = new StringBuilder("127.0.0.1 localhost\n");
        for (String h : HOSTS.keySet()) sb.append("127.0.0.1 ").append(h).append('\n');
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, sb.toString());
        return file;
    }

    /** Key and trust stores in dir, made with the JDK's keytool (reused while the host list is the same). */
    static synchronized SSLContext sslContext(Path dir) throws Exception {
        Files.createDirectories(dir);
        Path ks = dir.resolve("crm-keystore.p12"), ts = dir.resolve("crm-truststore.p12"), pem = dir.resolve("crm-cert.pem"), san = dir.resolve("crm-san.txt");
        StringBuilder names = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
        for (String h : HOSTS.keySet()) names.append(",dns:").append(h);
        if (!Files.exists(ks) || !Files.exists(ts) || !Files.exists(san) || !Files.readString(san).equals(names.toString())) {
            for (Path p : List.of(ks, ts, pem)) Files.deleteIfExists(p);
            keytool("-genkeypair", "-alias", "crm", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=CRM stand-in", "-ext", names.toString(), "-storetype", "PKCS12",
                    "-keystore", ks.toString(), "-storepass", STORE_PASS, "-keypass", STORE_PASS);
            keytool("-exportcert", "-rfc", "-alias", "crm", "-keystore", ks.toString(), "-storepass", STORE_PASS, "-file", pem.toString());
            // unencrypted certificate entries: the truststore loads with or without javax.net.ssl.trustStorePassword
            keytool("-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-J-Dkeystore.pkcs12.macAlgorithm=NONE",
                    "-importcert", "-noprompt", "-alias", "crm", "-file", pem.toString(), "-storetype", "PKCS12",
                    "-keystore", ts.toString(), "-storepass", STORE_PASS);
            Files.writeString(san, names.toString());
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { keyStore.load(in, STORE_PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        Collections.addAll(cmd, args);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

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
        if (type == null && !(ex instanceof com.sun.net.httpserver.HttpsExchange)) {
            if (path.equals("/_stored") && ex.getRequestMethod().equals("GET")) return new Resp(200, storedJson(), "application/json", Map.of());
            Matcher m = Pattern.compile("/([^/]+)(/.*)?").matcher(path);
            if (m.matches()) {
                type = m.group(1);
                path = m.group(2) == null ? "/" : m.group(2);
            }
        }
        Api api = type == null ? null : APIS.get(alias(type));
        if (api == null) return notFound(ex);
        String decoded = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
        for (Route route : api.routes) {
            if (!ex.getRequestMethod().matches(route.method)) continue;
            Matcher m = route.path.matcher(decoded);
            if (!m.matches()) continue;
            Call c = new Call(this, ex, type, decoded, m);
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
        final String path;
        final Matcher m;
        final String user;
        final byte[] body;
        private Object json;
        private Map<String, List<String>> form;

        Call(CrmServer s, HttpExchange ex, String crm, String path, Matcher m) throws IOException {
            this.s = s;
            this.ex = ex;
            this.crm = crm;
            this.path = path;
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
        Map<String, Object> formRecord() {
            f("");
            return Form.nest(form);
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

        boolean user(String name, String pwd) { return s.user.equals(name) && s.password.equals(pwd); }

        String issue() {
            String t = "tok" + s.newId() + Long.toHexString(System.nanoTime());
            s.tokens.add(t);
            return t;
        }

        String base() { return (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + h("Host") + "/" + crm; }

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

        Map<String, Object> last(String kind) {
            synchronized (s) {
                List<Map<String, Object>> l = s.records(crm, kind);
                return l.isEmpty() ? null : l.get(l.size() - 1);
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
            Object o = value(s, at);
            return o;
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
        if (s.https != null) {
            System.out.println("HTTPS for " + String.join(", ", HOSTS.keySet()) + " on port " + s.httpsPort());
            System.out.println("  app JVM: -Djdk.net.hosts.file=" + s.hostsFile().toAbsolutePath() + " -Djavax.net.ssl.trustStore="
                    + s.trustStore().toAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASS);
            if (s.httpsPort() != 443) System.out.println("  (hard-coded https URLs reach it only on port 443: --https-port 443)");
        }
    }
}
