/*
 * Opens URLs of the form scheme:/store/R/entry. It reads record R from the record store named
 * store and opens the entry inside that record's archive through ArchiveReader.
 */
import java.io.IOException;

import javax.microedition.io.StreamConnection;

public final class ResourceStreamProtocol extends ProtocolHandler
{
    public ResourceStreamProtocol()
    {
        this("zrms");
    }

    private ResourceStreamProtocol(String name)
    {
        super(name);
    }

    public final StreamConnection openConnection(String url) throws IOException
    {
        String recordPart;
        int nameEnd;
        String name;
        int recordEnd;
        int recordId;
		byte data[];
        int store;

        // Removes the scheme and ":/". For example, "zrms:/cache/&/img/a.png" becomes
        // "cache/&/img/a.png" and then, with a slash added, "/cache/&/img/a.png". That gives the
        // store "cache", the record id '&' - '%' = 1 and the entry "img/a.png".
        url = url.substring(scheme.length() + ":/".length());
        if(0 < url.length() && '/' != url.charAt(0))
            url = '/' + url;
        nameEnd = url.indexOf('/', 1);
        // A URL without a store segment or a record segment fails with IOException.
        if(-1 == nameEnd)
            throw new IOException();
        name = url.substring(1, nameEnd);
        recordEnd = url.indexOf('/', nameEnd + 1);
        if(-1 == recordEnd)
            throw new IOException();
        recordPart = url.substring(nameEnd + 1, recordEnd);
        recordId = recordPart.charAt(0) - '%';
        url = url.substring(recordEnd + 1);
        store = Utils.openStore(name);
        data = Utils.readRecord(store, recordId);
        // The store is closed before the null check, so a missing record does not leave it open.
        Utils.closeStore(store);
        if(data == null)
            throw new IOException();
        return new InputStreamConnection(ArchiveReader.openStream(data, url));
    }
}
