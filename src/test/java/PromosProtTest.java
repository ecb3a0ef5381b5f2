/*
 * Runs the applet the way a host would, through an AppletStub, against a loopback ServerSocket
 * that acts as its server. An acceptor thread hands protocol connections, those whose request line
 * contains "/PROTO/", to start() through a queue; any other request is answered with 404 and its
 * path is kept. send() writes frames in the client's layout, and expect() compares the client's
 * next bytes with a Payload built by the same helpers. The version field shapes both the frames
 * sent and the events expected, so a test must set it before start(). Robot drives the real mouse
 * and keyboard, so the tests need a display.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The applet as its host starts it, against a loopback peer that plays the server: the peer
 * accepts the protocol connection and answers the window's icon request with 404.
 */
class PromosProtTest {

	/**
	 * Describes a byte layout once as a lambda, so the same code builds both the frames sent and
	 * the bytes expected back.
	 */
	interface Payload {
		void write(DataOutputStream d) throws IOException;
	}

	ServerSocket server;
	DataInputStream in;
	DataOutputStream out;
	PromosProtApplet applet;
	PromosProtWindow win;
	/**
	 * Goes to the applet as protversion; it also decides whether send() and event() add the
	 * two-byte client id.
	 */
	int version = 14;
	/**
	 * The acceptor thread writes these before it queues the socket, so they are set once start()
	 * has taken the session from the queue.
	 */
	String requestLine, blankLine, iconPath;
	final Map<String, String> params = new HashMap<>();
	final Robot robot = robot();

	static Robot robot() {
		try {
			Robot r = new Robot();
			// Waits 40 ms after each generated event, which gives AWT time to deliver clicks and
			// keys.
			r.setAutoDelay(40);
			return r;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("deprecation")
	void start() throws Exception {
		// Port 0 lets the system pick a free port; binding to loopback keeps the peer local.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		LinkedBlockingQueue<Socket> sessions = new LinkedBlockingQueue<>();
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					DataInputStream sin = new DataInputStream(s.getInputStream());
					String line = sin.readLine();
					// The applet's protocol connection is kept as the session; any other request,
					// such as the window's icon, gets 404 and is closed.
					if (line.contains("/PROTO/")) {
						requestLine = line;
						// Consumes the empty line that ends the request, so the session's stream
						// starts at the client's first event.
						blankLine = sin.readLine();
						sessions.add(s);
					} else {
						iconPath = line.split(" ")[1];
						s.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
						s.close();
					}
				}
			} catch (IOException e) {
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		params.put("protversion", "" + version);
		params.put("protrequest", "REQ");
		// With protrequest "REQ", this gives the request line "GET /PROTO/REQ#5 HTTP/1.0" that the
		// first test checks.
		params.put("protparentid", "5");
		URL codeBase = new URL("http://localhost:" + server.getLocalPort() + "/app/lib/");
		applet = new PromosProtApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			// Parameters that were never put return null, so the applet falls back to the defaults
			// passed to getParmHTM.
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		// Waits up to 10 s for the protocol connection; a null here makes the next line throw and
		// fail the test.
		Socket peer = sessions.poll(10, TimeUnit.SECONDS);
		// A read in expect() throws after 10 s rather than blocking forever when the client sends
		// too little.
		peer.setSoTimeout(10000);
		in = new DataInputStream(peer.getInputStream());
		out = new DataOutputStream(peer.getOutputStream());
	}

	void open() throws Exception {
		start();
		show();
	}

	/** Opens the window with two message rows, the first red, and one selection row. */
	void show() throws Exception {
		// The window frame must come first, because rows that arrive before a window are skipped.
		send(35, win(0, "Protokoll"));
		// Color(int) reads bits 16 to 23 as red, so 0xFF0000 gives Color.RED.
		send(36, row(0xFF0000, "Meldung 1"));
		send(36, row(0, "Meldung 2"));
		send(37, row(0, "Anlage.txt"));
		sync();
		win = applet.protWin;
		waitFor(() -> win.isShowing() && win.ProtPanelSel.countAl == 1);
		robot.waitForIdle();
		robot.delay(300);
	}

	/** Ends the session: the client closes its window itself when the connection goes. */
	@AfterEach
	void stop() throws Exception {
		// Closing the server ends the acceptor's accept(), and closing in closes the peer socket,
		// which is how the client sees the connection go.
		if (server != null) server.close();
		if (in != null) in.close();
		if (win != null) waitFor(() -> !win.isDisplayable());
	}

	static byte[] bytes(Payload p) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		p.write(new DataOutputStream(b));
		return b.toByteArray();
	}

