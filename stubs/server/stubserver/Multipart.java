package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Part of the backend stand-in (stubs/server): reads a multipart/form-data body (the app's uploads) into its parts, bytes kept as sent. */
final class Multipart {
    static final class Part {
        String filename, type = "";
        byte[] data;
    }

    private static final Pattern FILE = Pattern.compile("filename=\"([^\"]*)\"");

    static List<Part> parse(StubServer.Req r) {
        List<Part> parts = new ArrayList<>();
        String ct = r.type();
        int at = ct.indexOf("boundary=");
        if (!ct.toLowerCase().startsWith("multipart/") || at < 0) return parts;
        String boundary = "--" + ct.substring(at + 9).split(";")[0].replace("\"", "").trim();
        // ISO-8859-1 maps every byte to one char and back, so slicing the text slices the bytes.
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String chunk : body.split(Pattern.quote(boundary))) {
            int head = chunk.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = chunk.substring(0, head);
            String data = chunk.substring(head + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            Part p = new Part();
            Matcher m = FILE.matcher(headers);
            p.filename = m.find() ? m.group(1) : null;
            for (String h : headers.split("\r\n"))
                if (h.toLowerCase().startsWith("content-type:")) p.type = h.substring(13).trim();
            p.data = data.getBytes(StandardCharsets.ISO_8859_1);
            parts.add(p);
        }
        return parts;
    }
}
