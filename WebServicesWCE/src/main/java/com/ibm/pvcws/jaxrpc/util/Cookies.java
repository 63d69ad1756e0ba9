package com.ibm.pvcws.jaxrpc.util;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Cookies kept per server (host and port) for session maintenance: set from a
 * Set-Cookie reply header, sent back in the Cookie header of later requests
 * to the same server until they expire.
 */
public class Cookies {

  /** host:port -> Hashtable of cookie name -> Cookie. */
  private static Hashtable servers = new Hashtable();

  private static class Cookie {
    /** name=value as sent back. */
    String pair;
    /** expiry time in ms, -1 for no expiry. */
    long expires = -1;
  }

  private static String key(URL url) {
    return url.getHost().toLowerCase() + ":" + url.getPort();
  }

  /**
   * Removes the expired cookies.
   */
  public static synchronized void purge() {
    long now = System.currentTimeMillis();
    for (Enumeration s = servers.elements(); s.hasMoreElements();) {
      Hashtable cookies = (Hashtable)s.nextElement();
      Vector expired = new Vector();
      for (Enumeration e = cookies.keys(); e.hasMoreElements();) {
        Object name = e.nextElement();
        long expires = ((Cookie)cookies.get(name)).expires;
        if (expires >= 0 && expires <= now) expired.addElement(name);
      }
      for (int i = 0; i < expired.size(); i++) cookies.remove(expired.elementAt(i));
    }
  }

  /**
   * @param url request URL
   * @return the Cookie header value for the server of url, or null if none is kept.
   */
  public static synchronized String get(URL url) {
    Hashtable cookies = (Hashtable)servers.get(key(url));
    if (cookies == null || cookies.isEmpty()) return null;
    StringBuffer sb = new StringBuffer();
    for (Enumeration e = cookies.elements(); e.hasMoreElements();) {
      if (sb.length() > 0) sb.append("; ");
      sb.append(((Cookie)e.nextElement()).pair);
    }
    return sb.toString();
  }

  /**
   * Keeps the cookie of a Set-Cookie header value, e.g. "SID=31d4; Path=/; Max-Age=3600".
   * A cookie that has already expired removes the kept cookie of that name.
   *
   * @param url request URL
   * @param setCookie Set-Cookie header value
   */
  public static synchronized void set(URL url, String setCookie) {
    String[] parts = setCookie.split(";");
    Cookie c = new Cookie();
    c.pair = parts[0].trim();
    int eq = c.pair.indexOf('=');
    if (eq <= 0) return;
    String name = c.pair.substring(0, eq).trim();
    long now = System.currentTimeMillis();
    boolean maxAge = false;
    for (int i = 1; i < parts.length; i++) {
      String attr = parts[i].trim();
      int aeq = attr.indexOf('=');
      if (aeq < 0) continue;
      String an = attr.substring(0, aeq).trim().toLowerCase();
      String av = attr.substring(aeq + 1).trim();
      try {
        if (an.equals("max-age")) {
          c.expires = now + Long.parseLong(av) * 1000;
          maxAge = true;
        } else if (an.equals("expires") && !maxAge) {
          c.expires = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            .parse(av.replace('-', ' ')).getTime();
        }
      } catch (Exception e) {
        // an unreadable expiry leaves the cookie for the session
      }
    }
    Hashtable cookies = (Hashtable)servers.get(key(url));
    if (cookies == null) {
      cookies = new Hashtable();
      servers.put(key(url), cookies);
    }
    if (c.expires >= 0 && c.expires <= now) cookies.remove(name);
    else cookies.put(name, c);
  }
}
