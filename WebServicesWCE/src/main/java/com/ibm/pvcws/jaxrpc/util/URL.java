package com.ibm.pvcws.jaxrpc.util;

/**
 * Parses a URL string into its parts; an unset port is stored as -1.
 */
public class URL
{

    private String protocol = null;
    private String host = null;
    private String path = null;
    private int port = -1;
    private String ref = null;
    private String query = null;
    private String authority = null;
    private String userInfo = null;

    private void parseURL(String url) throws Exception {
        if (url == null || url.length() == 0) {
            throw new Exception("illegal URL string");
        }
        int i = 0;
        int len = url.length();
        StringBuffer b = new StringBuffer();
        char c = 0;
        /* postcondition: b is the beginning of the input string up to a ':' or a '/',
         *      whichever comes first.  c will be equal to that character. */
        while ((i < len) && (c = url.charAt(i)) != ':' && (c != '/')) {
            b.append(c);
            ++i;
        }
        // assume if there's a : before a /, this is a protocol:
        if (c == ':') {
            protocol = b.toString();
            ++i;
        } else { /* otherwise, the whole thing doesn't have a protocol and we
                  * are at the beginning of it all. */
            protocol = null;
        }
        /* postcondition: protocol set, i set to the character after : if
         * the string had :, or beginning if it did not. */
        String path = "";
        if (i < len) {
            path = url.substring(i, len);
        }
        int sLen = len - i;
        /* All substring calculations will be based upon i, not len. */
        int index = 0; // start of the file part
        int refIndex = path.indexOf('#', 0); // position of '#' (reference), or -1
        if (path.startsWith("//")) { // a host is specified
            int start = 2; // after the slashes
            port = -1;
            index = path.indexOf('/', start);
            if (index == -1) { // there is no more, so path=""
                index = sLen;
                this.path = "";
            }
            int last = index; // end of the authority: the first '/', '?' or '#'
            if ((refIndex != -1) && (refIndex < index)) {
                last = refIndex;
            }
            int q = path.indexOf('?', start);
            if ((q != -1) && (q < last)) {
                last = q;
            }
            if (last < index) { // the first '/' lies in the query or reference: no path
                index = last;
                this.path = "";
            }
            // The last '@' before the authority end separates userInfo, so userInfo may itself
            // contain '@'.
            int na = path.lastIndexOf('@', last);
            authority = path.substring(start, last);
            if (na > -1) {
                userInfo = path.substring(start, na);
                start = na + 1;
            }
            int a = path.indexOf(':', (na == -1)?start:na);
            // Only a ':' inside the authority counts as a port separator.
            if ((a != -1) && (a < last)) { // port specified
                host = path.substring(start, a);
                String portstr = path.substring(a + 1, last);
                if (portstr.length() == 0) {
                    port = -1;
                } else {
                    // A non-numeric port throws NumberFormatException; an empty one stays -1.
                    port = Integer.parseInt(portstr);
                }
            } else { // port not specified
                host = path.substring(start, last);
            }
        } // end of host analysis

        if (refIndex > -1) {
            ref = path.substring(refIndex + 1, sLen);
        }
        int end = (refIndex == -1)?sLen:refIndex;
        int ind = path.lastIndexOf('?', end);
        if (ind > -1) { // query is specified
            this.query = path.substring(ind + 1, end);
            if ((ind == 0) && (this.path != null)) {
                this.path = "/";
            }
            end = ind;
        } else if (refIndex != 0) {
            query = null;
        }

        if (index > -1) { // file specified
            if (index < sLen && path.charAt(index) == '/') {
                this.path = path.substring(index, end);
            } else if (end > index) {
                // relative file: resolve against the current path
                if (this.path == null) {
                    this.path = "";
                } else if (this.path.equals("")) {
                    this.path = "/";
                }
                int lindex = this.path.lastIndexOf('/');
                // With no '/' in the base path, the relative part replaces it; otherwise it
                // replaces the last segment.
                if (++lindex == 0) {
                    this.path = path.substring(index, end);
                } else {
                    this.path = this.path.substring(0, lindex) + path.substring(index, end);
                }
            }
        }
        // From here on, path and host are never null; parts not found stay "".
        if (this.path == null) {
            this.path = "";
        }

        if (this.host == null) {
            this.host = "";
        }

        // postcondition: path and host are set.
        /* Configure path such that: ".." and "." in the URL are dropped.
         * the first check is for ".", the second is for "..".
         * however, the second check may be right after a ".".
         */
        while ((ind = this.path.indexOf("/./")) >= 0) {
            // Example: "/a/./b/../c" becomes "/a/b/../c" here, then "/a/c" in the loop below.
            this.path = this.path.substring(0, ind + 1) + this.path.substring(ind + 3);
        }
        if (this.path.endsWith("/.")) {
            this.path = this.path.substring(0, this.path.length() - 1);
        }

        while ((ind = this.path.indexOf("/../")) >= 0) {
            if (ind == 0) {  // a leading "/.." is dropped
                // Example: "/../x" becomes "/x".
                this.path = this.path.substring(ind + 3);
            } else {
                this.path = this.path.substring(0, this.path.lastIndexOf('/', ind - 1)) +
                        this.path.substring(ind + 3);
            }
        }
        if (this.path.endsWith("/..") && this.path.length() > 3) {
            // This drops the trailing segment along with its "/..": "/a/b/.." becomes "/a/".
            this.path = this.path.substring(0, this.path.lastIndexOf('/', this.path.length() - 4) + 1);
        }
    }

    public URL(String url) throws Exception
    {
        parseURL(url);
    }

    private void setVars(String pr, String h, int p, String fl) {
        this.protocol = pr;
        this.host = h;
        this.path = fl;
        this.port = p;
    }

    public URL(String pr, String h, int p, String fl) {
        setVars(pr, h, p, fl);
    }

    public URL(String pr, String h, String fl) {
        setVars(pr, h, -1, fl);
    }

    public String getProtocol()
    {
        return (protocol);
    }

    public String getHost()
    {
        return (host);
    }

    public String getPath()
    {
        return (path);
    }

    /** @return The query (after '?', without it), or null when there is none. */
    public String getQuery()
    {
        return (query);
    }

    public int getPort()
    {
        // An unset port reads as 80, whatever the protocol.
        return (port == -1)?HTTP.DEF_PORT:port;
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        if (protocol != null) {
            b.append(protocol);
            b.append(":");
        }
        // authority is set only by parsing, so a URL built from parts prints without its host or
        // port.
        if (authority != null) {
            b.append("//");
            b.append(authority);
        }
        b.append(path);
        if (query != null) {
            b.append("?");
            b.append(query);
        }
        if (ref != null) {
            b.append("#");
            b.append(ref);
        }
        return b.toString();
    }
}
