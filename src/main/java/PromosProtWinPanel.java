/*
 * Draws a scrollable list of PromosProt entries from vectAl, one row each with a 1-based number
 * and its text, and highlights currLine. Row height LinHgt comes from setLineSize and must be set
 * before painting or mouse handling, since both divide by it. Vertical scrolling sets topLine, and
 * update draws from that row until the rows pass the viewport height. A mouse press selects a row
 * and a double click sends an open request. Arrow keys move the selection, and every key is also
 * sent to the peer.
 */
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.SystemColor;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

public class PromosProtWinPanel extends Panel    implements MouseListener {

	public final int T_PROW_EV_CLOSE = 0;
	public final int T_PROW_EV_OPEN = 1;

	PromosProtWinHeader header;

	PromosProtWindow windowA;
	Vector vectAl;
	/**
	 * currLine -1 means no row is selected; topLine is the index of the first visible row.
	 */
	int countAl, currLine=-1, topLine=0, botLine=0,
	LinHgt, heightP, widthP;
	ScrollPane pScroll;

	/**
	 * Up and Down keep currLine within 0 to size-1, so Down from -1 selects row 0; Enter is only
	 * consumed. The key is sent through sendKeyA with cmd 0 whether or not the selection moved.
	 */
	public void cursorUpDown(KeyEvent kevent){
		boolean out = false;

		if(kevent.getKeyCode()==KeyEvent.VK_UP) {
			if(currLine>0){
				out = true; currLine--;
			}

		} else if (kevent.getKeyCode()==KeyEvent.VK_DOWN) {
			if(currLine< vectAl.size()-1)
			{ out = true; currLine++;	}

		} else if(kevent.getKeyCode()==KeyEvent.VK_ENTER) {
			kevent.consume();
		}

		if(out){
			Graphics dc2 = getGraphics();
			Rectangle rect = getBounds();
			dc2.clearRect(0, 0, rect.width, rect.height);
			update(dc2);
			dc2.dispose();
			kevent.consume();
		}
		windowA.threadPr.sendKeyA(0,kevent.getKeyChar(),kevent.getModifiers(),kevent.getKeyCode());

	}

	public void mouseClicked(MouseEvent mouseevent){
		if(mouseevent.getClickCount()>1) {
			// The row is the pixel y divided by the row height, for example 47 / 15 = row 3. The
			// panel scrolls as a whole inside the ScrollPane, so no topLine offset is added.
			int i = mouseevent.getY() / LinHgt;
			if(i<vectAl.size()) {
				PromosProt tic = (PromosProt) vectAl.elementAt(i);
				windowA.threadPr.sendProtResponce(T_PROW_EV_OPEN    , windowA.id,
									tic.getText(),
									windowA.x,windowA.y, windowA.width,windowA.height);

	}}}

	public void mousePressed(MouseEvent mouseevent) {
		Graphics dc = this.getGraphics();

		int y = mouseevent.getY();
		int lin = y / LinHgt ;
		// Clicks below the last entry leave the selection unchanged.
		if(lin<vectAl.size()) {
			currLine = lin;
			Rectangle rect = getBounds();
			dc.clearRect(0, 0, rect.width, rect.height);
			update(dc);
		}
		dc.dispose();
	}

	public void mouseExited(MouseEvent mouseevent) {
	}

	public PromosProtWinPanel(PromosProtWindow promosprotwindow, PromosProtWinHeader protHead,int alcount, ScrollPane scroll) {
		windowA = promosprotwindow;
		header = protHead;
		countAl = alcount;
		pScroll = scroll;
		widthP = 1000;
		pScroll.getVAdjustable().addAdjustmentListener(new AdjustmentListener() {
				public void adjustmentValueChanged(AdjustmentEvent adjustmentevent) {
							adjustV(adjustmentevent); // Handle Vertical ScrollEvent
				}
		});
		pScroll.getHAdjustable().addAdjustmentListener(new AdjustmentListener() {
				public void adjustmentValueChanged(AdjustmentEvent adjustmentevent) {
							adjustH(adjustmentevent); // Handle Horizontal ScrollEvent
				}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent kevent){
				cursorUpDown(kevent);}
		} );

