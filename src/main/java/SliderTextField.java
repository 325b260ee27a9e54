/*
 * Keeps one int in ToneGeneratorDialog.values in step with a slider and a text field, limited to
 * 0..20000. The int's position is the index given to the constructor. The caller supplies the
 * listeners and attaches them to the inner components through the add and remove methods. A
 * listener passes the event source to commitEdit(), which stores, clamps and redisplays the value.
 * refreshFromValue() pushes the stored value back into both components.
 */
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;

// SliderTextField: a slider and a text field, both bound to one entry of ToneGeneratorDialog.values.
//----------------------------------------------------------------------------------------------------------------------
class SliderTextField extends JPanel {
	public JTextField textField = new JTextField();
	public JSlider slider = new JSlider();
	/**
	 * This is the position in ToneGeneratorDialog.values. Its text form becomes the text field's
	 * action command, so one shared ActionListener can tell the fields apart.
	 */
	public int index;
	String indexText;

	// ---- implement -----------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------

	public SliderTextField(int index)
	{
		this.index = index;
		indexText = String.valueOf(index);
		setLayout(new FlowLayout(FlowLayout.LEFT));
		slider.setPaintTicks(true);
		// The range is 0..20000 with a tick every 2000, giving ten intervals; commitEdit clamps to
		// these same bounds.
		slider.setMinorTickSpacing(2000);
		slider.setMinimum(0);
		slider.setMaximum(20000);
		textField.setHorizontalAlignment(JTextField.RIGHT);
		textField.setColumns(5);
		textField.setActionCommand(indexText);
		add(slider);
		add(textField);
	}

	//------------------------------------------------------------------------------------------------------------------

	public void addTextActionListener(ActionListener listener)
	{
		// A null listener is ignored rather than registered.
		if (listener != null && textField != null)
			textField.addActionListener(listener);
	}

	//------------------------------------------------------------------------------------------------------------------

	public void addSliderChangeListener(ChangeListener listener)
	{
		if (listener != null && slider != null)
			slider.addChangeListener(listener);
	}

	//------------------------------------------------------------------------------------------------------------------

	public void addFocusListener(FocusListener listener)
	{
		// This overrides Component.addFocusListener, so focus listeners added to this panel go to
		// the text field instead of the panel; removeFocusListener does the same.
		if (listener != null && textField != null)
			textField.addFocusListener(listener);
	}

	//------------------------------------------------------------------------------------------------------------------

	public void removeTextActionListener(ActionListener listener)
	{
		textField.removeActionListener(listener);
	}

	//------------------------------------------------------------------------------------------------------------------

	public void removeSliderChangeListener(ChangeListener listener)
	{
		slider.removeChangeListener(listener);
	}

	//------------------------------------------------------------------------------------------------------------------

	public void removeFocusListener(FocusListener listener)
	{
		textField.removeFocusListener(listener);
	}

	//------------------------------------------------------------------------------------------------------------------

	public void refreshFromValue(ChangeListener listener)
	{
		textField.setText(String.valueOf(ToneGeneratorDialog.values[index]));
		// The change listener is detached while the slider is moved, so this update does not fire
		// it and re-enter commitEdit. It is added back afterwards, so it ends up registered even
		// if it was not before.
		slider.removeChangeListener(listener);
		slider.setValue(ToneGeneratorDialog.values[index]);
		slider.addChangeListener(listener);
	}

	//------------------------------------------------------------------------------------------------------------------

	public void commitEdit(Object source, ChangeListener listener)
	{
		// For a slider event the value is stored and written into the text field first, so the
		// parse below reads back the same number.
		if (source == slider) {
			ToneGeneratorDialog.values[index] = slider.getValue();
			refreshFromValue(listener);
		} else if (source == textField) {
			// done outside if statement
		}

		// Text that is not an integer leaves the stored value unchanged, and the final refresh
		// overwrites the bad text with that value.
		try {
			ToneGeneratorDialog.values[index] = Integer.valueOf(textField.getText());
		} catch (NumberFormatException ex) {
			// ignore
		}

		// Clamps to the slider's range, so typed 25000 becomes 20000 and -5 becomes 0.
		if (ToneGeneratorDialog.values[index] > slider.getMaximum())
			ToneGeneratorDialog.values[index] = slider.getMaximum();
		if (ToneGeneratorDialog.values[index] < slider.getMinimum())
			ToneGeneratorDialog.values[index] = slider.getMinimum();

		// Writes the clamped value back, so the text field never keeps an out-of-range number.
		refreshFromValue(listener);
	}
}
//----------------------------------------------------------------------------------------------------------------------
