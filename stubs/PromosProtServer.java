/*
 * Stand-in for the applet's server, not the real one. On one loopback port it serves the files
 * of the web folder over HTTP (GET and HEAD) and, for "GET /PROTO/<request>#<parentid> HTTP/1.0",
 * a protocol session: the window, its header labels, one selection row per file of the protocol
 * folder and a net check; an open event shows the file's lines, an update reads them anew. It
 * prints every event it gets; the close event ends the session.
 *
 * Start: java stubs/PromosProtServer.java [port [protocol version [web folder [protocol folder]]]]
 * (defaults 8765, 14, web, stubs/prot)
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class PromosProtServer {

	static int port = 8765, version = 14;

	static Path web = Path.of("web"), prot = Path.of("stubs/prot");

	interface Payload {
		void write(DataOutputStream d) throws IOException;
	}

	public static void main(String[] args) throws IOException {
		if (args.length > 0) port = Integer.parseInt(args[0]);
		if (args.length > 1) version = Integer.parseInt(args[1]);
		if (args.length > 2) web = Path.of(args[2]);
		if (args.length > 3) prot = Path.of(args[3]);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("listening on port " + port + ", protocol version " + version);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	@SuppressWarnings("deprecation")
	static void serve(Socket socket) {
		try (socket) {
			DataInputStream is = new DataInputStream(socket.getInputStream());
			DataOutputStream os = new DataOutputStream(socket.getOutputStream());
			String sLine = is.readLine(), sHdr;
			if (sLine == null) return;
			while ((sHdr = is.readLine()) != null && !sHdr.isEmpty());
			String[] req = sLine.split(" ");
			System.out.println(sLine);
			if (req[1].startsWith("/PROTO/")) session(is, os);
			else sendFile(os, req[0], req[1]);
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	static void sendFile(DataOutputStream os, String method, String path) throws IOException {
		Path file = web.resolve(path.substring(1)).normalize();
		if (!file.startsWith(web) || !Files.isRegularFile(file)) {
			os.writeBytes("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n");
			return;
		}
		byte[] data = Files.readAllBytes(file);
		String type = path.endsWith(".jnlp") ? "application/x-java-jnlp-file" : "application/octet-stream";
		os.writeBytes("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length + "\r\n\r\n");
		if (method.equals("GET")) os.write(data);
	}

	/** A frame: length (the bytes after it), window id, type, the client id from version 14 on, payload. */
	static void frame(DataOutputStream os, int type, Payload payload) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		payload.write(new DataOutputStream(b));
		os.writeShort((version >= 14 ? 5 : 3) + b.size());
		os.writeShort(1);
		os.writeByte(type);
		if (version >= 14) os.writeShort(7);
		b.writeTo(os);
	}

	/** A text as the client reads it: its length as an unsigned short or a byte, then its bytes. */
	static void text(DataOutputStream d, String s, boolean shortLen) throws IOException {
		byte[] ba = s.getBytes();
		if (shortLen) d.writeShort(ba.length);
		else d.writeByte(ba.length);
		d.write(ba);
	}

	/** Window frame (35): pMod, a short, the title. */
	static void window(DataOutputStream os, int pMod, String sTitle) throws IOException {
		frame(os, 35, d -> { d.writeByte(pMod); d.writeShort(0); text(d, sTitle, true); });
	}

	/** Row frame (36 messages, 37 selection): colour, text. */
	static void row(DataOutputStream os, int type, int color, String sText) throws IOException {
		frame(os, type, d -> { d.writeInt(color); text(d, sText, true); });
	}

	static void session(DataInputStream is, DataOutputStream os) throws IOException {
		window(os, 0, "Protokoll");
		window(os, 4, "Protokolldatei|Nr.");
		window(os, 2, "Meldung|Zeile");
		try (var files = Files.list(prot)) {
			for (Path f : (Iterable<Path>) files.sorted()::iterator) row(os, 37, 0x000000, f.getFileName().toString());
		}
		frame(os, 134, d -> { });
		os.flush();
		String sOpen = null;
		while (true) {
			is.readUnsignedShort();
			int typ = is.readUnsignedByte(), sub = is.readUnsignedByte();
			int first = is.readUnsignedShort();
			if (version >= 14) is.readUnsignedShort();
			if (typ == 2) {
				System.out.println("key: char " + first + ", modifiers " + is.readInt() + ", code " + is.readInt());
			} else if (typ == 10 && sub <= 2) {
				int px = is.readShort(), py = is.readShort(), pw = is.readShort(), ph = is.readShort();
				byte[] ba = new byte [is.readUnsignedByte()];
				is.readFully(ba);
				String sName = new String(ba);
				System.out.println((sub == 0 ? "close response" : sub == 1 ? "open " + sName : "update")
					+ " at " + px + "," + py + " size " + pw + "x" + ph);
				if (sub == 1) sOpen = sName;
				if (sub > 0 && sOpen != null) showFile(os, sOpen);
			} else if (typ == 10 && sub == 10) {
				System.out.println("filter clear");
			} else if (typ == 13) {
				System.out.println("filter set " + first);
			} else if (typ == 4) {
				System.out.println("net check answer");
			} else if (typ == 1) {
				System.out.println("mouse " + first + "," + sub);
			} else if (typ == 5) {
				System.out.println("close event");
				return;
			} else {
				System.out.println("event type " + typ + ", subtype " + sub);
			}
		}
	}

	static void showFile(DataOutputStream os, String sName) throws IOException {
		Path file = prot.resolve(sName).normalize();
		if (!file.startsWith(prot) || !Files.isRegularFile(file)) {
			System.out.println("no protocol file " + sName);
			return;
		}
		List<String> lines = Files.readAllLines(file);
		window(os, 0, "");
		for (String s : lines) row(os, 36, 0x000080, s);
		String sMsg = sName + ": " + lines.size() + " Zeilen";
		frame(os, 0, d -> {
			d.writeShort(0); d.writeShort(0); d.writeShort(0); d.writeShort(0); d.writeInt(0);
			d.writeByte(0); d.writeByte(0);
			text(d, sName, false);
			text(d, sMsg, false);
		});
		os.flush();
	}
}
