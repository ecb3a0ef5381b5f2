import java.awt.Color;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One list row. Its payload is the colour as an int, then the text as an unsigned short length
 * and its bytes. TYPE_PROTOLIST (36) rows go to the current messages, TYPE_PROTOSEL (37) rows to
 * the protocol selection.
 */
public class PromosProt {

	protected PromosProtApplet applet;

	protected int wtyp;

	protected Color color;

	protected String sText;

	public PromosProt(PromosProtApplet applet, int pwid, int wtyp) {
		this.applet = applet;
		this.wtyp = wtyp;
	}

	public void readShape(DataInputStream is) throws IOException {
		color = new Color(is.readInt());
		byte[] ba = new byte [is.readUnsignedShort()];
		is.readFully(ba);
		sText = new String(ba);

		PromosProtWinPanel panel = (wtyp == 36) ? applet.protWin.ProtPanelProt : applet.protWin.ProtPanelSel;
		synchronized (panel.vectAl) {
			panel.vectAl.addElement(this);
		}
		panel.countAl++;
		// the panel's height follows countAl, so the scroll pane takes its new size
		panel.pScroll.doLayout();
		panel.repaint();
	}

	public String getText() {
		return sText;
	}

	public Color getColor() {
		return color;
	}
}
