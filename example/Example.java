// An example of the library in use: binds a WebDAV folder, creates the collection "example/" under
// it, prints the folder's tree, and, given a DASL server URL as well, prints what a search of the
// folder finds there. See the README for the commands that build and run it.
// Arguments: FOLDER_URL [USER PASSWORD] [DASL_URL]
import com.ralnoro.services.webdav.CollectionInterface;
import com.ralnoro.services.webdav.ConnectionInfo;
import com.ralnoro.services.webdav.DAVResource;
import com.ralnoro.services.webdav.ResourceFactory;
import com.ralnoro.services.webdav.ResourceFinder;
import com.ralnoro.services.webdav.ResourceInterface;

import java.util.List;

import org.apache.webdav.lib.Property;

public class Example
{
    public static void main(String[] args) throws Exception
    {
        // RMI stubs, should any be made, call back on the loopback address only
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // args[0] is required; one to four arguments read as FOLDER, FOLDER DASL, FOLDER USER
        // PASSWORD, or all four.
        String folder = args[0];
        // User and password come only with three or more arguments; with exactly two, the second
        // is the DASL URL.
        String user = args.length >= 3 ? args[1] : null;
        String password = args.length >= 3 ? args[2] : null;
        ResourceInterface r = ResourceFactory.bindResource(folder, user, password);
        if (!(r instanceof CollectionInterface)) {
            System.out.println(folder + " is not a folder that can be read");
            return;
        }
        System.out.println("created " + ResourceFactory.createCollection(r, r.getURL() + "example/").getURL());

        String path = ResourceFinder.extractPath(folder);
        System.out.println("tree of " + path + ":");
        // The tree is read over a fresh connection bound at the folder, with the folder's path
        // passed separately.
        print(ResourceFinder.getChildrenList(new DAVResource(new ConnectionInfo(folder, user, password)), path), "  ");

        // An even count, 2 or 4, means the last argument is the DASL URL.
        if (args.length % 2 == 0) {
            String query = "<?xml version=\"1.0\"?><D:searchrequest xmlns:D=\"DAV:\"><D:basicsearch>"
                + "<D:select><D:prop><D:displayname/><D:resourcetype/></D:prop></D:select>"
                + "<D:from><D:scope><D:href>" + path + "</D:href><D:depth>infinity</D:depth></D:scope></D:from>"
                + "</D:basicsearch></D:searchrequest>";
            System.out.println("search of " + path + ":");
            for (Object o : ResourceFactory.search(args[args.length - 1], query, user, password)) {
                Property p = (Property)o;
                System.out.println("  " + p.getOwningURL() + " " + p.getLocalName() + " = " + p.getPropertyAsString());
            }
        }
    }

    // one member a line, the members of a collection indented below it
    private static void print(List members, String indent)
    {
        for (Object m : members) {
            // A List holds the members of the collection printed just before it, so it is printed
            // one level deeper.
            if (m instanceof List) {
                print((List)m, indent + "  ");
            } else {
                System.out.println(indent + m);
            }
        }
    }
}
