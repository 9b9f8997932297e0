/*
 * Stand-in for the app's web API (its backend, which can't be had), written for the tests
 * and the run harness. This part does the work of each endpoint the app calls (login, status,
 * version, entity pages, uploads, files, the event log) on the in-memory store, and keeps the
 * sessions and the subscription state.
 */
package mivoro.onsight.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static mivoro.onsight.stub.StandInStore.longOf;
import static mivoro.onsight.stub.StandInStore.normalizeDate;
import static mivoro.onsight.stub.StandInStore.stringOf;

final class StandInEndpoints {

    static final int PAGE_SIZE = 50;

    private static final Set<String> UPLOAD_PATHS = new HashSet<>(Arrays.asList("subscriberaccount", "contact", "document",
            "formresponse", "formquestionresponse", "customercheckin", "scheduledactivityinstance", "signature",
            "subscriberaccountimage", "formphoto"));

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One request, as the HTTP side hands it over. path has no leading "/" and keeps its case. */
    static final class Request {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        byte[] body = new byte[0];
        String contentType = "";
        /** Every request header value, to find the session key whatever the header is called. */
        List<String> headerValues = new ArrayList<>();
    }

    static final class Response {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<>();

        static Response json(int status, JsonElement json) {
            Response r = new Response();
            r.status = status;
            r.body = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Response message(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("message", message);
            return json(status, o);
        }
    }

    static final class Session {
        final String key;
        final long userId;
        final long subscriberId;
        volatile boolean valid = true;

        Session(String key, long userId, long subscriberId) {
            this.key = key;
            this.userId = userId;
            this.subscriberId = subscriberId;
        }
    }

    private final StandInStore store;
    private final String baseUrl;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** subscriberId -> {isValid, allowContinue}; only a test's setSubscription call puts one here. */
    private final Map<Long, boolean[]> subscriptions = new ConcurrentHashMap<>();
    private volatile String currentVersion;

    StandInEndpoints(StandInStore store, String baseUrl, String currentVersion) {
        this.store = store;
        this.baseUrl = baseUrl;
        this.currentVersion = currentVersion;
    }

    void setSubscription(long subscriberId, boolean isValid, boolean allowContinue) {
        subscriptions.put(subscriberId, new boolean[] {isValid, allowContinue});
    }

    void invalidateSessions() {
        for (Session s : sessions.values()) {
            s.valid = false;
        }
    }

    void setCurrentVersion(String version) {
        currentVersion = version;
    }

    // region routing

    Response handle(Request req) throws IOException {
        String path = req.path.toLowerCase();
        String method = req.method.toUpperCase();

        if (method.equals("POST") && path.equals("auth/verifybypost")) {
            return login(req);
        }
        if (method.equals("GET") && path.equals("auth/getcurrentversion")) {
            Response r = new Response();
            r.body = ("\"" + currentVersion + "\"").getBytes(StandardCharsets.UTF_8);
            return r;
        }
        if (method.equals("GET") && path.equals("status")) {
            return status(req);
        }
        if (method.equals("POST") && path.equals("event")) {
            return event(req);
        }
        if (method.equals("GET") && path.startsWith("files/")) {
            return file(req.path.substring("files/".length()));
        }

        boolean upload = (method.equals("POST") || method.equals("PUT")) && UPLOAD_PATHS.contains(path);
        boolean entityPage = method.equals("GET") && StandInStore.isEntity(path);
        if (!upload && !entityPage) {
            return Response.message(404, "No such resource: " + req.method + " " + req.path);
        }

        // without a valid session nothing is read or written; only the session header says why
        // (the subscription headers are left out, so the app sees no subscription problem)
        Session session = session(req);
        if (session == null || !session.valid) {
            Response r = Response.message(401, "The session is not valid. Sign in again.");
            r.headers.put("X-Onsight-Session-Valid", "0");
            return r;
        }

        Response r;
        // one request at a time against the store, so a page and a write never interleave
        synchronized (store) {
            r = entityPage ? entityPage(req, StandInStore.entityName(path)) : upload(req, path, method, session);
        }
        addStatusHeaders(r, session);
        return r;
    }

