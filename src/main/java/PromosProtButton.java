import java.awt.Button;

/**
 * A button of a PromosProtWinHeader.
 */
public class PromosProtButton extends Button {

	public PromosProtButton(PromosProtWinHeader header, String sLabel) {
		super(sLabel);
	}
}
