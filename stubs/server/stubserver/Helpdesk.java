/*
 * Serves the helpdesk routes from in-memory maps of users, tickets, pending uploads and stored
 * file bytes. The create and upload calls fill these maps, and search, the list routes and
 * attachment downloads read them. Ids come from counters, lists are paged by listPage, and each
 * upload is taken out of the pending map by addComment when a comment names its token.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import stubserver.StubServer.Err;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

import static stubserver.StubServer.Auth.HD;
import static stubserver.StubServer.Auth.NONE;

/**
 * The helpdesk half of the stand-in (Zendesk-style API under /helpdesk/): end users, tickets with comments and
 * attachments, uploads, searches and macros. Runs under the server's lock like Backend.
 */
final class Helpdesk {
    private static final List<String> STATUS = Arrays.asList("new", "open", "pending", "hold", "solved", "closed");
    /** The agent the helpdesk credentials belong to: author of comments that name none (macro replies). */
    private static final long AGENT = 360000000001L;

    private final JsonObject seed;
    private final String url;
    private final Map<Long, JsonObject> users = new LinkedHashMap<>(), tickets = new LinkedHashMap<>();
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long nextUser = 361000000001L, nextTicket = 1001, nextComment = 5000001, nextAttachment = 7000001;

    Helpdesk(JsonObject seed, String url) {
        this.seed = seed;
        this.url = url;
    }

    void routes(StubServer s) {
        s.on("POST", "helpdesk/users.json", HD, this::createUser);
        s.on("GET", "helpdesk/search.json", HD, this::search);
        s.on("GET", "helpdesk/users/{id}/tickets/requested.json", HD, this::requested);
        s.on("POST", "helpdesk/tickets.json", HD, r -> createTicket(r, false));
        s.on("POST", "helpdesk/imports/tickets.json", HD, r -> createTicket(r, true));
        s.on("PUT", "helpdesk/tickets/{id}.json", HD, this::update);
        // Answers 200 with the deleted ticket's id and "deleted": true, whereas Zendesk answers a
        // ticket deletion with 204 and no body.
        s.on("DELETE", "helpdesk/tickets/{id}", HD, r -> J.o("id", J.l(tickets.remove(J.l(ticket(r.p("id")), "id")), "id"), "deleted", true));
        s.on("GET", "helpdesk/tickets/{id}/comments.json", HD, this::comments);
        s.on("GET", "helpdesk/tickets/{id}/macros/{macro}/apply.json", HD, this::macro);
        s.on("POST", "helpdesk/uploads.json", HD, this::upload);
        s.on("GET", "helpdesk/attachments/token/{token}", NONE, this::attachment);
    }

    private static Err unprocessable(String msg) {
        return new Err(422, msg);
    }