	static byte[] win(int pMod, String title) throws IOException {
		return bytes(d -> { d.writeByte(pMod); d.writeShort(0); d.writeShort(title.length()); d.writeBytes(title); });
	}

	static byte[] row(int color, String text) throws IOException {
		return bytes(d -> { d.writeInt(color); d.writeShort(text.length()); d.writeBytes(text); });
	}

	void send(int type, byte[] payload) throws IOException {
		// The length counts the bytes after it: window id (2), type (1) and, from version 14 on,
		// client id (2). For example, row(0, "Meldung 2") has a 15-byte payload, so the length is
		// 20 at version 14 and 18 at version 13.
		out.writeShort((version >= 14 ? 5 : 3) + payload.length);
		out.writeShort(1);
		out.writeByte(type);
		if (version >= 14) out.writeShort(7);
		out.write(payload);
		out.flush();
	}

	/** The client's next bytes are exactly these. */
	void expect(Payload p) throws IOException {
		byte[] want = bytes(p);
		// readNBytes returns fewer bytes only at end of stream, and then the comparison fails.
		assertArrayEquals(want, in.readNBytes(want.length));
	}

	/** An event's head: prefix, type, subtype, one short, then the client id from version 14 on. */
	Payload event(int prefix, int type, int sub, int value) {
		return d -> {
			d.writeShort(prefix); d.writeByte(type); d.writeByte(sub); d.writeShort(value);
			if (version >= 14) d.writeShort(7);
		};
	}

	/** A key event: the char where other events have their short, then modifiers and key code. */
	Payload keyEvent(char c, int code) {
		// For VK_UP the char is CHAR_UNDEFINED (0xFFFF), written as the event's short.
		return d -> { event(11, 2, 0, c).write(d); d.writeInt(0); d.writeInt(code); };
	}

	/** An open (1), update (2) or close (0) response with the window's place and the row's text. */
	Payload response(int sub, int width, String text) {
		return d -> {
			event(3, 10, sub, 1).write(d);
			// Reads the window's fields when the bytes are built, so the close tests zero them
			// first; the width is passed in because the resize test expects 500.
			d.writeShort(win.x); d.writeShort(win.y); d.writeShort(width); d.writeShort(win.height);
			// Unlike rows, the text's length is a single byte here.
			d.writeByte(text.length()); d.writeBytes(text);
		};
	}

	/** A net check and its answer: every frame sent before it has been read. */
	void sync() throws IOException {
		send(134, new byte[0]);
		expect(event(3, 4, 0, 0));
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about 10 s, then asserts once more so a timeout fails
		// the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	void click(Component c, int x, int y, int count) {
		// Screen coordinates require a showing component; otherwise getLocationOnScreen throws.
		Point p = c.getLocationOnScreen();
		robot.mouseMove(p.x + x, p.y + y);
		for (int i = 0; i < count; i++) {
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		}
		robot.waitForIdle();
	}

	void click(Component c) {
		click(c, c.getWidth() / 2, c.getHeight() / 2, 1);
	}

	void clickRow(PromosProtWinPanel panel, int i, int count) {
		// Aims at the vertical centre of row i; for example, with LinHgt 16, row 1 is hit at y =
		// 24.
		click(panel, 50, i * panel.LinHgt + panel.LinHgt / 2, count);
	}

	void showSelectionTab() throws InterruptedException {
		PromosPTabs tabs = win.tabs;
		// The tabs' mouse handler ignores clicks below getTabHeight() and selects the first tab
		// whose right edge lies beyond x. With hoffset 2 and a first tab 80 px wide, the first
		// edge is 82 and the click lands at 92, so it falls to index 1, the selection tab.
		click(tabs, tabs.hoffset + tabs.tabWidth(tabs.getFontMetrics(tabs.getFont()), 0) + 10, tabs.getTabHeight() / 2, 1);
		waitFor(() -> win.selProtTab.isShowing());
	}

	void key(int code) {
		robot.keyPress(code);
		robot.keyRelease(code);
		robot.waitForIdle();
	}

	@Test
	void startSendsTheRequestToTheCodebasesHostAndPort() throws Exception {
		start();
		assertEquals("GET /PROTO/REQ#5 HTTP/1.0", requestLine);
		assertEquals("", blankLine);
	}