		vectAl = new Vector();
		addMouseListener(this);
	}

	public void mouseReleased(MouseEvent mouseevent) {
	}

	public void paint( Graphics dc){
		update( dc);
	}

	public void update(Graphics gc){
		Dimension screen = pScroll.getViewportSize();

		botLine=topLine + screen.height/LinHgt;

		if (vectAl.size()==0) {
			gc.clearRect(0, 0, widthP, screen.height);
		} else {
			int i;
			GridBagLayout gbl = (GridBagLayout)header.getLayout();
			// aw[0] holds the header's column widths; aw[0][0], the width of the number button, is
			// used as the x position of the text column, so the text lines up under the title
			// button.
			int aw[][] = gbl.getLayoutDimensions();

			FontMetrics fn = gc.getFontMetrics();
			int descent = fn.getMaxDescent();
			int ascent = fn.getMaxAscent() ;
			// Row i has its baseline at baseY + i*LinHgt; with ascent 12, descent 3 and LinHgt 16,
			// row 2 is drawn at 15 + 32 = 47.
			int baseY = descent + ascent;

			int topRowY =  baseY +  topLine * LinHgt;

			PromosProt tic;
				for(i=topLine; i<vectAl.size(); i++) {
					int irow = baseY+ i*LinHgt;

					// stop once the row lies below the visible area
					if(irow - topRowY > screen.height)	break;
					tic = (PromosProt)vectAl.elementAt( i);
					if ( i == currLine )	{
						 gc.setColor(SystemColor.controlHighlight);
						 // The band runs from one row separator line up to the one above it,
						 // covering the whole row.
						 gc.fillRect(0, irow + descent - LinHgt, widthP, LinHgt);
						 gc.setColor(SystemColor.controlDkShadow);
						 gc.drawLine(0, irow+descent, widthP, irow+descent);
						 gc.drawLine(0, irow+descent-LinHgt, widthP, irow+descent-LinHgt);
					}

					gc.setColor( tic.getColor() );

					gc.drawString(String.valueOf(i+1), 2, irow);
					gc.drawString(tic.getText(), aw[0][0], irow);

					gc.setColor(SystemColor.controlDkShadow);
					gc.drawLine(aw[0][0]-2,(irow +1), (aw[0][0]-2), irow - LinHgt - descent);
					gc.setColor(SystemColor.controlDkShadow);
					gc.drawLine(0, irow+descent, widthP, irow+descent);
				}
		}
	}

	public void mouseEntered(MouseEvent mouseevent) {
	}

	public void adjustV(AdjustmentEvent adjustmentevent){
		// Turns the scroll offset in pixels into a row index, for example 160 / 16 = row 10.
		topLine = adjustmentevent.getValue() /LinHgt;
	}

	public void adjustH(AdjustmentEvent adjustmentevent){
	}

	public Dimension getPreferredSize(){
		// The height comes from countAl, the row count announced when the window was made, not
		// from the entries received so far. It also resizes the panel as a side effect.
		heightP  =  LinHgt * countAl ;
		Dimension dim=new Dimension(widthP, heightP);
		setSize(dim);
		return dim;
	}

	/**
	 * getGraphics returns a context only once the panel is displayable, so this has to run after
	 * it is shown. Vertical scrolling then moves one row per unit and horizontal scrolling 10
	 * pixels.
	 */
	public int setLineSize() {
		Graphics dc = getGraphics();
		FontMetrics fm = dc.getFontMetrics();
		dc.dispose();

		LinHgt = fm.getHeight();
		pScroll.getVAdjustable().setUnitIncrement(LinHgt);
		pScroll.getHAdjustable().setUnitIncrement(10);
		return LinHgt;
	}

	/**
	 * The minimum size equals the preferred size, so the layout cannot squeeze the list below its
	 * full height.
	 */
	public Dimension getMinimumSize(){
		return getPreferredSize();
	}
}
