/*
 * Pairs a slider and a text field that both edit one slot, values[index], of the static array in
 * ModulateAmplitudeDialog. The dialog owns the listeners: it attaches them through the wrapper
 * methods and routes every slider, Enter and focus-loss event to onValueChanged, which stores the
 * number, clamps it and calls refreshFromModel to show it in both controls.
 */
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeListener;

class IndexedSliderPanel extends JPanel
{
	public JTextField textField = new JTextField();
	public JSlider slider = new JSlider();
	/**
	 * Slot in ModulateAmplitudeDialog.values; its text is also the text field's action command.
	 */
	public int index;
	
	String indexText;
	
	public IndexedSliderPanel(int sliderIndex)
	{
		index = sliderIndex;
		indexText = String.valueOf(index);
		
		setLayout(new FlowLayout(FlowLayout.LEFT));

		slider.setPaintTicks(true);
		slider.setMinorTickSpacing(2000);
		slider.setMinimum(0);
		slider.setMaximum(20000);

		textField.setHorizontalAlignment(SwingConstants.RIGHT);
		textField.setColumns(5);
		textField.setActionCommand(indexText);

		add(slider);
		add(textField);
	}

	public void addTextActionListener(ActionListener listener)
	{
		if(listener != null && textField != null)
		{
			textField.addActionListener(listener);
		}
	}

	public void addSliderChangeListener(ChangeListener listener)
	{
		if(listener != null && slider != null)
		{
			slider.addChangeListener(listener);
		}
	}

	/**
	 * Overrides Component.addFocusListener, so focus listeners land on the text field, not on the
	 * panel itself.
	 */
	public void addFocusListener(FocusListener listener)
	{
		if(listener != null && textField != null)
		{
			textField.addFocusListener(listener);
		}
	}

	public void removeTextActionListener(ActionListener listener)
	{
		textField.removeActionListener(listener);
	}

	public void removeSliderChangeListener(ChangeListener listener)
	{
		slider.removeChangeListener(listener);
	}

	public void removeFocusListener(FocusListener listener)
	{
		textField.removeFocusListener(listener);
	}
	
	public void refreshFromModel(ChangeListener modelChangeListener)
	{
		textField.setText(String.valueOf(ModulateAmplitudeDialog.values[index]));
		// Detaching the listener around setValue keeps this programmatic change from firing
		// stateChanged back into onValueChanged.
		slider.removeChangeListener(modelChangeListener);
		slider.setValue(ModulateAmplitudeDialog.values[index]);
		slider.addChangeListener(modelChangeListener);
	}
	
	public void onValueChanged(Object src, ChangeListener modelChangeListener)
	{
		if(src == slider)
		{
			ModulateAmplitudeDialog.values[index] = slider.getValue();

			refreshFromModel(modelChangeListener);
		}
		else if(src == textField)
		{
		}

                // Runs whatever src is, so every panel reloads its slot from its own field; text
                // that fails to parse leaves the slot unchanged and the refresh puts the old
                // number back.
                try { ModulateAmplitudeDialog.values[index] = Integer.valueOf(textField.getText()).intValue(); }
		catch (NumberFormatException ex) {}

		// Clamp to the slider's 0..20000 range; typing 25000 stores and shows 20000.
		if (ModulateAmplitudeDialog.values[index] > slider.getMaximum()) ModulateAmplitudeDialog.values[index] = slider.getMaximum();
		if (ModulateAmplitudeDialog.values[index] < slider.getMinimum()) ModulateAmplitudeDialog.values[index] = slider.getMinimum();

		refreshFromModel(modelChangeListener);
	}
}
