import java.applet.Applet;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * The applet the host loads. It reads its parameters, opens a socket back to the host and port of
 * its codebase and starts a PromosProtThread on it.
 */
public class PromosProtApplet extends Applet {

	public int versionPweb;

	public int parentid;

	public PromosProtWindow protWin;

	public void init() {
		versionPweb = getParmHTM("protversion", "14");
		parentid = getParmHTM("protparentid", "0");
		URL cb = getCodeBase();
		try {
			Socket socket = new Socket(cb.getHost(), (cb.getPort() < 0) ? cb.getDefaultPort() : cb.getPort());
			new PromosProtThread(this, socket, getParameter("protrequest"), this).start();
		} catch (IOException ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * The int value of the page's parameter, or of sDefault when the page doesn't set it.
	 */
	public int getParmHTM(String sName, String sDefault) {
		String sVal = getParameter(sName);
		return Integer.parseInt((sVal == null) ? sDefault : sVal);
	}

	public String nextTok(StringTokenizer st) {
		return st.hasMoreTokens() ? st.nextToken() : "";
	}

	/**
	 * Sends the close event, then closes the streams and the socket (the window is gone already).
	 */
	public void closeThreadFrame(PromosProtThread thread) {
		try {
			thread.sendCloseThreadA();
		} catch (IOException ie) {
			ie.printStackTrace();
		}
		thread.cleanThread();
	}
}
