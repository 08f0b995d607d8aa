// Stand-in for the app's web service, written for this project: a small HTTP server on 127.0.0.1
// (JDK com.sun.net.httpserver) that answers the app's multipart POST requests from its own data
// file (stubs/data/webservice.json) and from what it is sent, and serves the files it names
// (stubs/data/files/ and the attachments uploaded with create_ticket, kept in a temp folder).
package webservicestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import it.syreren.android.smypass.SmyPass.PasswordEncrypter;

/**
 * Runs a loopback HTTP server: GETs serve files below the data files folder or the upload temp
 * folder, and POSTs are split as multipart, read as JSON from the data part (or the bare body),
 * matched to a user by password hash, and answered by path name. The constructor loads the data
 * file, builds a ticket from each tickets row keyed by the ticketFields names, sets
 * nextTicketNumber past the highest number, then starts the server. After start, tickets, the
 * mobileUUID map and nextTicketNumber change only inside answer, which handle calls under
 * synchronized(this). A Ko while answering becomes a status KO reply, other failures give 500, and
 * unknown paths give 404.
 */
public class WebServiceStub {

    static final String BOUNDARY = "----BoUnDaRyPriveZo";
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A refusal: answered as status KO with this message. */
    static class Ko extends RuntimeException { Ko(String msg) { super(msg); } }

    record Part(String fileName, byte[] bytes) {}

    private final HttpServer server;
    private final ExecutorService pool;
    private final File filesDir;
    private final Path uploadDir;
    private final JSONObject data;
    private final String baseUrl;
    private final List<JSONObject> tickets = new ArrayList<>();   // output form plus "user" and "companyCode"
    private final Map<String, String> ticketByMobileUuid = new HashMap<>();
    private int nextTicketNumber;

