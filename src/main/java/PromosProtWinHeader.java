/*
 * Builds the header panel shown above a protocol list. Its first row holds Open, Filter Set,
 * Filter Clear and X buttons plus a message label, and its second row holds the line-number and
 * title column buttons. Components are placed through addc with one shared GridBagConstraints that
 * is changed between calls, so the order of those changes decides each button's spacing. Button
 * clicks go to actionPerformed, which sends requests through the owning window's thread. actProt
 * picks between the message view and the list of available protocols.
 */
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.StringTokenizer;

public class PromosProtWinHeader extends Panel implements ActionListener  {
	public final int T_PROW_EV_CLOSE		= 0;
	public final int T_PROW_EV_OPEN			= 1;
	public final int T_PROW_EV_UPD			= 2;
	public final int T_PROW_EV_FCLR			= 10;

	protected PromosProtWindow windowP;

	protected PromosProtButton buttonX , buttonOpen,
							   buttonFiltCl, butFiltSet, butProt, butLinNr;

	protected Label msgLabel;

	protected boolean actProt;

	/**
	 * GridBagLayout copies the constraints on each add, so later changes here do not move
	 * components already added.
	 */
	private GridBagConstraints gbch;

	public void addc(Component p, int x, int y, int w, int h){
		gbch.gridx=x; gbch.gridy=y; gbch.gridwidth=w; gbch.gridheight=h;
		add(p, gbch);
	}

	/**
	 * The text is split on "|": the first token titles the text column, the second the number
	 * column, with "Nr." used when it is empty, and the third is read and discarded. "Alarms|#|x"
	 * gives "Alarms" and "#".
	 */
	public void initLabels(String prot) {

		StringTokenizer st = new StringTokenizer(prot, "|");
		String sTmp = windowP.applet.nextTok(st);
		butProt.setLabel(sTmp);
		sTmp = windowP.applet.nextTok(st);
		if ("".equals(sTmp))  sTmp = "Nr.";
		butLinNr.setLabel(sTmp);
		windowP.applet.nextTok(st);
	}

	public PromosProtWinHeader(PromosProtWindow promosprotwindow, boolean actProt ){
		windowP = promosprotwindow;
		this.actProt = actProt;

		// Key presses here are always passed to the message panel, whatever actProt is.
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				windowP.ProtPanelProt.cursorUpDown(event);}
		} );

		setBackground(SystemColor.controlHighlight);

		buttonX  = new PromosProtButton(this, " X ");
		buttonOpen = new PromosProtButton(this, "Open");

		GridBagLayout gblt = new GridBagLayout() ;
		gbch = new GridBagConstraints();

		setLayout(gblt);

		gbch.ipadx=0;gbch.ipady=0;
		gbch.insets = new Insets(4, 4, 4, 4);

		addc(buttonOpen,0,0,1,1);
		// Filter Set gets no right inset and Filter Clear no left inset, so the two buttons sit
		// together as a pair.
		gbch.insets.right = 0;

		butFiltSet = new PromosProtButton(this, "Filter  Set ");
		addc(butFiltSet,1,0,1,1);

		gbch.insets.left = 0; gbch.insets.right = 4;
		buttonFiltCl = new PromosProtButton(this, "Filter Clear");

		addc(buttonFiltCl,2,0,1,1);
		gbch.insets.left = 4;
		gbch.insets.right = 4;
		addc(buttonX,9,0,1,1);

		msgLabel = new Label("                                                                  ");
		addc(msgLabel,10,0,25,1);

		buttonX.addActionListener(this);
		buttonOpen.addActionListener(this);
		buttonFiltCl.addActionListener(this);
		butFiltSet.addActionListener(this);


		//  Line 2: column headers

		gbch.insets = new Insets(0,0,0,0);
		gbch.fill=GridBagConstraints.HORIZONTAL;
		gbch.anchor=GridBagConstraints.CENTER;
		gbch.weightx = 0;

		butLinNr = new PromosProtButton(this, "Nr.");
		addc(butLinNr,0,1,1,1);

		String txt = (actProt)? "Meldungen" : "Verfügbare Protokolle";
		gbch.weightx = 0.9;
		butProt = new PromosProtButton(this, txt);
		addc(butProt,1,1,16,1);
	}

	/**
	 * The label is blanked first. rsp is used only as the short sent with Filter Set: open in the
	 * message view, update in the protocol list. In the message view, Open asks for an update with
	 * an empty name and the window's geometry.
	 */
	public void actionPerformed(ActionEvent e)	{
		setMsgLabel("      ");
		int rsp = (actProt) ? T_PROW_EV_OPEN : T_PROW_EV_UPD;
		Object eo = e.getSource();
		if ( eo == buttonX ) {
			windowP.clearAll();
		} else if ( eo == buttonFiltCl ) {  windowP.threadPr.sendProtRespFilCl(T_PROW_EV_FCLR, 0);
		} else if ( eo == butFiltSet ) {	windowP.threadPr.sendProtRespFil( T_PROW_EV_OPEN, rsp);
		} else if ( eo == buttonOpen ) {
			if (actProt) {	windowP.threadPr.sendProtResponce(T_PROW_EV_UPD    , windowP.id,
										"",  windowP.x,windowP.y, windowP.width,windowP.height);
			} else {
				// A line must be selected here: currLine starts at -1, and elementAt rejects an
				// index outside the list.
				int c = windowP.ProtPanelSel.currLine;
				PromosProt tic = (PromosProt) windowP.ProtPanelSel.vectAl.elementAt(c);
				windowP.threadPr.sendProtResponce(T_PROW_EV_OPEN    , windowP.id,
										tic.getText(),
										windowP.x,windowP.y, windowP.width,windowP.height);
				// After the open request is sent, the view switches to the first tab.
				windowP.tabs.selectTab(windowP.sTab1Nam);
				windowP.tabs.refreshTabs() ;
			}
		}
	}

	/**
	 * The text is wrapped in double quotes, so even a blank message shows as a pair of quotes.
	 */
	public void setMsgLabel(String sLab) {
		final String q = "\"";
		msgLabel.setText(q + sLab + q);
	}
}