	@Test
	void firstWindowFrameOpensTheWindowSizedByParameters() throws Exception {
		params.put("protwidth", "500");
		params.put("protx", "50");
		open();
		assertEquals("/app/img/PromosProt.jpg", iconPath);
		assertEquals(new Point(50, 200), win.getLocation());
		assertEquals(500, win.getWidth());
		assertEquals(700, win.getHeight());
		assertEquals(win.sTab1Nam, win.tabs.tabNames.elementAt(0));
		assertEquals(win.sTab2Nam, win.tabs.tabNames.elementAt(1));
		assertTrue(win.ProtHdrProt.isShowing() && win.ProtScroll.isShowing());
		assertEquals("Verfügbare Protokolle", win.ProtHdrSel.butProt.getLabel());
	}

	@Test
	void laterWindowFramesRelabelTheHeadersOrClearTheMessages() throws Exception {
		open();
		send(35, win(4, "Datei"));
		send(35, win(2, "Text|Zeile"));
		sync();
		assertEquals("Datei", win.ProtHdrSel.butProt.getLabel());
		assertEquals("Nr.", win.ProtHdrSel.butLinNr.getLabel());
		assertEquals("Text", win.ProtHdrProt.butProt.getLabel());
		assertEquals("Zeile", win.ProtHdrProt.butLinNr.getLabel());
		assertEquals(2, win.ProtPanelProt.vectAl.size());
		// An empty window frame with pMod 0 clears only the message list; the selection row stays.
		send(35, win(0, ""));
		sync();
		assertEquals(0, win.ProtPanelProt.vectAl.size());
		assertEquals(0, win.ProtPanelProt.countAl);
		assertEquals(1, win.ProtPanelSel.vectAl.size());
	}

	@Test
	void rowsGoToTheirListsAndAreDrawnInTheirColourAndRowsBeforeTheWindowAreSkipped() throws Exception {
		start();
		// Sent before any window exists, so the two rows asserted below come from show() alone.
		send(36, row(0, "zu frueh"));
		show();
		PromosProt prot = (PromosProt) win.ProtPanelProt.vectAl.elementAt(0);
		assertEquals(2, win.ProtPanelProt.vectAl.size());
		assertEquals("Meldung 1", prot.getText());
		assertEquals(Color.RED, prot.getColor());
		assertEquals("Anlage.txt", ((PromosProt) win.ProtPanelSel.vectAl.elementAt(0)).getText());
		BufferedImage img = new BufferedImage(300, 40, BufferedImage.TYPE_INT_RGB);
		// Paints into an offscreen image; finding any pure red pixel shows that the row's colour
		// was used.
		win.ProtPanelProt.update(img.getGraphics());
		boolean red = false;
		for (int x = 0; x < 300; x++) for (int y = 0; y < 40; y++) red |= img.getRGB(x, y) == 0xFFFF0000;
		assertTrue(red);
	}

	@Test
	void messageFrameShowsItsSecondTextInQuotes() throws Exception {
		open();
		send(0, bytes(d -> {
			// Twelve zero bytes, 128 and 0, then two byte-length texts; only the second reaches
			// the label.
			d.write(new byte[12]); d.writeByte(128); d.writeByte(0);
			d.writeByte(5); d.writeBytes("Datei"); d.writeByte(5); d.writeBytes("Hallo");
		}));
		sync();
		assertEquals("\"Hallo\"", win.ProtHdrProt.msgLabel.getText());
	}

	@Test
	void toolsFramesAreReadWhateverTheirCommand() throws Exception {
		start();
		send(10, new byte[] {3});
		send(10, new byte[] {1});
		// Only a net-check answer shows that both tools frames were read without throwing the
		// stream out of step.
		sync();
	}

	@ParameterizedTest
	@ValueSource(ints = {13, 14})
	void netCheckIsAnsweredWithTheClientIdFromVersion14On(int v) throws Exception {
		version = v;
		start();
		send(134, new byte[0]);
		expect(event(3, 4, 0, 0));
	}

	@ParameterizedTest
	@ValueSource(ints = {13, 14})
	void unknownFramesAreSkippedByTheirLength(int v) throws Exception {
		version = v;
		start();
		// Type 99 is unknown; the sync afterwards passes only if its five payload bytes were
		// skipped by length.
		send(99, new byte[] {1, 2, 3, 4, 5});
		sync();
	}

	@Test
	void clickOnTabHeaderShowsThatTab() throws Exception {
		open();
		assertFalse(win.selProtTab.isShowing());
		showSelectionTab();
		assertFalse(win.aktProtTab.isShowing());
	}