    private static long id(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private JsonObject ticket(String id) {
        JsonObject t = tickets.get(id(id));
        if (t == null) throw new Err(404, "Ticket not found");
        return t;
    }

    // ---------------------------------------------------------------- users

    private Object createUser(Req r) {
        JsonObject in = J.obj(r.json(), "user");
        String name = J.s(in, "name").trim(), ext = J.s(in, "external_id").trim();
        if (name.isEmpty()) throw unprocessable("Name: cannot be blank");
        for (JsonObject u : users.values())
            if (!ext.isEmpty() && ext.equals(J.s(u, "external_id"))) throw unprocessable("External ID has already been taken");
        long id = nextUser++;
        JsonObject u = J.o("id", id, "url", url + "users/" + id + ".json", "name", name, "phone", J.s(in, "phone"),
                "email", J.s(in, "email"), "role", J.s(in, "role").isEmpty() ? "end-user" : J.s(in, "role"), "external_id", ext,
                "created_at", J.zulu(Backend.now()), "result_type", "user");
        users.put(id, u);
        return J.o("user", u);
    }

    // ---------------------------------------------------------------- search and lists

    /** Zendesk-style query: type:user|ticket, key:value terms, status<X, and subject:TEXT (the rest of the query). */
    private Object search(Req r) {
        // Only type:, key:value terms compared case-insensitively to a whole field, status< and a
        // trailing subject: substring are understood; Zendesk's full-text matching and its other
        // operators are not.
        String q = r.q("query"), subject = null;
        int at = q.indexOf("subject:");
        if (at >= 0) {
            subject = q.substring(at + 8).trim().toLowerCase(Locale.ROOT);
            q = q.substring(0, at);
        }
        Map<String, String> terms = new HashMap<>();
        int below = STATUS.size();
        for (String t : q.trim().split("\\s+")) {
            if (t.startsWith("status<")) below = STATUS.indexOf(t.substring(7).toLowerCase(Locale.ROOT));
            else if (t.contains(":")) terms.put(t.substring(0, t.indexOf(':')), t.substring(t.indexOf(':') + 1));
        }
        List<JsonObject> found = new ArrayList<>();
        // A query without type:user or type:ticket is a 400 here, while Zendesk searches all types
        // when none is given.
        if ("user".equals(terms.get("type"))) {
            for (JsonObject u : users.values()) if (matches(u, terms)) found.add(u);
        } else if ("ticket".equals(terms.get("type"))) {
            for (JsonObject t : tickets.values()) {
                JsonObject o = ticketJson(t);
                if (matches(o, terms) && STATUS.indexOf(J.s(o, "status")) < below
                        && (subject == null || J.s(o, "subject").toLowerCase(Locale.ROOT).contains(subject))) found.add(o);
            }
        } else throw new Err(400, "Invalid search: type:user or type:ticket is required");
        return listPage(r, found, "results", "search.json");
    }

    private static boolean matches(JsonObject o, Map<String, String> terms) {
        for (Map.Entry<String, String> e : terms.entrySet())
            if (!e.getKey().equals("type") && !J.s(o, e.getKey()).equalsIgnoreCase(e.getValue())) return false;
        return true;
    }

    private JsonObject listPage(Req r, List<JsonObject> all, String key, String path) {
        // per_page has no upper bound here, while Zendesk caps it at 100.
        int per = r.q("per_page").isEmpty() ? 100 : Math.max(1, (int) J.num(r.q("per_page")));
        int page = Math.max(1, (int) J.num(r.q("page")));
        List<JsonObject> items = all.subList(Math.min(all.size(), (page - 1) * per), Math.min(all.size(), page * per));
        String more = url + path + "?page=%d&per_page=" + per;
        return J.o(key, J.a(items), "count", all.size(), "next_page", page * per < all.size() ? String.format(more, page + 1) : null,
                "previous_page", page > 1 ? String.format(more, page - 1) : null);
    }

    private Object requested(Req r) {
        long uid = id(r.p("id"));
        if (!users.containsKey(uid)) throw new Err(404, "User not found");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject t : tickets.values()) if (J.l(t, "requester_id") == uid) l.add(ticketJson(t));
        Comparator<JsonObject> c = Comparator.comparingLong(o -> J.l(o, "id"));
        l.sort("asc".equalsIgnoreCase(r.q("sort_order")) ? c : c.reversed());
        return listPage(r, l, "tickets", "users/" + uid + "/tickets/requested.json");
    }

    // ---------------------------------------------------------------- tickets and comments

    private JsonObject ticketJson(JsonObject t) {
        JsonObject o = t.deepCopy();
        o.remove("comments");
        o.addProperty("comment_count", J.arr(t, "comments").size());
        return o;
    }

    /** Both create routes: the description opens the ticket as the requester's first comment, then the given comment(s). */
    private Object createTicket(Req r, boolean imported) {
        JsonObject in = J.obj(r.json(), "ticket");
        JsonObject requester = users.get(J.l(in, "requester_id"));
        if (requester == null)
            for (JsonObject u : users.values()) if (!J.s(in, "external_id").isEmpty() && J.s(u, "external_id").equals(J.s(in, "external_id"))) requester = u;
        if (requester == null) throw unprocessable("Requester: is invalid");
        String description = J.s(in, "description").trim();
        List<JsonObject> given = imported ? J.objs(J.arr(in, "comments")) : new ArrayList<>(Arrays.asList(J.obj(in, "comment")));
        if (description.isEmpty() && J.s(in, "subject").trim().isEmpty()) throw unprocessable("Description: cannot be blank");
        String status = STATUS.contains(J.s(in, "status")) ? J.s(in, "status") : "new";
        long id = nextTicket++, rid = J.l(requester, "id");
        String now = J.zulu(Backend.now());
        JsonObject t = J.o("id", id, "url", url + "tickets/" + id + ".json", "external_id", J.s(in, "external_id"),
                "subject", J.s(in, "subject"), "description", description.isEmpty() ? J.s(in, "subject") : description,
                "status", status, "type", J.s(in, "type"), "priority", J.s(in, "priority"), "requester_id", rid, "submitter_id", rid,
                "custom_fields", J.arr(in, "custom_fields"), "tags", J.arr(in, "tags"), "created_at", now, "updated_at", now, "comments", new JsonArray());
        addComment(t, J.o("body", J.s(t, "description"), "author_id", rid, "public", true));
        for (JsonObject c : given) {
            JsonObject own = c.deepCopy(); // the ticket's own comments are the requester's
            if (J.l(own, "author_id") == 0 && J.l(own, "authorId") == 0) own.addProperty("author_id", rid);
            addComment(t, own);
        }
        tickets.put(id, t);
        return J.o("ticket", ticketJson(t));
    }

