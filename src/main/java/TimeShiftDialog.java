/*
 * Builds a preset-backed settings window with a time control and a frequency control, each a
 * slider paired with a text field, and applies an effect through CoreLink when OK is pressed.
 * open() must create the PresetDialog before the instance, because the constructor adds its panels
 * and listeners to that frame. Both controls write into the shared values array, time at index 0
 * and frequency at index 1, and refreshControls copies the array back to all four widgets. close()
 * detaches every listener and disposes the frame. On OK it also saves the values as preset 0 and
 * applies them.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TimeShiftDialog
{
	static final String title = "Time Shift";
	static TimeShiftDialog instance;
	static PresetDialog frame;
	static String presetKey;

	/**
	 * This array is what presets store and what the effect receives; index 0 holds raw time, which
	 * is shown through Units, and index 1 holds the frequency.
	 */
	static int values[] = new int[2];
	/**
	 * Length of the current selection, or of the longest sample when nothing is selected; it sets
	 * the time slider's range and the initial time.
	 */
	static int rangeLength;

	static JPanel timePanel;
	static JPanel  frequencyPanel;
	
	static JSlider  timeSlider = new JSlider();
	static JSlider frequencySlider = new JSlider();
	static JTextField timeField = new JTextField();
	static JTextField frequencyField = new JTextField();
	
	TimeShiftActionHandler actionHandler = new TimeShiftActionHandler();
	TimeShiftMouseHandler mouseHandler = new TimeShiftMouseHandler();
	TimeShiftSliderListener sliderListener = new TimeShiftSliderListener();
	TimeShiftFocusHandler focusHandler = new TimeShiftFocusHandler(this);
	TimeShiftCloseListener closeHandler = new TimeShiftCloseListener();










	public TimeShiftDialog()
	{
		presetKey = PresetDialog.getPresetFile(1);
		PresetDialog.loadPresets(values, presetKey);
		
		timePanel = frame.addSettingsPanel(new JPanel());
		timePanel.add(timeSlider);
		// A negative start or a non-positive end counts as no selection. Example: start 2000 and
		// end 6000 give a range length of 4000, so ticks fall every 1333 and the slider spans 250
		// to 20000.
		if(MainFrame.waveformView.startPos < 0 || MainFrame.waveformView.endPos <= 0)
			rangeLength = MainFrame.maxSampleLength;
		else
			rangeLength = (int)(MainFrame.waveformView.endPos - MainFrame.waveformView.startPos);
		timeSlider.setPaintTicks(true);
		timeSlider.setMinorTickSpacing(rangeLength / 3);
		timeSlider.setMinimum(250);
		timeSlider.setMaximum(rangeLength * 5);
		timeField.setHorizontalAlignment(SwingConstants.RIGHT);
		timeField.setColumns(6);
		timePanel.add(timeField);
		timePanel.add(new JLabel(Units.getTimeUnit()));






		frequencyPanel = frame.addSettingsPanel(new JPanel());
		frequencyPanel.add(frequencySlider);
		frequencySlider.setPaintTicks(true);
		frequencySlider.setMinorTickSpacing(25);
		frequencySlider.setMinimum(1);
		frequencySlider.setMaximum(500);
		frequencyField.setHorizontalAlignment(SwingConstants.RIGHT);
		frequencyField.setColumns(6);
		frequencyPanel.add(frequencyField);
		frequencyPanel.add(new JLabel("base frequency"));






		frame.okButton.addActionListener(actionHandler);
		frame.cancelButton.addActionListener(actionHandler);
		frame.addButton.addActionListener(actionHandler);
		frame.deleteButton.addActionListener(actionHandler);
		frame.presetList.addMouseListener(mouseHandler);

		timeField.addActionListener(actionHandler);
		timeField.addFocusListener(focusHandler);
		
		frequencyField.addActionListener(actionHandler);
		frequencyField.addFocusListener(focusHandler);
		
		timeSlider.addChangeListener(sliderListener);
		frequencySlider.addChangeListener(sliderListener);
		frame.addWindowListener(closeHandler);
	}









	/**
	 * A slider fires its change listener only when its value actually changes. The listener stores
	 * the same value and refreshes again, the second pass changes nothing, and so the loop ends.
	 */
	static void refreshControls()
	{
		timeSlider.setValue(values[0]);
		timeField.setText(Units.formatDisplayTime(values[0]));
		frequencySlider.setValue(values[1]);
		frequencyField.setText(String.valueOf(values[1]));
	}
	
	
	public static void open()
	{
		// Create a dialog box
		frame = new PresetDialog(title, 2);
		instance = new TimeShiftDialog();
		
		// Restore previously applied settings
		values[1] = 24;
		values = PresetDialog.loadPreset(0, values, presetKey);
		values[0] = rangeLength;
		refreshControls();
		frame.setVisible(true);
	}










	/**
	 * The sliders and fields are static and reused on every open, while each open builds a new
	 * instance with new handlers. The old handlers are therefore removed here, or reopening would
	 * stack duplicate listeners.
	 */
	static void close(boolean apply)
	{
		// No more GUI updates
		timeSlider.removeChangeListener(instance.sliderListener);
		frequencySlider.removeChangeListener(instance.sliderListener);
		timeField.removeActionListener(instance.actionHandler);
		frequencyField.removeActionListener(instance.actionHandler);
		timeField.removeFocusListener(instance.focusHandler);
		frequencyField.removeFocusListener(instance.focusHandler);
		frame.addButton.removeActionListener(instance.actionHandler);
		frame.deleteButton.removeActionListener(instance.actionHandler);
		frame.okButton.removeActionListener(instance.actionHandler);
		frame.cancelButton.removeActionListener(instance.actionHandler);
		PresetDialog.removeSettingsPanel(timePanel, frame);
		PresetDialog.removeSettingsPanel(frequencyPanel, frame);
		frame.listPanel.removeAll();
		frame.presetList.removeMouseListener(instance.mouseHandler);
		frame.removeWindowListener(instance.closeHandler);
		frame.dispose();
		
		// Update the saved value on OK
		if(apply) PresetDialog.writePreset(0, values, "", presetKey);

		// Apply with the new settings.
		MainFrame.instance.repaint();
		// Preset 0, written just above, is what open() reloads next time, although its time entry
		// is then overwritten by the range length.
		if(apply)
		{
			UndoRedo.resetUndoLabel();
			CoreLink.applyEffect(167772172, values, true);
		}
	}


























	public void onFrequencyEdited()
	{
		try
		{
			// A parse failure keeps the previous frequency, and refreshControls then writes that
			// value back into the field. Valid numbers are clamped to the slider, so 900 becomes
			// 500 and 0 becomes 1.
			values[1] = Integer.valueOf(frequencyField.getText()).intValue();
		}
		catch (NumberFormatException nfe) { }
		if(values[1] > frequencySlider.getMaximum()) values[1] = frequencySlider.getMaximum();
		if(values[1] < frequencySlider.getMinimum()) values[1] = frequencySlider.getMinimum();
		refreshControls();
	}

	public void onTimeEdited()
	{
		try
		{
			// The field shows time in display units, so the text is parsed as a double and
			// converted with Units.toRawTime before it is clamped to the slider's raw range.
			double time = Double.valueOf(timeField.getText()).doubleValue();
			values[0] = Units.toRawTime(time);
		}
		catch (NumberFormatException nfe) { }
		if(values[0] > timeSlider.getMaximum()) values[0] = timeSlider.getMaximum();
		if(values[0] < timeSlider.getMinimum()) values[0] = timeSlider.getMinimum();
		refreshControls();
	}

	class TimeShiftCloseListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent e)
		{
			if(e.getSource() == frame)
			{
				close(false);
			}
		}
	}

	class TimeShiftSliderListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent e)
		{
			Object source = e.getSource();
				if(source == timeSlider)
				{
					values[0] = timeSlider.getValue();
					refreshControls();
				}
				else
				if(source == frequencySlider)
				{
					values[1] = frequencySlider.getValue();
					refreshControls();
				}
		}
	}

	class TimeShiftActionHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();
				if(source == frame.okButton)
					close(true);
				else
				if(source == frame.cancelButton)
					close(false);
				else
				if(source == frame.addButton)
					PresetDialog.savePreset(values, presetKey);
				else
				if(source == frame.deleteButton)
					PresetDialog.deletePreset(frame.presetList.getSelectedIndex(), values, presetKey);
				else
				if(source == timeField)
					onTimeEdited();
				else
				if(source == frequencyField)
					onFrequencyEdited();
		}
	}

	/**
	 * Static, so it holds the dialog explicitly to reach the instance methods that parse the
	 * fields; losing focus commits a typed value just as Enter does.
	 */
	static class TimeShiftFocusHandler extends FocusAdapter
	{
		private final TimeShiftDialog owner;

		TimeShiftFocusHandler(TimeShiftDialog owner)
		{
			this.owner = owner;
		}

		public void focusLost(FocusEvent e)
		{
			Object source = e.getSource();
				if(source == timeField)
					owner.onTimeEdited();
				else
				if(source == frequencyField)
					owner.onFrequencyEdited();
		}
	}

	class TimeShiftMouseHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent e)
		{
			if(e.getSource() == frame.presetList &&
				e.getClickCount() == 2)
			{
				int number = frame.presetList.getSelectedIndex();
				if(number >= 0)
				{
					// Current time
					int time = values[0];
					// values is reassigned from loadPreset's result, so the time is saved
					// beforehand and written back; a double-clicked preset therefore changes only
					// the frequency.
					values = PresetDialog.loadPreset(number, values, presetKey);
					values[0] = time;
					refreshControls();
				}
			}
		}
	}
}