	@ParameterizedTest
	@ValueSource(ints = {13, 14})
	void clickAndArrowKeysMoveTheCurrentRowAndKeysGoToTheServer(int v) throws Exception {
		version = v;
		open();
		clickRow(win.ProtPanelProt, 1, 1);
		assertEquals(1, win.ProtPanelProt.currLine);
		key(KeyEvent.VK_UP);
		expect(keyEvent(KeyEvent.CHAR_UNDEFINED, KeyEvent.VK_UP));
		assertEquals(0, win.ProtPanelProt.currLine);
		key(KeyEvent.VK_A);
		expect(keyEvent('a', KeyEvent.VK_A));
	}

	@Test
	void doubleClickOnRowSendsOpenWithItsText() throws Exception {
		open();
		showSelectionTab();
		clickRow(win.ProtPanelSel, 0, 2);
		expect(response(1, win.width, "Anlage.txt"));
	}

	@Test
	void openSendsTheSelectedRowAndShowsMessagesThenUpdates() throws Exception {
		open();
		showSelectionTab();
		clickRow(win.ProtPanelSel, 0, 1);
		click(win.ProtHdrSel.buttonOpen);
		expect(response(1, win.width, "Anlage.txt"));
		waitFor(() -> win.aktProtTab.isShowing());
		click(win.ProtHdrProt.buttonOpen);
		expect(response(2, win.width, ""));
	}

	@Test
	void filterButtonsSendTheirEvents() throws Exception {
		open();
		click(win.ProtHdrProt.butFiltSet);
		expect(event(3, 13, 1, 1));
		click(win.ProtHdrProt.buttonFiltCl);
		expect(event(3, 10, 10, 0));
		showSelectionTab();
		click(win.ProtHdrSel.butFiltSet);
		expect(event(3, 13, 1, 2));
	}

	void expectClosed() throws Exception {
		// A close response carries zeros for place and width and a single space as text, then
		// comes the close event, whose client id is 0.
		expect(response(0, 0, " "));
		expect(d -> { d.writeShort(3); d.writeByte(5); d.writeByte(0); d.writeShort(0); if (version >= 14) d.writeShort(0); });
		// -1 shows that the client closed its socket after the close event.
		assertEquals(-1, in.read());
		waitFor(() -> !win.isDisplayable());
		assertNull(applet.protWin);
	}

	@Test
	void buttonXClosesWindowAndConnection() throws Exception {
		open();
		click(win.ProtHdrProt.buttonX);
		win.x = win.y = win.height = 0;
		expectClosed();
	}

	@Test
	void closingTheWindowClosesItAndTheConnection() throws Exception {
		version = 13;
		open();
		// Delivers a window-closing event to the window's listeners just as the window manager
		// would; version 13 leaves the client id off the close event.
		win.dispatchEvent(new WindowEvent(win, WindowEvent.WINDOW_CLOSING));
		win.x = win.y = win.height = 0;
		expectClosed();
	}

	@Test
	void longListScrolls() throws Exception {
		open();
		for (int i = 0; i < 100; i++) send(36, row(0, "Zeile " + i));
		sync();
		// 102 rows, the two from show() plus 100, so the panel's height has grown to 102 row
		// heights.
		waitFor(() -> win.ProtPanelProt.getHeight() == 102 * win.ProtPanelProt.LinHgt);
		win.ProtScroll.setScrollPosition(0, 50 * win.ProtPanelProt.LinHgt);
		waitFor(() -> win.ProtPanelProt.topLine == 50);
	}

	@Test
	void resizeFitsTheListsAndMoveIsSentWithUpdate() throws Exception {
		open();
		win.setSize(500, 400);
		// The tab panel becomes 12 px narrower than the window, and the scroll pane fits under the
		// tab strip.
		waitFor(() -> win.aktProtTab.getWidth() == 500 - 12 && win.ProtScroll.getHeight() < 400 - win.tabs.getTabHeight());
		win.setLocation(150, 120);
		waitFor(() -> win.x == 150 && win.y == 120);
		click(win.ProtHdrProt.buttonOpen);
		expect(response(2, 500, ""));
	}

	@ParameterizedTest
	@ValueSource(ints = {13, 14})
	void sendMouseASendsXAndTheLowByteOfY(int v) throws Exception {
		version = v;
		open();
		win.threadPr.sendMouseA(300, 0x1234);
		// The y argument's low byte, 0x34, goes into the subtype byte, and x, 300, into the
		// event's short.
		expect(event(3, 1, 0x34, 300));
	}
}
