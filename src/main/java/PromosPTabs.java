import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * A strip of tab headers with their names and, below it, the panel of the selected tab. A click
 * on a header selects its tab.
 */
public class PromosPTabs extends Panel {

	protected int hoffset, selTab = 0;

	protected Vector tabNames = new Vector(), tabPanels = new Vector();

	public PromosPTabs(int x, int y, int width, int height, int hoffset) {
		super(null);
		this.hoffset = hoffset;
		setBounds(x, y, width, height);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.getY() >= getTabHeight()) return;
				FontMetrics fm = getFontMetrics(getFont());
				int x = hoffset;
				for (int i = 0; i < tabNames.size(); i++) {
					x += tabWidth(fm, i);
					if (e.getX() < x) {
						selectTab((String) tabNames.elementAt(i));
						refreshTabs();
						return;
					}
				}
			}
		});
	}

	protected int tabWidth(FontMetrics fm, int i) {
		return fm.stringWidth((String) tabNames.elementAt(i)) + 20;
	}

	public void addTab(String sName, Panel panel) {
		tabNames.addElement(sName);
		tabPanels.addElement(panel);
		panel.setVisible(tabNames.size() - 1 == selTab);
		add(panel);
	}

	public void selectTab(String sName) {
		selTab = tabNames.indexOf(sName);
	}

	/**
	 * Shows the panel of the selected tab only, and draws the strip anew.
	 */
	public void refreshTabs() {
		for (int i = 0; i < tabPanels.size(); i++) {
			((Component) tabPanels.elementAt(i)).setVisible(i == selTab);
		}
		doLayout();
		repaint();
	}

	public void setNewSize(int width, int height) {
		setSize(width, height);
		repaint();
	}

	public int getTabHeight() {
		return getFontMetrics(getFont()).getHeight() + 4 * hoffset;
	}

	/**
	 * Places the selected panel below the strip; its size is the one the window gives it.
	 */
	public void doLayout() {
		((Component) tabPanels.elementAt(selTab)).setLocation(hoffset, getTabHeight());
	}

	public void paint(Graphics g) {
		FontMetrics fm = g.getFontMetrics();
		int x = hoffset, h = getTabHeight();
		for (int i = 0; i < tabNames.size(); i++) {
			int w = tabWidth(fm, i);
			g.setColor((i == selTab) ? SystemColor.controlHighlight : SystemColor.control);
			g.fillRect(x, hoffset, w, h - hoffset);
			g.setColor(SystemColor.controlDkShadow);
			g.drawRect(x, hoffset, w, h - hoffset);
			g.setColor(SystemColor.controlText);
			g.drawString((String) tabNames.elementAt(i), x + 10, h - fm.getMaxDescent() - 2 * hoffset);
			x += w;
		}
	}
}
