package pl.kl.tools.sj.gui.configuration;

import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import pl.kl.tools.sj.util.JoinType;
import pl.kl.tools.sj.util.SubtitleUtils;

/**
 * Configuration panel of one joining method: a radio button to choose it and a field with its value.
 */
public class ParamPanel extends JPanel implements ParamItem<Long> {

	private static final long serialVersionUID = 1L;

	/** Button choosing this joining method. */
	private final JRadioButton radioButton;
	/** Field with the value of this joining method. */
	private final JTextField valueField;
	private final JoinType joinType;

	public ParamPanel(String label, String defaultValue, JoinType joinType, boolean selected) {
		super(new FlowLayout(FlowLayout.LEFT));
		this.joinType = joinType;
		radioButton = new JRadioButton(label, selected);
		valueField = new JTextField(defaultValue, 5);
		add(radioButton);
		add(valueField);
	}

	/**
	 * Adds the radio button of this panel to the group of joining methods.
	 *
	 * @param group the group of joining methods
	 */
	public void registerToGroup(ButtonGroup group) {
		group.add(radioButton);
	}

	/**
	 * @return true if this joining method is chosen
	 */
	public boolean isSelected() {
		return radioButton.isSelected();
	}

	/**
	 * Gets the value typed in the field.
	 *
	 * @return the value, or null if it is not a number larger than 0
	 */
	@Override
	public Long getValue() {
		try {
			long value = SubtitleUtils.convertNumber(valueField.getText());
			return (value > 0) ? value : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public JoinType getJoinType() {
		return joinType;
	}
}