    /** POST and PUT of the entity and upload paths, one stamp for everything a request writes. */
    private Response upload(Request req, String path, String method, Session session) {
        String stamp = store.stamp();
        switch (path) {
            case "subscriberaccount":
                return Response.json(200, saveAccount(object(req), session, stamp));
            case "contact":
                return Response.json(200, saveContact(object(req), session, stamp));
            case "document":
                return method.equals("POST") ? Response.json(200, saveDocument(object(req), session, stamp))
                        : Response.message(405, "Documents are only posted");
            case "formresponse":
                return Response.json(200, saveFormResponse(object(req), session, stamp));
            case "formquestionresponse":
                return Response.json(200, saveAnswer(object(req), session, 0, stamp));
            case "customercheckin":
                return Response.json(200, saveCheckIn(object(req), session, stamp));
            case "scheduledactivityinstance":
                return Response.json(200, saveActivityInstance(object(req), session, stamp));
            case "signature":
            case "subscriberaccountimage":
            case "formphoto":
                return method.equals("POST") ? multipart(req, path, stamp) : Response.message(405, "Files are only posted");
            default:
                return Response.message(404, "No such resource: " + req.method + " " + req.path);
        }
    }

    private static JsonObject object(Request req) {
        JsonElement e = JsonParser.parseString(new String(req.body, StandardCharsets.UTF_8));
        if (!e.isJsonObject()) {
            throw new IllegalArgumentException("The body is not a JSON object");
        }
        return e.getAsJsonObject();
    }