    /** Appends a comment (body or html_body; author_id/authorId, else the agent; uploads by token) unless it is empty. */
    private void addComment(JsonObject t, JsonObject c) {
        String body = J.s(c, "body").isEmpty() ? J.s(c, "html_body") : J.s(c, "body");
        JsonArray atts = new JsonArray();
        for (JsonElement tok : J.arr(c, "uploads")) {
            JsonObject up = uploads.remove(tok.getAsString());
            if (up == null) throw unprocessable("Upload token " + tok.getAsString() + " is invalid");
            atts.addAll(J.arr(up, "attachments"));
        }
        if (body.trim().isEmpty() && atts.size() == 0) return;
        long author = J.l(c, "author_id") != 0 ? J.l(c, "author_id") : J.l(c, "authorId") != 0 ? J.l(c, "authorId") : AGENT;
        String now = J.zulu(Backend.now());
        J.arr(t, "comments").add(J.o("id", nextComment++, "type", "Comment", "author_id", author, "authorId", author, "body", body,
                "html_body", "<p>" + body + "</p>", "plain_body", body, "public", !c.has("public") || J.b(c, "public"),
                "created_at", now, "createdAt", now, "attachments", atts));
        t.addProperty("updated_at", now);
    }

    /** PUT tickets/{id}.json: merges ticket fields and appends ticket.comment. */
    private Object update(Req r) {
        JsonObject t = ticket(r.p("id"));
        JsonObject in = J.obj(r.json(), "ticket");
        if (in.has("status")) {
            if (!STATUS.contains(J.s(in, "status"))) throw unprocessable("Status: is invalid");
            t.addProperty("status", J.s(in, "status"));
        }
        // Only status, subject, priority, type, custom_fields and comment are applied; other
        // ticket fields such as tags are ignored here, while Zendesk updates them.
        for (String k : new String[]{"subject", "priority", "type"}) if (in.has(k)) t.addProperty(k, J.s(in, k));
        for (JsonObject f : J.objs(J.arr(in, "custom_fields"))) {
            JsonArray mine = J.arr(t, "custom_fields");
            for (int i = mine.size() - 1; i >= 0; i--) if (J.l(mine.get(i), "id") == J.l(f, "id")) mine.remove(i);
            mine.add(f);
        }
        if (in.has("comment") && in.get("comment").isJsonObject()) addComment(t, J.obj(in, "comment"));
        return J.o("ticket", ticketJson(t));
    }

    private Object comments(Req r) {
        return listPage(r, J.objs(J.arr(ticket(r.p("id")), "comments")), "comments", "tickets/" + r.p("id") + "/comments.json");
    }

    /** What applying the macro would do (nothing is saved): its status and its comment with placeholders filled in. */
    private Object macro(Req r) {
        JsonObject t = ticket(r.p("id")), m = null;
        for (JsonObject x : J.objs(J.arr(seed, "macros"))) if (J.s(x, "id").equals(r.p("macro"))) m = x;
        if (m == null) throw new Err(404, "Macro not found");
        JsonObject u = users.get(J.l(t, "requester_id"));
        String first = u == null ? "" : J.s(u, "name").split(" ")[0];
        // Only these three placeholders are filled in; any other Zendesk placeholder stays in the
        // text as written.
        String text = J.s(m, "comment").replace("{{ticket.requester.first_name}}", first).replace("{{ticket.id}}", J.s(t, "id"))
                .replace("{{ticket.title}}", J.s(t, "subject"));
        JsonObject out = J.o("id", J.l(t, "id"), "status", J.s(m, "status").isEmpty() ? J.s(t, "status") : J.s(m, "status"),
                "comment", J.o("body", text, "html_body", "<p>" + text + "</p>", "public", false));
        return J.o("result", J.o("ticket", out));
    }

    // ---------------------------------------------------------------- uploads

    private JsonObject store(String filename, String type, byte[] data) {
        String token = UUID.randomUUID().toString().replace("-", "");
        long aid = nextAttachment++;
        String content = url + "attachments/token/" + token + "?name=" + filename;
        JsonObject att = J.o("id", aid, "file_name", filename, "content_url", content, "contentUrl", content,
                "content_type", type.isEmpty() ? "application/octet-stream" : type, "size", data.length);
        JsonObject up = J.o("token", token, "expires_at", J.zulu(Backend.now() + 3 * 24 * 3600_000L), "attachment", att,
                "attachments", J.a(Arrays.asList(att)));
        uploads.put(token, up);
        files.put(token, data);
        return up;
    }

    private Object upload(Req r) {
        String name = r.q("filename");
        if (name.isEmpty()) throw unprocessable("filename is required");
        if (r.body.length == 0) throw unprocessable("The file is empty");
        String type = r.type().startsWith("application/octet-stream") && name.matches("(?i).*\\.(jpe?g|png)$")
                ? (name.toLowerCase(Locale.ROOT).endsWith("png") ? "image/png" : "image/jpeg") : r.type();
        return J.o("upload", store(name, type, r.body));
    }

    private Object attachment(Req r) {
        byte[] data = files.get(r.p("token"));
        if (data == null) throw new Err(404, "Attachment not found");
        String name = r.q("name").toLowerCase(Locale.ROOT);
        return new Res(200, name.endsWith(".png") ? "image/png" : name.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream", data);
    }
}
