/*
 * Runs the client side of a binary message protocol on its own thread. run() opens data streams on
 * the socket, sends a one-line GET request naming the request and the applet's parent id, then
 * loops reading framed messages. Each frame header is an unsigned short length, an unsigned short
 * window id, a type byte and, from protocol version 14 on, a client id. Frame types create or
 * update the PromosProtWindow, feed list lines to PromosProt, ring the bell, answer net checks or
 * set the header message. The send methods write frames back on the same output stream, so they
 * need run() to have created os first.
 */
import java.awt.Component;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class PromosProtThread extends Thread {
	// PROTOCOL & MESSAGE Types
	public final int TYPE_WINDOW	= 0;
	public final int TYPE_LINE		= 1;
	public final int TYPE_RECTANGLE	= 2;
	public final int TYPE_ROUNDRECT	= 3;
	public final int TYPE_OVAL		= 4;
	public final int TYPE_POLYGON	= 5;
	public final int TYPE_TEXT		= 6;
	public final int TYPE_BUTTON	= 7;
	public final int TYPE_IMAGE		= 8;

	public final int TYPE_TOOLS		= 10;

	public final int TYPE_PROTOWIN	= 35;
	public final int TYPE_PROTOLIST	= 36;
	public final int TYPE_PROTOSEL	= 37;

	public final int TYPE_CLEARALL	= 128;
	public final int TYPE_DELETE	= 129;
	public final int TYPE_BACKGRND	= 132;
	public final int TYPE_CLOSEPROG	= 133;
	public final int TYPE_NETCHECK	= 134;

	public final int TYPE_EVE_MOUSE		= 1;
	public final int TYPE_EVE_KEY		= 2;
	public final int TYPE_EVE_NETCHK	= 4;
	public final int TYPE_EVE_CLOSE		= 5;
	public final int TYPE_EVE_START		= 6;
	public final int TYPE_EVE_WERTINP	= 7;
	public final int TYPE_EVE_TIMEWIN	= 8;
	public final int TYPE_PRO_TIMEWIN	= 10;

	public final int T_PROW_EV_CLOSE	= 0;
	public final int T_PROW_EV_OPEN		= 1;
	public final int TYPE_EVE_CREFILDLG	= 13;

	protected Socket socket;

	protected PromosProtApplet applet;

	public PromosProtWindow protWinT;

	protected Component frameT;

	protected String request;

	protected DataInputStream is;

	protected DataOutputStream os;

	// client id, only sent from protocol version 14 on
	int clid;
	/**
	 * Parses a window frame body: two shorts, two unsigned shorts and an int of geometry and
	 * colour, a flag byte, an align byte, then two strings each prefixed by a one-byte length.
	 * protWinT must already exist, or the label call throws and ends the read loop.
	 */
	protected void ProtWinMsg(DataInputStream dataInputStream) throws IOException {

		// skipped window geometry and colour
		dataInputStream.readShort();
		dataInputStream.readShort();
		dataInputStream.readUnsignedShort();
		dataInputStream.readUnsignedShort();
		dataInputStream.readInt();
		// Only bit 128 of the flag byte is used; it asks for a beep after the label is set.
		boolean beep = (dataInputStream.readUnsignedByte() & 128) > 0;
		dataInputStream.readUnsignedByte();  // align
		// The first string is skipped.
		byte[] ba = new byte [dataInputStream.readUnsignedByte()];
		dataInputStream.readFully(ba);

		ba = new byte [dataInputStream.readUnsignedByte()];
		dataInputStream.readFully(ba);
		// The String(byte[]) constructor decodes with the platform default charset.
		String sText=new String(ba);

		protWinT.ProtHdrProt.setMsgLabel(sText);
		if (beep) oneBeep();
	}

	/**
	 * Only stores references; the streams stay null until run() executes on the new thread.
	 */
	public PromosProtThread(PromosProtApplet applet, Socket socket, String request,
							Component frameT) {
		this.applet = applet;
		protWinT = null;
		this.socket = socket;
		this.request = request;
		this.frameT = frameT;
	}

	/**
	 * Writes the 4-byte header and one more short, plus the client id from version 14 on. It does
	 * not flush, so the caller must flush, as sendNetCheckResponce does.
	 */
	public void sendShort2BytesShort(int prefix, int S2bMsgTyp, int S2bPar1, int S2ShortP ) {
		sendShort2Bytes(prefix, S2bMsgTyp, S2bPar1);
		try {
			os.writeShort(S2ShortP);
			if (applet.versionPweb < 14) return ;
			os.writeShort(clid);
		} catch ( IOException ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * Sends a TYPE_TOOLS frame: pid, the client id from version 14 on, four geometry shorts, then
	 * the file name as a length byte and one byte per char. writeByte keeps only the low 8 bits,
	 * so "ab" goes out as 2, 0x61, 0x62. Returns false if a write or the flush throws.
	 */
	protected boolean sendProtResponce(int ResType, int pid, String sFileName,
									   int xsiz, int ysiz, int wsiz, int hsiz
	) {
		sendShort2Bytes(3 , TYPE_TOOLS, ResType);
		try {
			os.writeShort(pid);
			if (applet.versionPweb >= 14) os.writeShort(clid);
			os.writeShort(xsiz);
			os.writeShort(ysiz);
			os.writeShort(wsiz);
			os.writeShort(hsiz);
			os.writeByte(sFileName.length());
			for (int i = 0; i < sFileName.length(); i++) {
				os.writeByte(sFileName.charAt(i));
			}
			os.flush();
		} catch ( IOException ie) {
			ie.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Replies to TYPE_NETCHECK with subtype 0 and a zero short, followed by the client id when the
	 * version is 14 or more.
	 */
	protected void sendNetCheckResponce() throws IOException {
		sendShort2BytesShort(3, TYPE_EVE_NETCHK, 0, 0);
		try {
			os.flush();
		} catch ( IOException ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * Skips the rest of a frame. The length is reduced by the header bytes already read after it,
	 * 3 and from version 14 on 5 with the client id, so winlen 10 skips 7 or 5 bytes. It stops
	 * early at end of stream, and all exceptions are swallowed.
	 */
	public void readOut(int length) {
		try {
			length -= (applet.versionPweb >= 14) ? 5 : 3;
			for (; length > 0; length--)
				if (is.read() == -1) return ;
		} catch (Exception ie) {
		}
	}

	/**
	 * Once a protocol window exists, this only calls its clearAll and returns, leaving the streams
	 * and socket untouched here. Otherwise it closes input, output and the socket, pausing 100 ms
	 * between steps and ignoring every exception.
	 */
	public void cleanThread() {
		if ( protWinT != null) {
			protWinT.clearAll();
			return ;
		}
		try {
			is.close();
			os.close();
			Thread.sleep(100);
			socket.close();
			Thread.sleep(100);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads one command byte; only 3 rings the bell, and any other value is consumed without
	 * effect.
	 */
	protected void processTools() throws IOException {
		int ToolsCmd  = is.readUnsignedByte();    // 3 = bell
		if (ToolsCmd == 3) oneBeep();
	}

	/**
	 * Unlike the other senders, it writes 0 in the client id slot rather than clid.
	 */
	public void sendCloseThreadA() throws IOException {
		sendShort2Bytes(3 , TYPE_EVE_CLOSE, 0);
		try {
			os.writeShort(0);
			if (applet.versionPweb >= 14) os.writeShort(0);
			os.flush();
		} catch ( IOException ie) {
			ie.printStackTrace();
		}
	}
	/**
	 * Same layout as sendProtRespFil but with type TYPE_TOOLS; the header's Filter Clear button
	 * calls it with subtype 10 and a zero short.
	 */
	protected boolean sendProtRespFilCl(int Set, int MsgAl) {
		sendShort2Bytes(3 , TYPE_TOOLS, Set);
		try {
			os.writeShort(MsgAl);
			if (applet.versionPweb >= 14) os.writeShort(clid);
			os.flush();
		} catch (IOException ie) {
			ie.printStackTrace();
			return false;		
		}
		return true;
	}

	/**
	 * ypos goes into the subtype byte, so only its low 8 bits reach the peer, while xpos is
	 * written as a full short.
	 */
	public boolean sendMouseA(int xpos, int ypos) {
		sendShort2Bytes(3 , TYPE_EVE_MOUSE, ypos);
		try {
			os.writeShort(xpos);
			if (applet.versionPweb >= 14) os.writeShort(clid);
			os.flush();
		} catch ( IOException ie) {
			ie.printStackTrace();
			return false;
		}
		return true;
	}

	protected boolean sendProtRespFil(int Set, int MsgAl) {
		sendShort2Bytes(3 , TYPE_EVE_CREFILDLG, Set);
		try {
			os.writeShort(MsgAl);
			if (applet.versionPweb >= 14) os.writeShort(clid);
			os.flush();
		} catch (IOException ie) {
			ie.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Uses prefix 11 instead of 3 and carries a 2-byte char, the client id from version 14 on,
	 * then the modifiers and the key code as 4-byte ints.
	 */
	public void sendKeyA(int cmd, char cha, int mod, int key) {
		sendShort2Bytes(11 , TYPE_EVE_KEY, cmd);
		try {
			os.writeChar(cha);
			if (applet.versionPweb >= 14) os.writeShort(clid);
			os.writeInt(mod);
			os.writeInt(key);
			os.flush();
		} catch (IOException ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * Writes the 4-byte header: prefix short, type byte and subtype byte. Errors are only printed,
	 * so the caller goes on writing its payload anyway.
	 */
	public void sendShort2Bytes(int prefix, int typ, int subTyp) {

		try {
			os.writeShort(prefix);
			os.writeByte(typ);		// 1 = Mouse    2 = Key     4 = Test Connection     5 = Close Client      6 = Start Client
			os.writeByte(subTyp);
		} catch (IOException ie) {
			ie.printStackTrace();
		}

	}

	protected void oneBeep() {
		Toolkit.getDefaultToolkit().beep();
	}

	public void run() {

		try {
			is = new DataInputStream(socket.getInputStream());
			os = new DataOutputStream(socket.getOutputStream());
			String sTmp = "GET /PROTO/" + request + "#" + applet.parentid+
				" HTTP/1.0\r\n\r\n";
			os.write(sTmp.getBytes());
			os.flush();
			System.out.println(sTmp);
			while (true) {
				// winlen is kept so readOut can skip a whole frame; readOut subtracts the header
				// bytes already read here.
				int winlen = is.readUnsignedShort();
				int pwid = is.readUnsignedShort();
				int wtyp = is.readUnsignedByte();
				if (applet.versionPweb >= 14) {
					 clid = is.readUnsignedShort();
				} else clid = -1;
				switch (wtyp) {
					// The title has a two-byte length, unlike the one-byte strings in ProtWinMsg.
					// The first such frame creates the window from pwid and alcount and publishes
					// it in applet.protWin. Later frames ignore alcount: mode 4 relabels the
					// selection header, mode 2 relabels the protocol header, and any other mode
					// clears the list.
					case TYPE_PROTOWIN:
						int pMod             =  is.readUnsignedByte();
						int alcount =  is.readUnsignedShort();
						byte[] ba = new byte [is.readUnsignedShort()];
						is.readFully(ba);
						String sTitle = new String(ba);

						if (protWinT == null) {
							protWinT = new PromosProtWindow(applet, this, pwid, alcount);
							applet.protWin = protWinT;
							
						} else {
							if      (pMod == 4)	{ protWinT.ProtHdrSel.initLabels(sTitle);
												  protWinT.SetNewTabSize();	}
							else if (pMod == 2) { protWinT.ProtHdrProt.initLabels(sTitle);
												  protWinT.SetNewTabSize();	}
							else 			  { protWinT.clearProtList();
												protWinT.repaint();			}
						}
						protWinT.setVisible(true);
					break;
					case TYPE_TOOLS:
						processTools();
					break;
					case TYPE_PROTOLIST:
					case TYPE_PROTOSEL:
						// Line frames are parsed only once a window is registered on the applet;
						// until then they are skipped by their length so the stream stays aligned.
						if (applet.protWin == null) {
							readOut(winlen);
						} else {
							new PromosProt(applet, pwid, wtyp).readShape(is);
						}
					break;
					case TYPE_NETCHECK:
						sendNetCheckResponce();
					break;
					case TYPE_WINDOW:
						ProtWinMsg(is);
					break;
					default:
						readOut(winlen);
						// skip unhandled messages
				}
			}
		} catch (Exception e) {
			System.out.println ("===>ProtThread Exception:");
			e.printStackTrace();
		}
		// The loop has no normal exit. Stream end raises EOFException from readUnsignedShort,
		// which is caught above, and cleanup then runs on this path too.
		cleanThread();
	}

}
