/*
 * Edits two effect settings inside a PresetDialog: values[0], a strength from 1 to 99 shown as a
 * level, and values[1], a range size from 2 to 200. show() builds the dialog and this object,
 * seeds defaults and preset slot 0, then displays it. Sliders, fields and preset double-clicks
 * update values and redraw both controls through updateView. Preview renders through CoreLink only
 * while pending is set, then plays. OK or Cancel goes through close, which detaches every listener
 * added by the constructor and, on OK, saves slot 0 and applies the effect.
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TimeRangeDialog
{
	static final String TITLE = "Time Range";
	static TimeRangeDialog instance;
	static PresetDialog frame;
	static String key;
	/**
	 * values[0] is a percentage of 8388608 raw level units and values[1] the range size; the whole
	 * array is what the PresetDialog and CoreLink calls receive.
	 */
	static int[] values = new int[2];
	/**
	 * Set by each slider or field change and cleared after a successful preview play; while clear,
	 * the preview button replays without regenerating.
	 */
	static boolean pending;
	
	ActionHandler actionHandler;
	MouseHandler mouseHandler;
	FocusHandler focusHandler;
	SliderListener sliderHandler;
	WindowHandler windowHandler;

	static JPanel strengthPanel;
	static JPanel rangePanel;
	static JSlider strengthSlider = new JSlider();
	static JSlider rangeSlider = new JSlider();
	static JTextField strengthField = new JTextField();
	static JTextField rangeField = new JTextField();

	public TimeRangeDialog()
	{
		actionHandler = new ActionHandler();
		sliderHandler = new SliderListener();
		mouseHandler = new MouseHandler();
		focusHandler = new FocusHandler();
		windowHandler = new WindowHandler();
		pending = true;
		
		key = PresetDialog.getPresetFile(3);
		PresetDialog.loadPresets(values,key);
		
		strengthPanel = new JPanel();
		strengthPanel = PresetDialog.addSettingsPanel(strengthPanel);
		strengthSlider.setPaintTicks(true);
		strengthSlider.setMinorTickSpacing(20);
		strengthSlider.setMinimum(1);
		strengthSlider.setMaximum(99);
		strengthPanel.add(strengthSlider);
		strengthField.setHorizontalAlignment(JTextField.RIGHT);
		strengthField.setColumns(6);
		strengthPanel.add(strengthField);
		strengthPanel.add(new JLabel(Units.getLevelUnit() + " effect strength"));
		rangePanel = new JPanel();
		rangePanel = PresetDialog.addSettingsPanel(rangePanel);
		rangeSlider.setPaintTicks(true);
		rangeSlider.setMinorTickSpacing(10);
		rangeSlider.setMinimum(2);
		rangeSlider.setMaximum(200);
		rangePanel.add(rangeSlider);
		rangeField.setHorizontalAlignment(JTextField.RIGHT);
		rangeField.setColumns(6);
		rangePanel.add(rangeField);
		rangePanel.add(new JLabel("range size"));		

		// The PresetDialog buttons, sliders and fields are static and outlive each dialog, so
		// close() must remove each listener added here or a later show() would handle every event
		// twice.
		PresetDialog.okButton.addActionListener(actionHandler);
		PresetDialog.cancelButton.addActionListener(actionHandler);
		PresetDialog.addButton.addActionListener(actionHandler);
		PresetDialog.deleteButton.addActionListener(actionHandler);
		PresetDialog.previewButton.addActionListener(actionHandler);
		strengthField.addActionListener(actionHandler);
		strengthField.addFocusListener(focusHandler);
		rangeField.addActionListener(actionHandler);
		rangeField.addFocusListener(focusHandler);

		// frame must already be assigned, which is why show() creates the PresetDialog before this
		// constructor runs.
		frame.presetList.addMouseListener(mouseHandler);
		strengthSlider.addChangeListener(sliderHandler);
		rangeSlider.addChangeListener(sliderHandler);
		frame.addWindowListener(windowHandler);
	}

	static void updateView()
	{
		// Each setValue that changes a slider fires SliderListener, which copies the slider value
		// back, calls updateView again and sets pending; the nested call changes nothing more.
		strengthSlider.setValue(values[0]);
		// Percent to raw level: 50 becomes 50 / 100 * 8388608 = 4194304, which Units.formatLevel
		// turns into the shown text.
		strengthField.setText(Units.formatLevel((int)(values[0]/100.0*8388608)));
		rangeSlider.setValue(values[1]);
		rangeField.setText(String.valueOf(values[1]));
	}

	public static void show()
	{
		frame = new PresetDialog(TITLE,2);
		instance = new TimeRangeDialog();
		// Defaults in place when loadPreset reads slot 0, the slot that close(true) writes.
		values[0] = 50;
		values[1] = 400;
		values = PresetDialog.loadPreset(0,values,key);
		updateView();
		frame.setVisible(true);
	}

	static void close(boolean commit)
	{
		strengthSlider.removeChangeListener(instance.sliderHandler);
		rangeSlider.removeChangeListener(instance.sliderHandler);
		strengthField.removeActionListener(instance.actionHandler);
		strengthField.removeFocusListener(instance.focusHandler);
		rangeField.removeActionListener(instance.actionHandler);
		rangeField.removeFocusListener(instance.focusHandler);
		PresetDialog.addButton.removeActionListener(instance.actionHandler);
		PresetDialog.deleteButton.removeActionListener(instance.actionHandler);
		PresetDialog.previewButton.removeActionListener(instance.actionHandler);
		PresetDialog.okButton.removeActionListener(instance.actionHandler);
		PresetDialog.cancelButton.removeActionListener(instance.actionHandler);
		PresetDialog.removeSettingsPanel(strengthPanel,frame);
		PresetDialog.removeSettingsPanel(rangePanel,frame);
		PresetDialog.listPanel.removeAll();
		frame.presetList.removeMouseListener(instance.mouseHandler);
		frame.removeWindowListener(instance.windowHandler);
		frame.dispose();
		MainFrame.instance.repaint();
		if (commit)
		{
			UndoRedo.setEditName(TITLE);
			// Slot 0 with an empty name keeps the last committed settings for the next show().
			PresetDialog.writePreset(0,values,"",key);
			CoreLink.applyEffect(402653192,values,true);
		}
	}

	public void applyRange()
	{
		PresetDialog.setButtonsEnabled(false);
		// Starting at 1 replays the existing preview when nothing changed; a result other than 1
		// keeps pending set so the next press regenerates.
		int ret = 1;
		if (pending)
		{
			ret = CoreLink.generatePreview(402653192,values);
		}
		if (ret == 1)
		{
			CoreLink.playPreview();
			pending = false;
		}
		PresetDialog.setButtonsEnabled(true);
	}

	static void commitStrength()
	{
		double value;
		try
		{
			value = Double.valueOf(strengthField.getText()).doubleValue();
			// Inverse of the conversion in updateView: a typed level whose raw value is 4194304
			// gives round(4194304 * 100 / 8388608) = 50. Text that does not parse leaves values[0]
			// as it was before the clamp to 1..99.
			values[0] = (int)Math.round( ( Units.toRawLevel(value) *100.0) / 8388608);
		}
		catch (NumberFormatException e) { }
		if (values[0] > strengthSlider.getMaximum()) { values[0] = strengthSlider.getMaximum(); }
		if (values[0] < strengthSlider.getMinimum()) { values[0] = strengthSlider.getMinimum(); }
		updateView();
		pending = true;
	}

	static void commitRangeSize()
	{
		try
		{
			// Text that does not parse keeps the previous size; the result is clamped to 2..200,
			// so typing 1 gives 2.
			values[1] = Integer.valueOf(rangeField.getText()).intValue();
		}
		catch (NumberFormatException e) { }
		if (values[1] > rangeSlider.getMaximum()) { values[1] = rangeSlider.getMaximum(); }
		if (values[1] < rangeSlider.getMinimum()) { values[1] = rangeSlider.getMinimum(); }
		updateView();
		pending = true;
	}
	
	class WindowHandler extends WindowAdapter
	{
		public void windowClosing(WindowEvent event)
		{
			if (event.getSource() == frame)
			{
				TimeRangeDialog.close(false);
			}
		}
	}

	class SliderListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent event)
		{
			Object source = event.getSource();
			// Two separate checks, one per slider; a change to either slider redraws both controls
			// through updateView.
			if (source == strengthSlider)
			{
				values[0] = strengthSlider.getValue();
				TimeRangeDialog.updateView();
				pending = true;
			}
			if (source == rangeSlider)
			{
				values[1] = rangeSlider.getValue();
				TimeRangeDialog.updateView();
				pending = true;
			}
		}
	}

	class ActionHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object source = event.getSource();
			if (source == PresetDialog.previewButton)
			{
				TimeRangeDialog.this.applyRange();
			}
			else if (source == PresetDialog.okButton)
			{
				TimeRangeDialog.close(true);
			}
			else if (source == PresetDialog.cancelButton)
			{
				TimeRangeDialog.close(false);
			}
			else if (source == PresetDialog.addButton)
			{
				PresetDialog.savePreset(values,key);
			}
			else if (source == PresetDialog.deleteButton)
			{
				PresetDialog.deletePreset(frame.presetList.getSelectedIndex(),values,key);
			}
			else if (source == strengthField)
			{
				TimeRangeDialog.commitStrength();
			}
			else if (source == rangeField)
			{
				TimeRangeDialog.commitRangeSize();
			}
		}
	}
	
	class FocusHandler extends FocusAdapter
	{
		public void focusLost(FocusEvent event)
		{
			Object source = event.getSource();
			if (source == strengthField)
			{
				TimeRangeDialog.commitStrength();
			}
			else if (source == rangeField)
			{
				TimeRangeDialog.commitRangeSize();
			}
		}
	}

	class MouseHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent event)
		{
			// Only a double-click with a selected row loads a preset.
			if ((event.getSource() == frame.presetList) && (event.getClickCount() == 2))
			{
				int index = frame.presetList.getSelectedIndex();
				if (index >= 0)
				{
					values = PresetDialog.loadPreset(index,values,key);
					TimeRangeDialog.updateView();
				}
			}
		}
	}
}