    /** The session whose key is the value of any request header (the app's header names are its own). */
    private Session session(Request req) {
        for (String value : req.headerValues) {
            Session s = sessions.get(value);
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    // endregion

    // region login, status, subscription

    private boolean[] subscription(long subscriberId) {
        boolean[] s = subscriptions.get(subscriberId);
        return s == null ? new boolean[] {false, false} : s;
    }

    private static String subscriptionDescription(boolean[] s) {
        if (s[0]) {
            return "Your subscription is active.";
        }
        return s[1] ? "Your subscription has expired. You may continue for now; please renew it."
                : "Your subscription has expired. Please contact your administrator to renew it.";
    }

    private JsonObject subscriptionStatus(long subscriberId) {
        boolean[] s = subscription(subscriberId);
        JsonObject status = new JsonObject();
        status.addProperty("isValid", s[0]);
        status.addProperty("allowContinue", s[1]);
        status.addProperty("desc", subscriptionDescription(s));
        return status;
    }

    private void addStatusHeaders(Response r, Session session) {
        boolean[] s = subscription(session.subscriberId);
        r.headers.put("X-Onsight-Subs-Valid", s[0] ? "1" : "0");
        r.headers.put("X-Onsight-Subs-Continue", s[1] ? "1" : "0");
        r.headers.put("X-Onsight-Sub-Desc", subscriptionDescription(s));
        r.headers.put("X-Onsight-Session-Valid", session.valid ? "1" : "0");
    }

    /** POST auth/verifybypost: checks email and password against the seed users; a good login gets a new session key. */
    private Response login(Request req) {
        JsonObject body = object(req);
        String email = stringOf(body, "emailAddress");
        String password = stringOf(body, "password");

        JsonObject user = null;
        for (JsonObject u : store.records("User")) {
            if (stringOf(u, "email").equalsIgnoreCase(email) && "Active".equals(stringOf(u, "status"))) {
                user = u;
                break;
            }
        }
        String expected = user == null ? null : store.password(stringOf(user, "email"));
        JsonObject subscriber = user == null ? null : store.find("Subscriber", longOf(user, "subscriberId"));

        JsonObject answer = new JsonObject();
        answer.addProperty("deviceKey", stringOf(body, "deviceKey"));
        if (expected == null || !expected.equals(password) || subscriber == null) {
            answer.addProperty("emailAddress", email);
            answer.addProperty("password", password);
            answer.addProperty("sessionKey", "");
            answer.addProperty("userId", 0);
            answer.addProperty("subscriberId", 0);
            answer.addProperty("desc", "The email address or password is incorrect.");
            return Response.json(200, answer);
        }

        Session session = new Session(UUID.randomUUID().toString(), longOf(user, "objectId"), longOf(subscriber, "objectId"));
        sessions.put(session.key, session);
        JsonObject status = subscriptionStatus(session.subscriberId);
        answer.addProperty("emailAddress", stringOf(user, "email"));
        answer.addProperty("password", password);
        answer.addProperty("sessionKey", session.key);
        answer.addProperty("userId", session.userId);
        answer.addProperty("subscriberId", session.subscriberId);
        answer.addProperty("desc", stringOf(status, "desc"));
        answer.add("status", status);
        Response r = Response.json(200, answer);
        addStatusHeaders(r, session);
        return r;
    }

    /** GET status: the subscription of the session's subscriber; an unknown or invalidated session is answered invalid. */
    private Response status(Request req) {
        Session session = session(req);
        if (session == null || !session.valid) {
            JsonObject body = new JsonObject();
            body.addProperty("isValid", false);
            body.addProperty("allowContinue", false);
            body.addProperty("desc", "Your session has expired. Please sign in again.");
            Response r = Response.json(200, body);
            r.headers.put("X-Onsight-Session-Valid", "0");
            return r;
        }
        Response r = Response.json(200, subscriptionStatus(session.subscriberId));
        addStatusHeaders(r, session);
        return r;
    }

    // endregion

    // region entity pages

    /** GET of an entity: the subscriber's records modified at or after modifiedAfter, 50 a page, with the paging headers. */
    private Response entityPage(Request req, String entity) {
        long subscriberId = parseLong(req.query.get("subscriberId"));
        long userId = parseLong(req.query.get("userId"));
        LocalDateTime modifiedAfter = StandInStore.parseRecordDate(req.query.get("modifiedAfter"));
        long page = Math.max(0, parseLong(req.query.get("page")));
        int maxResults = (int) parseLong(req.query.get("maxResults"));

        // accessType 0: the accounts allocated to the user; a customer login: its own account
        JsonObject user = store.find("User", userId);
        long customerId = user == null ? 0 : longOf(user, "customerId");
        boolean allocatedOnly = user != null && longOf(user, "accessType") == 0;
        Set<Long> visibleAccounts = new HashSet<>();
        for (JsonObject a : store.records("Account")) {
            long accountId = longOf(a, "objectId");
            boolean allocated = Arrays.asList(stringOf(a, "allocatedToId").split("\\|")).contains(Long.toString(userId));
            if (longOf(a, "subscriberId") == subscriberId
                    && (customerId != 0 ? accountId == customerId : !allocatedOnly || allocated)) {
                visibleAccounts.add(accountId);
            }
        }

        List<JsonObject> selected = new ArrayList<>();
        if (entity.equals("Document") || entity.equals("DocumentLine")) {
            List<JsonObject> documents = new ArrayList<>();
            for (JsonObject d : store.records("Document")) {
                if (longOf(d, "subscriberId") == subscriberId && visibleAccounts.contains(longOf(d, "accountId"))) {
                    documents.add(d);
                }
            }
            // the newest maxResults documents, and the lines of those
            Collections.sort(documents, (a, b) -> stringOf(b, "createdAt").compareTo(stringOf(a, "createdAt")));
            if (maxResults > 0 && documents.size() > maxResults) {
                documents = documents.subList(0, maxResults);
            }
            if (entity.equals("Document")) {
                selected.addAll(documents);
            } else {
                Set<Long> documentIds = new HashSet<>();
                for (JsonObject d : documents) {
                    documentIds.add(longOf(d, "objectId"));
                }
                for (JsonObject line : store.records("DocumentLine")) {
                    if (documentIds.contains(longOf(line, "documentId"))) {
                        selected.add(line);
                    }
                }
            }
        } else {
            for (JsonObject r : store.records(entity)) {
                if (visible(entity, r, subscriberId, visibleAccounts, req)) {
                    selected.add(r);
                }
            }
        }

        List<JsonObject> changed = new ArrayList<>();
        for (JsonObject r : selected) {
            LocalDateTime modified = StandInStore.parseRecordDate(stringOf(r, "modifiedAt"));
            if (modifiedAfter == null || modified == null || !modified.isBefore(modifiedAfter)) {
                changed.add(r);
            }
        }

        store.downloaded();
        int total = changed.size();
        long lastPage = total == 0 ? 0 : (total - 1) / PAGE_SIZE;
        int from = (int) Math.min(total, page * PAGE_SIZE);
        int to = Math.min(total, from + PAGE_SIZE);
        Response r = Response.json(200, StandInStore.toArray(changed.subList(from, to)));
        r.headers.put("X-Onsight-Current-Entity-Page", Long.toString(page));
        // the index of the last page: the app asks for pages 0..count
        r.headers.put("X-Onsight-Entity-Page-Count", Long.toString(lastPage));
        r.headers.put("X-Onsight-Entity-Count", Integer.toString(total));
        r.headers.put("X-Onsight-Entity-Page-Size", Integer.toString(PAGE_SIZE));
        return r;
    }

    private static boolean visible(String entity, JsonObject r, long subscriberId, Set<Long> visibleAccounts, Request req) {
        switch (entity) {
            case "Menu":
                return true;
            case "Subscriber":
                return longOf(r, "objectId") == subscriberId;
            case "Account":
                return visibleAccounts.contains(longOf(r, "objectId"));
            case "Contact":
            case "AccountCustomField":
                return visibleAccounts.contains(longOf(r, "accountId"));
            case "ScheduledActivityInstance": {
                String due = stringOf(r, "dueDate");
                String start = req.query.get("startDate");
                String end = req.query.get("endDate");
                if (start != null && due.compareTo(start.substring(0, Math.min(10, start.length()))) < 0) {
                    return false;
                }
                if (end != null && due.compareTo(end.substring(0, Math.min(10, end.length()))) > 0) {
                    return false;
                }
                return longOf(r, "subscriberId") == subscriberId;
            }
            default:
                return longOf(r, "subscriberId") == subscriberId;
        }
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // endregion

    // region uploads

    private static void defaults(JsonObject record, Session session) {
        if (longOf(record, "subscriberId") <= 0) {
            record.addProperty("subscriberId", session.subscriberId);
        }
        if (stringOf(record, "status").isEmpty()) {
            record.addProperty("status", "Active");
        }
        for (String key : new String[] {"createdAt", "startedAt", "completedAt", "requiredAt", "deviceCreatedAt", "deviceCheckOutAt"}) {
            if (record.has(key)) {
                record.addProperty(key, normalizeDate(stringOf(record, key)));
            }
        }
    }

    /** subscriberaccount and the accounts nested as accountDefinition: upsert by uniqueId. */
    private JsonObject saveAccount(JsonObject account, Session session, String stamp) {
        defaults(account, session);
        return store.upsert("Account", account, stamp);
    }

    /** Takes a nested accountDefinition out of the record, stores it and points the record at it. */
    private JsonObject linkAccount(JsonObject record, Session session, String stamp) {
        JsonElement definition = record.remove("accountDefinition");
        JsonObject account = null;
        if (definition != null && definition.isJsonObject()) {
            account = saveAccount(definition.getAsJsonObject(), session, stamp);
        } else if (longOf(record, "accountId") > 0) {
            account = store.find("Account", longOf(record, "accountId"));
        }
        if (account != null) {
            record.addProperty("accountId", longOf(account, "objectId"));
            record.addProperty("accountUniqueId", stringOf(account, "uniqueId"));
        }
        return definition != null && definition.isJsonObject() ? account : null;
    }

    /** contact: the contact, and its account when nested as accountDefinition. */
    private JsonObject saveContact(JsonObject contact, Session session, String stamp) {
        JsonObject account = linkAccount(contact, session, stamp);
        defaults(contact, session);
        JsonObject stored = store.upsert("Contact", contact, stamp);
        if (account != null) {
            stored.add("accountDefinition", account);
        }
        return stored;
    }

    /**
     * document: the document with its lines (line objectIds kept per product on a repeated post), its
     * account and contact when nested. A new document is PendingApproval with a reference number;
     * a document that replaces another (documentId) cancels it.
     */
    private JsonObject saveDocument(JsonObject document, Session session, String stamp) {
        JsonElement linesElement = document.remove("lines");
        document.remove("contactSet");
        JsonObject account = linkAccount(document, session, stamp);

        JsonElement contactDefinition = document.remove("contactDefinition");
        JsonObject contact = null;
        if (contactDefinition != null && contactDefinition.isJsonObject()) {
            contact = saveContact(contactDefinition.getAsJsonObject(), session, stamp);
            contact.remove("accountDefinition");
            document.addProperty("contactId", longOf(contact, "objectId"));
            document.addProperty("contactUniqueId", stringOf(contact, "uniqueId"));
        } else if (longOf(document, "contactId") > 0 && store.find("Contact", longOf(document, "contactId")) != null) {
            document.addProperty("contactUniqueId", stringOf(store.find("Contact", longOf(document, "contactId")), "uniqueId"));
        } else {
            document.addProperty("contactId", 0);
            document.addProperty("contactUniqueId", "");
        }

        defaults(document, session);
        JsonObject existing = store.findByUniqueId("Document", stringOf(document, "uniqueId"));
        long objectId = existing != null ? longOf(existing, "objectId") : store.newObjectId();
        document.addProperty("objectId", objectId);
        if (existing == null) {
            document.addProperty("documentStatus", "PendingApproval");
            document.addProperty("referenceNo", ("Quote".equals(stringOf(document, "type")) ? "QUO-" : "SO-") + objectId);
            document.addProperty("signatureLocation", "");
            for (String flag : new String[] {"complete", "printed", "paid", "emailed"}) {
                if (!document.has(flag)) {
                    document.addProperty(flag, "false");
                }
            }
        } else {
            document.remove("documentStatus");
            document.remove("referenceNo");
            document.remove("signatureLocation");
        }
        if (longOf(document, "createdById") <= 0) {
            document.addProperty("createdById", session.userId);
        }
        JsonObject stored = store.upsert("Document", document, stamp);

        long replaced = longOf(document, "documentId");
        JsonObject previous = replaced > 0 && replaced != objectId ? store.find("Document", replaced) : null;
        if (previous != null && !"Canceled".equals(stringOf(previous, "documentStatus"))) {
            JsonObject cancel = new JsonObject();
            cancel.addProperty("objectId", replaced);
            cancel.addProperty("documentStatus", "Canceled");
            store.upsert("Document", cancel, stamp);
        }

        List<JsonObject> previousLines = new ArrayList<>();
        for (JsonObject line : store.records("DocumentLine")) {
            if (longOf(line, "documentId") == objectId) {
                previousLines.add(line);
            }
        }
        store.removeWhere("DocumentLine", "documentId", objectId);
        if (linesElement != null && linesElement.isJsonArray()) {
            for (JsonElement e : linesElement.getAsJsonArray()) {
                JsonObject line = e.getAsJsonObject();
                long lineId = 0;
                for (JsonObject old : previousLines) {
                    if (longOf(old, "productId") == longOf(line, "productId")) {
                        lineId = longOf(old, "objectId");
                        previousLines.remove(old);
                        break;
                    }
                }
                line.addProperty("objectId", lineId > 0 ? lineId : store.newObjectId());
                line.addProperty("documentId", objectId);
                line.addProperty("subscriberId", longOf(stored, "subscriberId"));
                line.addProperty("createdAt", normalizeDate(stringOf(line, "createdAt")));
                store.upsert("DocumentLine", line, stamp);
            }
        }
        return documentAnswer(objectId, account, contact);
    }

    private JsonObject documentAnswer(long objectId, JsonObject account, JsonObject contact) {
        JsonObject answer = store.find("Document", objectId);
        JsonArray lines = new JsonArray();
        for (JsonObject line : store.records("DocumentLine")) {
            if (longOf(line, "documentId") == objectId) {
                lines.add(line);
            }
        }
        answer.add("lines", lines);
        if (account != null) {
            answer.add("accountDefinition", account);
        }
        if (contact != null) {
            answer.add("contactDefinition", contact);
        }
        return answer;
    }

    /** formresponse: the form response (and on a post its answers); answers with every stored answer of it. */
    private JsonObject saveFormResponse(JsonObject response, Session session, String stamp) {
        JsonElement answers = response.remove("formQuestionResponses");
        defaults(response, session);
        JsonObject existing = store.findByUniqueId("FormResponse", stringOf(response, "uniqueId"));
        if (existing == null || longOf(existing, "createdBy") <= 0) {
            response.addProperty("createdBy", session.userId);
        } else {
            response.remove("createdBy");
        }
        JsonObject stored = store.upsert("FormResponse", response, stamp);
        long objectId = longOf(stored, "objectId");
        if (answers != null && answers.isJsonArray()) {
            for (JsonElement e : answers.getAsJsonArray()) {
                saveAnswer(e.getAsJsonObject(), session, objectId, stamp);
            }
        }
        JsonArray all = new JsonArray();
        for (JsonObject a : store.records("FormQuestionResponse")) {
            if (longOf(a, "formResponseId") == objectId) {
                all.add(a);
            }
        }
        stored.add("responses", all);
        return stored;
    }

    /** formquestionresponse and the answers nested in a form response. */
    private JsonObject saveAnswer(JsonObject answer, Session session, long formResponseId, String stamp) {
        defaults(answer, session);
        if (formResponseId > 0) {
            answer.addProperty("formResponseId", formResponseId);
        }
        return store.upsert("FormQuestionResponse", answer, stamp);
    }

    /** customercheckin: the check-in, and its account when nested. */
    private JsonObject saveCheckIn(JsonObject checkIn, Session session, String stamp) {
        JsonObject account = linkAccount(checkIn, session, stamp);
        defaults(checkIn, session);
        if (longOf(checkIn, "userId") <= 0) {
            checkIn.addProperty("userId", session.userId);
        }
        JsonObject stored = store.upsert("CustomerCheckIn", checkIn, stamp);
        if (account != null) {
            stored.add("accountDefinition", account);
        }
        return stored;
    }

    /** scheduledactivityinstance: the instance, found by uniqueId, else by instanceKey (the app makes new uniqueIds for one instance). */
    private JsonObject saveActivityInstance(JsonObject instance, Session session, String stamp) {
        defaults(instance, session);
        if (store.findByUniqueId("ScheduledActivityInstance", stringOf(instance, "uniqueId")) == null) {
            String key = stringOf(instance, "instanceKey");
            for (JsonObject existing : store.records("ScheduledActivityInstance")) {
                if (!key.isEmpty() && key.equals(stringOf(existing, "instanceKey"))) {
                    instance.addProperty("objectId", longOf(existing, "objectId"));
                    break;
                }
            }
        }
        if (longOf(instance, "userId") <= 0) {
            instance.addProperty("userId", session.userId);
        }
        return store.upsert("ScheduledActivityInstance", instance, stamp);
    }

    /** POST event: the event log; kept as DeviceEvent records. Needs no session. */
    private Response event(Request req) {
        JsonObject event = object(req);
        event.addProperty("objectId", store.newObjectId());
        store.upsertNow("DeviceEvent", event);
        JsonObject answer = new JsonObject();
        answer.addProperty("objectId", longOf(event, "objectId"));
        return Response.json(200, answer);
    }

    /** signature, subscriberaccountimage and formphoto: one part named photoFile; the file is kept and served below files/. */
    private Response multipart(Request req, String path, String stamp) {
        long objectId = parseLong(req.query.get("objectId"));
        String[] part = filePart(req);
        if (part == null) {
            return Response.message(400, "Expected a multipart body with a photoFile part");
        }
        String name = part[0].substring(part[0].lastIndexOf('/') + 1);
        byte[] content = part[1].getBytes(StandardCharsets.ISO_8859_1);
        if (name.isEmpty()) {
            name = "upload-" + objectId + ".png";
        }

        switch (path) {
            case "signature": {
                if (store.find("Document", objectId) == null) {
                    return Response.message(404, "No document " + objectId);
                }
                store.putFile("signatures/" + objectId + "/" + name, content);
                JsonObject update = new JsonObject();
                update.addProperty("objectId", objectId);
                update.addProperty("signatureFile", name);
                update.addProperty("signatureLocation", baseUrl + "files/signatures");
                store.upsert("Document", update, stamp);
                return Response.json(200, documentAnswer(objectId, null, null));
            }
            case "subscriberaccountimage": {
                if (store.find("Account", objectId) == null) {
                    return Response.message(404, "No account " + objectId);
                }
                store.putFile("accounts/" + objectId + "/" + name, content);
                JsonObject update = new JsonObject();
                update.addProperty("objectId", objectId);
                update.addProperty("primaryImage", name);
                update.addProperty("imageLocation", baseUrl + "files/accounts");
                return Response.json(200, store.upsert("Account", update, stamp));
            }
            default: {
                if (store.find("FormQuestionResponse", objectId) == null) {
                    return Response.message(404, "No form question response " + objectId);
                }
                String relative = "formresponses/" + objectId + "/" + name;
                store.putFile(relative, content);
                JsonObject update = new JsonObject();
                update.addProperty("objectId", objectId);
                update.addProperty("optionValue", baseUrl + "files/" + relative);
                return Response.json(200, store.upsert("FormQuestionResponse", update, stamp));
            }
        }
    }

    /** {file name, content as ISO-8859-1 text} of the first part that has a file name, or null. */
    private static String[] filePart(Request req) {
        int b = req.contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = req.contentType.substring(b + "boundary=".length()).trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        int start = body.indexOf("--" + boundary);
        while (start >= 0) {
            int headersEnd = body.indexOf("\r\n\r\n", start);
            if (headersEnd < 0) {
                return null;
            }
            String headers = body.substring(start, headersEnd);
            int end = body.indexOf("\r\n--" + boundary, headersEnd + 4);
            if (end < 0) {
                return null;
            }
            int f = headers.indexOf("filename=\"");
            if (f >= 0) {
                String name = headers.substring(f + "filename=\"".length(), headers.indexOf('"', f + "filename=\"".length()));
                return new String[] {name, body.substring(headersEnd + 4, end)};
            }
            start = end + 2;
        }
        return null;
    }

    // endregion

    /** GET files/...: product, category, icon, brochure, account images and every uploaded file. */
    private Response file(String relativePath) throws IOException {
        byte[] content = store.file(relativePath);
        if (content == null) {
            return Response.message(404, "No file " + relativePath);
        }
        Response r = new Response();
        String lower = relativePath.toLowerCase();
        r.contentType = lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        r.body = content;
        return r;
    }
}
