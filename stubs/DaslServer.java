// DaslServer: a stand-in DASL SEARCH server for the tests and the example, not part of the library.
// No served package offers DASL, so this small JDK-only server answers OPTIONS (Allow with SEARCH,
// a DASL header) and SEARCH with DAV:basicsearch over the folder that Apache serves: select of
// displayname, getcontentlength and resourcetype (or allprop), one scope href with depth 1 or
// infinity, and where nothing, or one eq or like (with %) on displayname. A body it can't read
// gets 400, any other method 405. Run: java stubs/DaslServer.java PORT FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DaslServer
{
    private static final String DAV = "DAV:";
    private static final List<String> ALL = List.of("displayname", "getcontentlength", "resourcetype");
    private static File root;

    public static void main(String[] args) throws Exception
    {
        root = new File(args[1]).getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", DaslServer::handle);
        server.start();
    }

    private static void handle(HttpExchange ex) throws IOException
    {
        ex.getResponseHeaders().add("Allow", "OPTIONS, SEARCH");
        try (ex) {
            if (ex.getRequestMethod().equals("OPTIONS")) {
                ex.getResponseHeaders().add("DASL", "<DAV:basicsearch>");
                ex.sendResponseHeaders(200, -1);
            } else if (!ex.getRequestMethod().equals("SEARCH")) {
                ex.sendResponseHeaders(405, -1);
            } else {
                byte[] out;
                try {
                    out = search(ex.getRequestBody()).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    ex.sendResponseHeaders(400, -1);
                    return;
                }
                ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
                ex.sendResponseHeaders(207, out.length);
                ex.getResponseBody().write(out);
            }
        }
    }

    // the multistatus that answers a basicsearch body; throws on a body it can't read
    private static String search(InputStream body) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element search = (Element)factory.newDocumentBuilder().parse(body).getDocumentElement().getElementsByTagNameNS(DAV, "basicsearch").item(0);
        Element select = child(search, "select");
        List<String> props = new ArrayList<>();
        if (child(select, "allprop") != null) {
            props.addAll(ALL);
        } else {
            for (Element p : children(child(select, "prop"))) {
                props.add(p.getLocalName());
            }
        }
        Element scope = child(child(search, "from"), "scope");
        Element depth = child(scope, "depth");
        String path = new URI(text(child(scope, "href"))).getPath();
        File start = new File(root, path).getCanonicalFile();
        if (!start.exists() || !start.getPath().startsWith(root.getPath())) {
            throw new IOException("scope outside the folder: " + path);
        }
        Pattern match = where(child(search, "where"));
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
        walk(start, depth == null || text(depth).equals("infinity") ? Integer.MAX_VALUE : Integer.parseInt(text(depth)), props, match, out);
        return out.append("</D:multistatus>\n").toString();
    }

    // the displayname pattern of an eq or like condition; null for no condition
    private static Pattern where(Element where) throws IOException
    {
        if (where == null) {
            return null;
        }
        Element op = children(where).get(0);
        if (!ALL.get(0).equals(children(child(op, "prop")).get(0).getLocalName())) {
            throw new IOException("only displayname can be compared");
        }
        String literal = text(child(op, "literal"));
        switch (op.getLocalName()) {
            case "eq":
                return Pattern.compile(Pattern.quote(literal));
            case "like":
                // Only % becomes a wildcard here, so _ and \ stay literal. A DASL server's like
                // lets _ match one character and lets \ escape.
                return Pattern.compile(Arrays.stream(literal.split("%", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
            default:
                throw new IOException("unknown operator " + op.getLocalName());
        }
    }

    private static void walk(File f, int depth, List<String> props, Pattern match, StringBuilder out) throws Exception
    {
        String rel = f.getPath().substring(root.getPath().length()).replace(File.separatorChar, '/');
        String href = (rel.isEmpty() ? "/" : rel) + (f.isDirectory() && !rel.isEmpty() ? "/" : "");
        if (match == null || match.matcher(f.equals(root) ? "" : f.getName()).matches()) {
            out.append("<D:response><D:href>").append(new URI(null, null, href, null).toASCIIString()).append("</D:href><D:propstat><D:prop>");
            // An unknown requested property, or getcontentlength on a folder, is simply left out.
            // A WebDAV server would report it in a second propstat with a 404 status.
            for (String p : props) {
                if (p.equals("displayname")) {
                    out.append("<D:displayname>").append(f.equals(root) ? "" : escape(f.getName())).append("</D:displayname>");
                } else if (p.equals("getcontentlength") && f.isFile()) {
                    out.append("<D:getcontentlength>").append(f.length()).append("</D:getcontentlength>");
                } else if (p.equals("resourcetype")) {
                    out.append(f.isDirectory() ? "<D:resourcetype><D:collection/></D:resourcetype>" : "<D:resourcetype/>");
                }
            }
            out.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
        }
        File[] members = f.listFiles();
        if (depth > 0 && members != null) {
            for (File m : members) {
                walk(m, depth - 1, props, match, out);
            }
        }
    }

    private static List<Element> children(Element e)
    {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element)n);
            }
        }
        return list;
    }

    private static Element child(Element e, String name)
    {
        for (Element c : children(e)) {
            if (DAV.equals(c.getNamespaceURI()) && name.equals(c.getLocalName())) {
                return c;
            }
        }
        return null;
    }

    private static String text(Element e)
    {
        return e.getTextContent().trim();
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
