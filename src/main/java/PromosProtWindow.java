/*
 * Builds an AWT frame with two tabs, current messages and message selection, each pairing a header
 * with a scrollable message panel; size and position come from applet HTML parameters. Component
 * events flow into sendNewPositionToServer: moves record the screen location in x and y, while
 * resizes recompute the tab sizes. Key presses move the cursor in the current-messages panel.
 * Closing runs clearAll, which notifies the thread, disposes the frame, drops the cross references
 * and empties the current list.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.ScrollPane;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;

public class PromosProtWindow extends Frame
        implements ComponentListener {

    /**
     * Pixel margin taken off the tab and panel sizes during layout.
     */
    public final int VM_SCROL_OFF = 4;
    /**
     * Event codes for sendProtResponce; only the close code is sent here.
     */
    public final int T_PROW_EV_CLOSE= 0;
    public final int T_PROW_EV_OPEN = 1;	

    protected int             id;
    protected int             x, y;	
    protected int             width, height;	
    /**
     * With hoffset 2, tabOffH is 2*2+4 = 8; tabOffV is the header's preferred height, plus
     * VM_SCROL_OFF after a resize.
     */
    protected int             tabOffH, tabOffV;
    protected PromosPTabs     tabs;
    protected Panel           aktProtTab, selProtTab;
    protected PromosProtWinHeader    ProtHdrProt, ProtHdrSel;
    protected ScrollPane      ProtScroll, SelScroll;
    protected PromosProtApplet       applet;
    protected PromosProtThread       threadPr;
    protected PromosProtWinPanel     ProtPanelProt, ProtPanelSel;		
    protected String          sTab1Nam = "Aktuelle Protokollmeldungen";
    protected String          sTab2Nam = "Protokollauswahl";	

    public PromosProtWinHeader getHeader() { return(ProtHdrProt); }

    public void componentShown(ComponentEvent e) {

    }	

    /**
     * Sizes come from the frame's preferred size. With 700x700 and a 20-pixel header, tabOffV is
     * 24, tabs get 692x676, and each panel gets 688 wide by 676 minus the tab strip height.
     */
    public void SetNewTabSize() {

        Dimension sizt = getPreferredSize();
        width = sizt.width;
        height = sizt.height;
        // 4 Pixel abziehen

        tabOffV = (ProtHdrProt.getPreferredSize().height) + VM_SCROL_OFF;
        tabs.setNewSize(width - tabOffH, height - tabOffV);
        aktProtTab.setSize(width - tabOffH -VM_SCROL_OFF, height - tabOffV - tabs.getTabHeight());
        selProtTab.setSize(width - tabOffH -VM_SCROL_OFF, height - tabOffV - tabs.getTabHeight());
        // Children are laid out again so they pick up the sizes just set.
        aktProtTab.doLayout();
        selProtTab.doLayout();
        tabs.doLayout();
    }

    /**
     * Passing false sends a resize down the tab-resizing branch instead of recording the position.
     */
    public void componentResized(ComponentEvent e) {
        sendNewPositionToServer(false);
    }	

    public void componentHidden(ComponentEvent e) {

    }

    /**
     * Konstruktor
     * @param _applet
     * @param _threadPr
     * @param _id
     * @param alcount
     */
    public PromosProtWindow(PromosProtApplet _applet, PromosProtThread _threadPr, int _id, int alcount ) {
        super("ProMoS Protokoll");
        int hoffset=2;

        // Each parameter is looked up by name, with the string as its default, giving 700x700 at
        // 100,200 when the page sets none.
        width = _applet.getParmHTM("protwidth","700");
        height = _applet.getParmHTM("protheight","700");
        x = _applet.getParmHTM("protx","100");
        y = _applet.getParmHTM("proty","200");
        System.out.println("PromosProtWindow size from HTML w=" + width + ", h=" + height+ ", x=" + x + ", y=" + y);

        applet = _applet;
        threadPr = _threadPr;
        id = _id;

        ProtHdrProt = new PromosProtWinHeader(this, true);
        ProtHdrSel = new PromosProtWinHeader(this, false);
        tabOffH = (2 * hoffset) + VM_SCROL_OFF;
        tabOffV = ProtHdrProt.getPreferredSize().height;
        tabs = new PromosPTabs(2, 2, width - tabOffH, height - tabOffV, hoffset);

        aktProtTab = new Panel(new BorderLayout());
        selProtTab = new Panel(new BorderLayout());
        aktProtTab.setSize(width - tabOffH, height - tabOffV);
        selProtTab.setSize(width - tabOffH, height - tabOffV);
        ProtScroll = new ScrollPane();
        SelScroll = new ScrollPane();
        // Both panels get the same alcount, but each is bound to its own header and scroll pane.
        ProtPanelProt = new PromosProtWinPanel(this, ProtHdrProt, alcount, ProtScroll);
        ProtPanelSel = new PromosProtWinPanel(this, ProtHdrSel, alcount, SelScroll);
        aktProtTab.add(ProtHdrProt, BorderLayout.NORTH);
        aktProtTab.add(ProtScroll, BorderLayout.CENTER);
        selProtTab.add(ProtHdrSel, BorderLayout.NORTH);
        selProtTab.add(SelScroll, BorderLayout.CENTER);
        ProtScroll.add(ProtPanelProt, BorderLayout.CENTER);
        SelScroll.add(ProtPanelSel, BorderLayout.CENTER);
        tabs.addTab(sTab1Nam, aktProtTab);
        tabs.addTab(sTab2Nam, selProtTab);
        add(tabs);

        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                ProtPanelProt.cursorUpDown(e);
            }
        });//KeyAdapter

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e){
                clearAll();
            }
        });//WindowAdapter

        String strONum = "PromosProt";
        String strFName = strONum + ".jpg";
        URL       urlFName;
        PromosPImgCanvas aImg = null;
        try {
            String cb = applet.getCodeBase().toString().toLowerCase();
            int idx = cb.lastIndexOf("lib/");
            if (idx > 1) { cb = cb.substring(0,idx); }
            urlFName = new URL( cb + "img/" + strFName);
            aImg = new PromosPImgCanvas(urlFName, 2, applet);
        }
        catch (MalformedURLException err) {
            System.err.println("Error opening image: " + err);
        }
        this.setIconImage(aImg.image);

        // The explicit setSize after pack overrides the packed size with the parameter values.
        pack();
        setLocation(x,y);
        setSize(width,height);
        ProtPanelProt.setLineSize();
        ProtPanelSel.setLineSize();
        setVisible(true);

        addComponentListener(this);

        tabs.doLayout();

    }//PromosProtWindow

    /**
     * Empty, so the frame draws nothing itself and its children paint themselves.
     */
    public void paint(Graphics g) {

    }

    public void clearProtList() {

        // Locks the vector itself so the clear does not interleave with other code synchronized on
        // it; countAl is then reset to match the empty list.
        synchronized (ProtPanelProt.vectAl) {
            ProtPanelProt.vectAl.removeAllElements();
        }
        ProtPanelProt.countAl=0;
        ProtPanelProt.repaint();

    }//clearProtList

    public void clearAll() {
        // The close event carries a single-space text and zeros in the numeric fields.
        threadPr.sendProtResponce(T_PROW_EV_CLOSE, id, " ", 0, 0, 0, 0);
        closeProtWin();
        // Both back references are cleared so neither the applet nor the thread keeps reaching
        // this window; threadPr is nulled last because the earlier steps still use it.
        applet.protWin = null;
        threadPr.protWinT= null;
        clearProtList();
        applet.closeThreadFrame(threadPr);
        threadPr = null;
    }//clearAll	

    public void sendNewPositionToServer(boolean moved) {
        Point winPos;

        // getLocationOnScreen throws IllegalComponentStateException unless the component is
        // showing, so hidden windows are skipped.
        if (!isShowing()) return;

        if (moved) {
            winPos = getLocationOnScreen();
            x = winPos.x;
            y = winPos.y;
        }
        else {
            SetNewTabSize();
        }
    }//sendNewPositionToServer	

    public void closeProtWin() {
        // dispose releases the frame's native resources after hiding it.
        setVisible(false);
        dispose();
    }//closeProtWin

    /**
     * Passing true records the new screen position.
     */
    public void componentMoved(ComponentEvent e) {
        sendNewPositionToServer(true);
    }//componentMoved

}//class PromosProtWindow
