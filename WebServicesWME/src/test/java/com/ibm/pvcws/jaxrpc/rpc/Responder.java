package com.ibm.pvcws.jaxrpc.rpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Loopback HTTP/1.0 responder for the tests: answers each request on its own thread with what
 * answer(header, body) returns, and keeps every request it saw.
 */
public abstract class Responder extends Thread {
	public final Vector headers = new Vector(), bodies = new Vector();
	final ServerSocket server;

	public Responder() throws IOException {
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(15000);
		setDaemon(true);
		start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Returns the whole reply: status line, header lines, empty line and body. */
	protected abstract String answer(String header, String body);

	public void run() {
		try {
			while (true) {
				Socket s = server.accept();
				s.setSoTimeout(15000);
				InputStream in = s.getInputStream();
				String header = readHeader(in);
				int len = 0;
				int i = header.toLowerCase().indexOf("content-length:");
				if (i >= 0)
					len = Integer.parseInt(header.substring(i + 15, header.indexOf('\r', i)).trim());
				byte[] body = in.readNBytes(len);
				String b = new String(body, "utf-8");
				headers.addElement(header);
				bodies.addElement(b);
				OutputStream out = s.getOutputStream();
				out.write(answer(header, b).getBytes("utf-8"));
				out.flush();
				s.close();
			}
		} catch (IOException e) {
			// closed or timed out: the responder ends
		}
	}

	static String readHeader(InputStream in) throws IOException {
		ByteArrayOutputStream h = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			h.write(c);
			String s = h.toString("ISO-8859-1");
			if (s.endsWith("\r\n\r\n"))
				break;
		}
		return h.toString("ISO-8859-1");
	}

	/** A text/xml reply; extra is more header lines, each ending in CR LF. */
	public static String reply(String status, String extra, String body) {
		int len = body.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
		return "HTTP/1.0 " + status + "\r\nContent-Type: text/xml; charset=utf-8\r\n" + extra
			+ "Content-Length: " + len + "\r\n\r\n" + body;
	}

	public void close() throws IOException {
		server.close();
	}
}