    private WebServiceStub(int port) throws IOException, JSONException {
        File dataDir = new File(System.getProperty("webservicestub.data", "stubs/data"));
        filesDir = new File(dataDir, "files");
        data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "webservice.json").toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        uploadDir = Files.createTempDirectory("webservicestub");
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        JSONArray fields = data.getJSONArray("ticketFields"), rows = data.getJSONArray("tickets");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject t = new JSONObject();
            for (int k = 0; k < fields.length(); k++) if (!rows.getJSONArray(i).isNull(k)) t.put(fields.getString(k), rows.getJSONArray(i).get(k));
            JSONArray attachments = new JSONArray(), files = t.optJSONArray("files");
            for (int j = 0; files != null && j < files.length(); j++) {
                String name = files.getString(j);
                String uuid = UUID.nameUUIDFromBytes((t.getString("ticketNumber") + "/" + name).getBytes(StandardCharsets.UTF_8)).toString();
                attachments.put(attachment(uuid, t.getString("creationDateTime"), name, "/files/" + enc(name), new File(filesDir, name).length()));
            }
            t.remove("files");
            addTicket(t, attachments);
            nextTicketNumber = Math.max(nextTicketNumber, Integer.parseInt(t.getString("ticketNumber")) + 1);
        }
        pool = Executors.newCachedThreadPool(r -> { Thread th = new Thread(r, "webservicestub"); th.setDaemon(true); return th; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static WebServiceStub start(int port) {
        try {
            return new WebServiceStub(port);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("web service stand-in could not start: " + e, e);
        }
    }

    public String baseUrl() { return baseUrl; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        try (var walk = Files.walk(uploadDir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) {
        WebServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));   // removes the uploads on Ctrl-C
        System.out.println(stub.baseUrl());
    }

    //---------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            if (method.equals("GET")) {
                serveFile(ex);
                return;
            }
            if (!method.equals("POST")) {
                send(ex, 405, "text/plain", "method not allowed".getBytes());
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String op = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            JSONObject answer;
            try {
                Map<String, Part> parts = parseMultipart(body, ex.getRequestHeaders().getFirst("Content-Type"));
                synchronized (this) {
                    answer = answer(op, parts, body);
                }
            } catch (Ko ko) {
                answer = reply("KO", ko.getMessage());
            }
            if (answer == null) {
                send(ex, 404, "text/plain", ("unknown service " + op).getBytes());
            } else {
                send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File root = path.startsWith("/files/") ? filesDir : path.startsWith("/uploads/") ? uploadDir.toFile() : null;
        File f = root == null ? null : new File(root, path.substring(path.indexOf('/', 1) + 1));
        if (f == null || !f.isFile() || !f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            send(ex, 404, "text/plain", "not found".getBytes());
            return;
        }
        String type = switch (ext(f.getName())) {
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "pdf" -> "application/pdf";
            case "mp4" -> "video/mp4";
            case "mov" -> "video/quicktime";
            case "txt" -> "text/plain; charset=utf-8";
            default -> "application/octet-stream";
        };
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);   // sets Content-Length
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Lenient, binary-safe multipart parser: parts are split at "\r\n--boundary" (the body may start
     * with "--boundary" and may end without a closing "--"); a part that runs to the end of the body
     * loses one trailing "\r\n".
     */
    static Map<String, Part> parseMultipart(byte[] body, String contentType) {
        Map<String, Part> parts = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";\\s]+)").matcher(contentType == null ? "" : contentType);
        byte[] delim = ("\r\n--" + (bm.find() ? bm.group(1) : BOUNDARY)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = new byte[body.length + 2];
        b[0] = '\r';
        b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        for (int pos = indexOf(b, delim, 0); pos >= 0; ) {
            int start = pos + delim.length, next = indexOf(b, delim, start), end = next < 0 ? b.length : next;
            if (end - start >= 2 && b[start] == '-' && b[start + 1] == '-') break;   // closing boundary
            int h = indexOf(b, "\r\n\r\n".getBytes(), start);
            if (h >= 0 && h + 4 <= end) {
                String headers = new String(b, start, h - start, StandardCharsets.UTF_8);
                int cs = h + 4, ce = end;
                if (next < 0 && ce - cs >= 2 && b[ce - 2] == '\r' && b[ce - 1] == '\n') ce -= 2;
                Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(headers);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (name.find()) parts.put(name.group(1), new Part(file.find() ? file.group(1) : null, Arrays.copyOfRange(b, cs, ce)));
            }
            pos = next;
        }
        return parts;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    //---------- services

    private JSONObject answer(String op, Map<String, Part> parts, byte[] body) throws JSONException {
        if (!List.of("login_smypass_mobile", "create_ticket", "ticket_list", "chat_get_token", "get_password_level_4",
                "get_technical_sheets_troubleshooting", "get_technical_sheets_details", "get_troubleshooting_details").contains(op)) {
            return null;
        }
        JSONObject in;
        try {
            Part part = parts.get("data");
            in = new JSONObject(part != null ? new String(part.bytes(), StandardCharsets.UTF_8) : new String(body, StandardCharsets.UTF_8).trim());
        } catch (JSONException e) {
            throw new Ko("The request has no JSON in the form part named data");
        }
        JSONObject user = user(in);
        String username = user.getJSONObject("userData").getString("LOGIN_CO");
        switch (op) {
            case "login_smypass_mobile": {
                JSONObject userData = new JSONObject(user.getJSONObject("userData").toString());
                JSONObject smy = new JSONObject();
                JSONArray companies = new JSONArray(), extensions = new JSONArray(), keywords = new JSONArray();
                for (String code : strings(user.getJSONArray("companies"))) {
                    companies.put(new JSONObject().put("companyCode", code).put("companyName", data.getJSONObject("companies").getString(code)));
                }
                for (String e : strings(data.getJSONArray("fileExtensions"))) extensions.put(new JSONObject().put("extensionCode", e));
                Set<String> words = new TreeSet<>();
                for (JSONObject d : objects(data.getJSONArray("documents"))) {
                    if (visible(user, d)) words.addAll(strings(d.getJSONArray("keywords")));
                }
                for (String w : words) keywords.put(new JSONObject().put("keyword", w));
                JSONArray series = new JSONArray();
                Set<String> userSeries = series(user);
                for (JSONObject s : objects(data.getJSONArray("series"))) if (userSeries.contains(s.getString("serieId"))) series.put(s);
                smy.put("companiesEnabledForRequest", companies).put("machinesEnabled", new JSONArray(machines(user)))
                        .put("seriesEnabled", series).put("fileExtensionEnabled", extensions).put("keywordList", keywords);
                return reply("OK", "Welcome " + userData.getString("Nominativo")).put("userData", userData.put("smyPassData", smy));
            }
            case "create_ticket":
                return reply("OK", "Ticket created").put("ticketNumber", createTicket(user, in, parts));
            case "ticket_list": {
                String word = in.optString("searchWord", "").trim().toLowerCase(Locale.ROOT);
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject t : tickets) {
                    String text = String.join("\n", t.getString("ticketNumber"), t.getString("companyCode"), t.getString("companyRef"),
                            t.getString("contactNameAndSurname"), t.getString("machineSerialNumber"), t.getString("note"));
                    if (t.getString("user").equals(username) && text.toLowerCase(Locale.ROOT).contains(word)) found.add(t);
                }
                found.sort(Comparator.comparing((JSONObject t) -> t.optString("creationDateTime"))
                        .thenComparing(t -> Integer.parseInt(t.optString("ticketNumber"))).reversed());
                int from = Math.min(Math.max(in.optInt("startFromTicket", 0), 0), found.size());
                int count = in.optInt("numberOfTickets", 0);
                JSONArray page = new JSONArray();
                for (JSONObject t : found.subList(from, count > 0 ? Math.min(found.size(), from + count) : found.size())) {
                    JSONObject copy = new JSONObject(t.toString());
                    copy.remove("user");
                    page.put(copy);
                }
                return reply("OK", found.size() + " tickets found").put("ticketList", page);
            }
            case "chat_get_token":
                return reply("OK", "Token created").put("token", UUID.randomUUID().toString().replace("-", ""));
            case "get_password_level_4": {
                String company = required(in, "machineCompanyCode"), serial = required(in, "machineSerialNumber");
                String day = required(in, "activationDate");
                int hours = requiredInt(in, "time");
                try {
                    LocalDate.parse(day);
                } catch (Exception e) {
                    throw new Ko("activationDate must be yyyy-MM-dd, not " + day);
                }
                if (hours <= 0) throw new Ko("time must be a positive number of hours");
                JSONObject m = machine(user, serial);
                if (m == null || !m.getString("machineCompanyCode").equals(company)) {
                    return reply("OK", "Machine " + serial + " of company " + company + " is not enabled for this user").put("password", "");
                }
                String password = sha1(serial + day + hours).substring(0, 8).toUpperCase(Locale.ROOT);
                return reply("OK", "Password for " + serial + " from " + day + " for " + hours + " hours").put("password", password);
            }
            case "get_technical_sheets_troubleshooting":
                return reply("OK", "OK").put("technicalSheetsTroubleshootingData", documents(user, in));
            case "get_technical_sheets_details": {
                JSONObject d = document(user, requiredInt(in, "technicalSheetId"), 1);
                JSONArray content = new JSONArray(), list = d.optJSONArray("content");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject c = list.getJSONObject(i);
                    JSONObject out = new JSONObject().put("title", c.getString("title")).put("description", c.optString("description"))
                            .put("documentOrder", i + 1);
                    if (c.has("image")) out.put("imageUrl", fileUrl(c.getString("image")));
                    content.put(out);
                }
                return reply("OK", "OK").put("technicalSheet", new JSONObject().put("technicalSheetTitle", d.getString("title"))
                        .put("technicalSheetSubTitle", d.optString("subtitle")).put("technicalSheetContent", content));
            }
            default: {   // get_troubleshooting_details
                JSONObject d = document(user, requiredInt(in, "troubleShootingId"), 2);
                JSONArray steps = new JSONArray(), list = d.optJSONArray("steps");
                for (int i = 0; list != null && i < list.length(); i++) {
                    steps.put(new JSONObject().put("stepDescription", list.getString(i)).put("stepOrder", i + 1));
                }
                return reply("OK", "OK").put("troubleShooting", new JSONObject().put("troubleShootingTitle", d.getString("title"))
                        .put("troubleShootingContent", steps));
            }
        }
    }

    private String createTicket(JSONObject user, JSONObject in, Map<String, Part> parts) throws JSONException {
        String mobileUuid = required(in, "mobileUUID");
        if (ticketByMobileUuid.containsKey(mobileUuid)) return ticketByMobileUuid.get(mobileUuid);   // a resent ticket
        String company = required(in, "companyRef"), serial = required(in, "machineSerialNumber");
        if (!strings(user.getJSONArray("companies")).contains(company)) throw new Ko("Company " + company + " is not enabled for this user");
        JSONObject machine = machine(user, serial);
        if (machine == null || !machine.getString("machineCompanyCode").equals(company)) {
            throw new Ko("Machine " + serial + " is not enabled for company " + company);
        }
        String priority = required(in, "priority"), subject = required(in, "requestSubject");
        if (!List.of("A", "M", "B").contains(priority)) throw new Ko("Unknown priority " + priority);
        if (!List.of("D", "B", "1").contains(subject)) throw new Ko("Unknown requestSubject " + subject);
        String number = String.valueOf(nextTicketNumber);
        String now = LocalDateTime.now().format(DATE_TIME);
        JSONObject t = new JSONObject().put("user", user.getJSONObject("userData").getString("LOGIN_CO")).put("ticketNumber", number)
                .put("companyRef", company).put("contactNameAndSurname", required(in, "contactNameAndSurname"))
                .put("contactRole", in.optString("contactRole")).put("contactEMail", required(in, "contactEMail"))
                .put("priority", priority).put("requestSubject", subject).put("machineSerialNumber", serial)
                .put("note", in.optString("note")).put("creationDateTime", now).put("ticketStatus", "I");
        for (String k : List.of("contactPhoneNumber", "contactMobileNumber")) if (in.has(k)) t.put(k, in.getString(k));
        JSONArray attachments = new JSONArray(), sent = in.optJSONArray("attachments");
        List<String> extensions = strings(data.getJSONArray("fileExtensions"));
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject a = sent.optJSONObject(i);
            if (a == null) throw new Ko("Attachment " + i + " is not an object");
            String uuid = required(a, "SPMOB_UUID"), key = a.optString("FILECODEUK", "file" + uuid);
            Part part = parts.get(key);
            if (part == null || part.fileName() == null) throw new Ko("Attachment " + uuid + " has no file part named " + key);
            String name = new File(a.optString("FILEN_CO", part.fileName())).getName();
            if (!extensions.contains(ext(name))) throw new Ko("File extension not enabled: " + name);
            if (!uuid.matches("[A-Za-z0-9_-]+")) throw new Ko("Bad attachment id " + uuid);
            try {
                Path dir = Files.createDirectories(uploadDir.resolve(uuid));
                Files.write(dir.resolve(name), part.bytes());
            } catch (IOException e) {
                throw new Ko("Could not store " + name + ": " + e.getMessage());
            }
            attachments.put(attachment(uuid, a.optString("CREAZ_DA", now), name, "/uploads/" + uuid + "/" + enc(name), part.bytes().length));
        }
        addTicket(t, attachments);
        nextTicketNumber++;
        ticketByMobileUuid.put(mobileUuid, number);
        return number;
    }

    /** Completes a ticket kept in the data form (companyRef = code): company name, machine model, attachments. */
    private void addTicket(JSONObject t, JSONArray attachments) throws JSONException {
        String code = t.getString("companyRef");
        JSONObject machine = null;
        for (JSONObject m : objects(data.getJSONArray("machines"))) {
            if (m.getString("machineSerialNumber").equals(t.getString("machineSerialNumber"))) machine = m;
        }
        t.put("companyCode", code).put("companyRef", data.getJSONObject("companies").optString(code, code))
                .put("machineModel", machine == null ? "" : machine.getString("machineModel")).put("ATTACHMENTS", attachments);
        tickets.add(t);
    }

    private JSONObject attachment(String uuid, String created, String name, String path, long size) throws JSONException {
        return new JSONObject().put("SPMOB_UUID", uuid).put("CREAZ_DA", created).put("FILEN_CO", name).put("FILES_DE", name)
                .put("URL", baseUrl + path).put("BYTE_DIM", size);
    }

    /** The synoptic asked (or the top one) with its points, and the documents of the asked type that pass every filter. */
    private JSONObject documents(JSONObject user, JSONObject in) throws JSONException {
        int type = requiredInt(in, "type");
        if (type != 1 && type != 2) throw new Ko("type must be 1 (technical sheets) or 2 (trouble shootings)");
        Map<Integer, JSONObject> synoptics = new HashMap<>();
        JSONObject top = null;
        for (JSONObject s : objects(data.getJSONArray("synoptics"))) {
            synoptics.put(s.getInt("id"), s);
            if (!s.has("parent")) top = s;
        }
        JSONObject syn = in.has("idSynoptic") ? synoptics.get(in.optInt("idSynoptic", Integer.MIN_VALUE)) : top;
        if (syn == null) throw new Ko("Unknown synoptic " + in.opt("idSynoptic"));
        Set<String> userSeries = series(user);
        String serie = in.has("machineSerie") ? in.optString("machineSerie") : null;
        if (serie != null && !userSeries.contains(serie)) throw new Ko("Serie " + serie + " is not enabled for this user");
        String machineSerie = null;
        if (in.has("machineSerialNumber")) {
            JSONObject m = machine(user, in.optString("machineSerialNumber"));
            if (m == null) throw new Ko("Machine " + in.optString("machineSerialNumber") + " is not enabled for this user");
            machineSerie = m.getString("serieId");
        }
        List<String> words = new ArrayList<>();
        for (String w : in.optString("keyWordFromList", "").split(",")) if (!w.isBlank()) words.add(w.trim().toLowerCase(Locale.ROOT));
        String text = in.optString("keyWordFromText", "").trim().toLowerCase(Locale.ROOT);
        JSONArray docs = new JSONArray(), points = new JSONArray();
        for (JSONObject d : objects(data.getJSONArray("documents"))) {
            List<String> docSeries = strings(d.getJSONArray("series")), docWords = new ArrayList<>();
            for (String w : strings(d.getJSONArray("keywords"))) docWords.add(w.toLowerCase(Locale.ROOT));
            boolean under = false;
            for (JSONObject s = synoptics.get(d.optInt("synoptic", top.getInt("id"))); s != null && !under; s = synoptics.get(s.optInt("parent", -1))) {
                under = s.getInt("id") == syn.getInt("id");
            }
            if (d.getInt("type") != type || !visible(user, d) || !under || (serie != null && !docSeries.contains(serie))
                    || (machineSerie != null && !docSeries.contains(machineSerie)) || !docWords.containsAll(words)
                    || !d.getString("title").toLowerCase(Locale.ROOT).contains(text)) continue;
            JSONObject out = new JSONObject().put("id", d.getInt("id")).put("type", type).put("title", d.getString("title"))
                    .put("hasContentDetails", d.has("content") || d.has("steps") ? 1 : 0);
            if (d.has("pdf")) out.put("urlForPdfDownload", fileUrl(d.getString("pdf")));
            if (d.has("video")) out.put("urlForVideoDownload", fileUrl(d.getString("video")));
            JSONArray tags = new JSONArray(), kw = new JSONArray();
            for (JSONObject s : objects(data.getJSONArray("series"))) {
                if (docSeries.contains(s.getString("serieId"))) tags.put(new JSONObject().put("serieId", s.getString("serieId")).put("serieCode", s.getString("serieCode")));
            }
            for (String w : strings(d.getJSONArray("keywords"))) kw.put(new JSONObject().put("keyword", w));
            docs.put(out.put("seriesTag", tags).put("keyWordTag", kw));
        }
        for (JSONObject s : objects(data.getJSONArray("synoptics"))) {
            if (s.optInt("parent", -1) == syn.getInt("id")) {
                points.put(new JSONObject().put("id", s.getInt("id")).put("title", s.getString("title")).put("posX", s.getInt("x")).put("posY", s.getInt("y")));
            }
        }
        JSONObject parent = syn.has("parent") ? synoptics.get(syn.getInt("parent")) : null;
        return new JSONObject().put("imageTitle", syn.getString("title")).put("imageUrl", fileUrl(syn.getString("image")))
                .put("imageSynoptics", points).put("idSynopticForGoBack", parent == null ? "" : parent.getInt("id"))
                .put("titleSynopticForGoBack", parent == null ? "" : parent.getString("title")).put("documentsList", docs);
    }

    private JSONObject document(JSONObject user, int id, int type) throws JSONException {
        for (JSONObject d : objects(data.getJSONArray("documents"))) {
            if (d.getInt("id") == id && d.getInt("type") == type && visible(user, d)) return d;
        }
        throw new Ko("Unknown " + (type == 1 ? "technical sheet " : "trouble shooting ") + id);
    }

    //---------- data helpers

    /** The user named in the request, once the password hash sent matches the one made from the stored password. */
    private JSONObject user(JSONObject in) throws JSONException {
        String username = required(in, "username"), password = required(in, "password");
        for (JSONObject u : objects(data.getJSONArray("users"))) {
            if (u.getJSONObject("userData").getString("LOGIN_CO").equalsIgnoreCase(username)) {
                if (!PasswordEncrypter.encryptPassword(u.getString("password")).equalsIgnoreCase(password)) throw new Ko("Wrong password for user " + username);
                return u;
            }
        }
        throw new Ko("Unknown user " + username);
    }

    private List<JSONObject> machines(JSONObject user) throws JSONException {
        List<String> companies = strings(user.getJSONArray("companies"));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : objects(data.getJSONArray("machines"))) if (companies.contains(m.getString("machineCompanyCode"))) list.add(m);
        return list;
    }

    private JSONObject machine(JSONObject user, String serial) throws JSONException {
        for (JSONObject m : machines(user)) if (m.getString("machineSerialNumber").equals(serial)) return m;
        return null;
    }

    /** The series of the user's machines. */
    private Set<String> series(JSONObject user) throws JSONException {
        Set<String> set = new HashSet<>();
        for (JSONObject m : machines(user)) set.add(m.getString("serieId"));
        return set;
    }

    /** A document is visible to a user who has a machine of one of its series. */
    private boolean visible(JSONObject user, JSONObject doc) throws JSONException {
        Set<String> set = series(user);
        set.retainAll(strings(doc.getJSONArray("series")));
        return !set.isEmpty();
    }

    private String fileUrl(String name) { return baseUrl + "/files/" + enc(name); }

    private static JSONObject reply(String status, String msg) throws JSONException {
        return new JSONObject().put("status", status).put("msg", msg).put("obsolete", 0);
    }

    private static String required(JSONObject in, String key) {
        if (in.isNull(key) || in.optString(key).isEmpty()) throw new Ko("Missing field: " + key);
        return in.optString(key);
    }

    private static int requiredInt(JSONObject in, String key) {
        try {
            return Integer.parseInt(required(in, key).trim());
        } catch (NumberFormatException e) {
            throw new Ko("Field " + key + " must be a number");
        }
    }

    private static List<String> strings(JSONArray a) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.getString(i));
        return list;
    }

    private static List<JSONObject> objects(JSONArray a) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    private static String ext(String name) {
        return name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    static String sha1(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", x));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
