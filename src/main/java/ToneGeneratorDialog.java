/*
 * Builds the tone-generation settings inside a PresetDialog: a length slider and field, a waveform
 * combo, and ten SliderTextField rows laid out under initial- and final-frequency headings. Every
 * control reads and writes the shared static values array: indices 0 to 9 for the rows, 10 for the
 * length and 11 for the waveform index. refreshControls pushes the array back to the widgets.
 * open() must create the frame before the instance, because the constructor fills the frame's
 * settings panel and adds listeners. close() removes those listeners and components, and on OK it
 * stores the values as preset 0 and passes them to CoreLink.applyEffect.
 */
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ToneGeneratorDialog
{
	static ToneGeneratorDialog instance;
	static PresetDialog frame;
	static String presetKey;

	/**
	 * Twelve entries: ten tone-row values, the length in raw time units at index 10, and the
	 * waveform index at 11. Presets save, and the effect receives, this whole array.
	 */
	public static int values[] = new int[12];
	/**
	 * Rows are constructed with the numbers 0 to 9, the same range as the tone entries of values.
	 */
	static SliderTextField toneRow0 = new SliderTextField(0);
	static SliderTextField toneRow1 = new SliderTextField(1);
	static SliderTextField toneRow2 = new SliderTextField(2);
	static SliderTextField toneRow3 = new SliderTextField(3);
	static SliderTextField toneRow4 = new SliderTextField(4);
	static SliderTextField toneRow5 = new SliderTextField(5);
	static SliderTextField toneRow6 = new SliderTextField(6);
	static SliderTextField toneRow7 = new SliderTextField(7);
	static SliderTextField toneRow8 = new SliderTextField(8);
	static SliderTextField toneRow9 = new SliderTextField(9);
	
	public ToneActionHandler actionHandler = new ToneActionHandler();
	ToneSliderListener sliderListener = new ToneSliderListener();
	ToneMouseHandler mouseHandler = new ToneMouseHandler();
	public ToneFocusHandler focusHandler = new ToneFocusHandler();
	ToneCloseListener closeHandler = new ToneCloseListener();

	static JLabel initialFreqLabel = new JLabel("Initial Frequency:");
	static JLabel finalFreqLabel = new JLabel("Final Frequency:");
	static JLabel trackLengthLabel = new JLabel("Tracklength:");
	static JLabel waveformLabel = new JLabel("Waveform:");
	static JPanel lengthPanel = new JPanel();
	static JPanel waveformPanel = new JPanel();
	static JSlider lengthSlider = new JSlider();
	static JTextField lengthField = new JTextField();
	static JComboBox waveformCombo = new JComboBox();
	StringComboModel waveformModel = new StringComboModel();












	public ToneGeneratorDialog()
	{
		presetKey = PresetDialog.getPresetFile(1);
		PresetDialog.loadPresets(values, presetKey);

		Container settingsPanel = frame.getSettingsPanel();
		// Eight rows of two cells hold exactly the sixteen components added below. They are the
		// two top headings, the length and waveform panels, the two frequency headings, and then
		// the ten tone rows, which fill five grid rows from left to right. As a result,
		// even-numbered rows sit under Initial Frequency and odd-numbered rows under Final
		// Frequency.
		settingsPanel.setLayout(new GridLayout(8, 2));
		
		settingsPanel.add(trackLengthLabel);
		settingsPanel.add(waveformLabel);
		
		lengthSlider.setPaintTicks(true);
		// Length is in raw time units, from 10000 to 1000000, with a tick every 50000; values
		// outside that span are clamped wherever the field is parsed.
		lengthSlider.setMinorTickSpacing(50000);
		lengthSlider.setMinimum(10000);
		lengthSlider.setMaximum(1000000);
		lengthField.setHorizontalAlignment(SwingConstants.RIGHT);
		lengthField.setColumns(5);
		
		lengthPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		lengthPanel.add(lengthSlider);
		lengthPanel.add(lengthField);
		settingsPanel.add(lengthPanel);
		waveformPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		waveformCombo.setModel(waveformModel);
		// The item order defines the index stored in values[11], so reordering these strings
		// changes which waveform a saved preset selects.
		waveformModel.setItems(new String[] {
			"Sine",
			"Rectangle",
			"Triangle",
			"d-Function",
			"e-Function",
			"Ramp Up",
			"Ramp Down"
			});

		settingsPanel.add(waveformPanel);
		waveformPanel.add(waveformCombo);
		
		settingsPanel.add(initialFreqLabel);
		settingsPanel.add(finalFreqLabel);

		settingsPanel.add(toneRow0);
		settingsPanel.add(toneRow1);
		settingsPanel.add(toneRow2);
		settingsPanel.add(toneRow3);
		settingsPanel.add(toneRow4);
		settingsPanel.add(toneRow5);
		settingsPanel.add(toneRow6);
		settingsPanel.add(toneRow7);
		settingsPanel.add(toneRow8);
		settingsPanel.add(toneRow9);




		frame.addButton.addActionListener(actionHandler);
		frame.deleteButton.addActionListener(actionHandler);
		frame.okButton.addActionListener(actionHandler);
		frame.cancelButton.addActionListener(actionHandler);
		frame.presetList.addMouseListener(mouseHandler);

		waveformCombo.addActionListener(actionHandler);
		
		toneRow0.addTextActionListener(actionHandler);
		toneRow0.addFocusListener(focusHandler);
		toneRow0.addSliderChangeListener(sliderListener);

		toneRow1.addTextActionListener(actionHandler);
		toneRow1.addFocusListener(focusHandler);
		toneRow1.addSliderChangeListener(sliderListener);

		toneRow2.addTextActionListener(actionHandler);
		toneRow2.addFocusListener(focusHandler);
		toneRow2.addSliderChangeListener(sliderListener);

		toneRow3.addTextActionListener(actionHandler);
		toneRow3.addFocusListener(focusHandler);
		toneRow3.addSliderChangeListener(sliderListener);

		toneRow4.addTextActionListener(actionHandler);
		toneRow4.addFocusListener(focusHandler);
		toneRow4.addSliderChangeListener(sliderListener);

		toneRow5.addTextActionListener(actionHandler);
		toneRow5.addFocusListener(focusHandler);
		toneRow5.addSliderChangeListener(sliderListener);

		toneRow6.addTextActionListener(actionHandler);
		toneRow6.addFocusListener(focusHandler);
		toneRow6.addSliderChangeListener(sliderListener);

		toneRow7.addTextActionListener(actionHandler);
		toneRow7.addFocusListener(focusHandler);
		toneRow7.addSliderChangeListener(sliderListener);

		toneRow8.addTextActionListener(actionHandler);
		toneRow8.addFocusListener(focusHandler);
		toneRow8.addSliderChangeListener(sliderListener);

		toneRow9.addTextActionListener(actionHandler);
		toneRow9.addFocusListener(focusHandler);
		toneRow9.addSliderChangeListener(sliderListener);

		lengthField.addActionListener(actionHandler);
		lengthField.addFocusListener(focusHandler);
		lengthSlider.addChangeListener(sliderListener);
		frame.addWindowListener(closeHandler);
	}










	static void refreshControls()
	{
		// Masking with 7 keeps only the lowest three bits, so a stored 9 selects item 1.
		waveformCombo.setSelectedIndex(values[11] & 0x7);

		// Requires instance to exist, because each row is handed that instance's slider listener;
		// open() creates the instance before calling this.
		toneRow0.refreshFromValue(instance.sliderListener);
		toneRow1.refreshFromValue(instance.sliderListener);
		toneRow2.refreshFromValue(instance.sliderListener);
		toneRow3.refreshFromValue(instance.sliderListener);
		toneRow4.refreshFromValue(instance.sliderListener);
		toneRow5.refreshFromValue(instance.sliderListener);
		toneRow6.refreshFromValue(instance.sliderListener);
		toneRow7.refreshFromValue(instance.sliderListener);
		toneRow8.refreshFromValue(instance.sliderListener);
		toneRow9.refreshFromValue(instance.sliderListener);
		lengthSlider.setValue(values[10]);
		lengthField.setText(Units.formatDisplayTime(values[10]));
	}
	
	
	public static void open()
	{
		// Create a dialog box
		frame = new PresetDialog("Generate Tones", 8);
		instance = new ToneGeneratorDialog();
		
		// Restore previously applied settings
		values[0] = 220;
		values[1] = 220;
		values[2] = 440;
		values[3] = 440;
		values[4] = 0;
		values[5] = 0;
		values[6] = 0;
		values[7] = 0;
		values[8] = 0;
		values[9] = 0;
		values[10] = 50000;
		values[11] = 1;
		values = PresetDialog.loadPreset(0, values, presetKey);
		refreshControls();
		frame.setVisible(true);
	}










	static void close(boolean apply)
	{
		// The combo selection is read before its listener is removed, so the saved and applied
		// waveform matches what is shown even if no action event updated values[11].
		values[11] = waveformCombo.getSelectedIndex();
		waveformCombo.removeActionListener(instance.actionHandler);
		
		// The rows, fields and labels are static and reused on every open, while each open builds
		// a new instance with new handlers. Every handler is therefore removed here; otherwise
		// reopening would stack duplicate listeners on the same controls.
		toneRow0.removeTextActionListener(instance.actionHandler);
		toneRow0.removeSliderChangeListener(instance.sliderListener);
		toneRow0.removeFocusListener(instance.focusHandler);

		toneRow1.removeTextActionListener(instance.actionHandler);
		toneRow1.removeSliderChangeListener(instance.sliderListener);
		toneRow1.removeFocusListener(instance.focusHandler);

		toneRow2.removeTextActionListener(instance.actionHandler);
		toneRow2.removeSliderChangeListener(instance.sliderListener);
		toneRow2.removeFocusListener(instance.focusHandler);

		toneRow3.removeTextActionListener(instance.actionHandler);
		toneRow3.removeSliderChangeListener(instance.sliderListener);
		toneRow3.removeFocusListener(instance.focusHandler);

		toneRow4.removeTextActionListener(instance.actionHandler);
		toneRow4.removeSliderChangeListener(instance.sliderListener);
		toneRow4.removeFocusListener(instance.focusHandler);

		toneRow5.removeTextActionListener(instance.actionHandler);
		toneRow5.removeSliderChangeListener(instance.sliderListener);
		toneRow5.removeFocusListener(instance.focusHandler);

		toneRow6.removeTextActionListener(instance.actionHandler);
		toneRow6.removeSliderChangeListener(instance.sliderListener);
		toneRow6.removeFocusListener(instance.focusHandler);

		toneRow7.removeTextActionListener(instance.actionHandler);
		toneRow7.removeSliderChangeListener(instance.sliderListener);
		toneRow7.removeFocusListener(instance.focusHandler);

		toneRow8.removeTextActionListener(instance.actionHandler);
		toneRow8.removeSliderChangeListener(instance.sliderListener);
		toneRow8.removeFocusListener(instance.focusHandler);

		toneRow9.removeTextActionListener(instance.actionHandler);
		toneRow9.removeSliderChangeListener(instance.sliderListener);
		toneRow9.removeFocusListener(instance.focusHandler);

		lengthSlider.removeChangeListener(instance.sliderListener);
		lengthField.removeFocusListener(instance.focusHandler);
		lengthField.removeActionListener(instance.actionHandler);
		
		// The same static components are taken out of this frame's settings panel before the frame
		// is disposed, leaving them free for the next open to add again.
		Container settingsPanel = frame.getSettingsPanel();
		settingsPanel.remove(trackLengthLabel);
		settingsPanel.remove(waveformLabel);
		settingsPanel.remove(lengthPanel);
		settingsPanel.remove(waveformPanel);
		settingsPanel.remove(initialFreqLabel);
		settingsPanel.remove(finalFreqLabel);

		settingsPanel.remove(toneRow0);
		settingsPanel.remove(toneRow1);
		settingsPanel.remove(toneRow2);
		settingsPanel.remove(toneRow3);
		settingsPanel.remove(toneRow4);
		settingsPanel.remove(toneRow5);
		settingsPanel.remove(toneRow6);
		settingsPanel.remove(toneRow7);
		settingsPanel.remove(toneRow8);
		settingsPanel.remove(toneRow9);

		frame.addButton.removeActionListener(instance.actionHandler);
		frame.deleteButton.removeActionListener(instance.actionHandler);
		frame.okButton.removeActionListener(instance.actionHandler);
		frame.cancelButton.removeActionListener(instance.actionHandler);
		frame.listPanel.removeAll();
		frame.presetList.removeMouseListener(instance.mouseHandler);
		frame.removeWindowListener(instance.closeHandler);
		frame.dispose();

		MainFrame.instance.repaint();
		// Cancel and a window close reach here with apply false, so neither preset 0 nor the
		// effect is touched; only the main window is repainted.
		if(apply)
		{
			// Update the saved values
			PresetDialog.writePreset(0, values, "", presetKey);
			CoreLink.applyEffect(167772165, values, true);
		}
	}

























	/**
	 * Text is in display time units and is converted by toRawTime. A parse failure keeps the old
	 * length, and clamping to 10000..1000000 keeps it inside the slider, after which
	 * refreshControls rewrites the field.
	 */
	static void onLengthEdited()
	{
		try
		{
			values[10] = Units.toRawTime(Double.valueOf(lengthField.getText()).doubleValue());
		}
		catch (NumberFormatException nfe) { }
		if(values[10] > lengthSlider.getMaximum()) values[10] = lengthSlider.getMaximum();
		if(values[10] < lengthSlider.getMinimum()) values[10] = lengthSlider.getMinimum();
		ToneGeneratorDialog.refreshControls();
	}

	class ToneCloseListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent e)
		{
			if(e.getSource() == frame)
			{
				close(false);
			}
		}
	}

	class ToneSliderListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent e)
		{
			Object source = e.getSource();
				if(source == lengthSlider)
				{
					values[10] = lengthSlider.getValue();
					ToneGeneratorDialog.refreshControls();
				}
				else
				{
					
					// Any source other than the length slider is offered to each of the ten rows
					// in turn, together with this listener.
					toneRow0.commitEdit(source, sliderListener);
					toneRow1.commitEdit(source, sliderListener);
					toneRow2.commitEdit(source, sliderListener);
					toneRow3.commitEdit(source, sliderListener);
					toneRow4.commitEdit(source, sliderListener);
					toneRow5.commitEdit(source, sliderListener);
					toneRow6.commitEdit(source, sliderListener);
					toneRow7.commitEdit(source, sliderListener);
					toneRow8.commitEdit(source, sliderListener);
					toneRow9.commitEdit(source, sliderListener);
				}
		}
	}













	class ToneActionHandler implements ActionListener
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
			if(source == lengthField)
				onLengthEdited();
			else
			if(source == waveformCombo)
				values[11] = waveformCombo.getSelectedIndex();
			else
			{
					
				// Any other source, such as a row's text field registered through
				// addTextActionListener, is offered to every row, as with slider changes.
				toneRow0.commitEdit(source, sliderListener);
				toneRow1.commitEdit(source, sliderListener);
				toneRow2.commitEdit(source, sliderListener);
				toneRow3.commitEdit(source, sliderListener);
				toneRow4.commitEdit(source, sliderListener);
				toneRow5.commitEdit(source, sliderListener);
				toneRow6.commitEdit(source, sliderListener);
				toneRow7.commitEdit(source, sliderListener);
				toneRow8.commitEdit(source, sliderListener);
				toneRow9.commitEdit(source, sliderListener);
			}
		}
	}

	class ToneFocusHandler extends FocusAdapter
	{
		public void focusLost(FocusEvent e)
		{
			Object source = e.getSource();
				if(source == lengthField)
					onLengthEdited();
				else
				{
					// Losing focus on a row commits its typed value through the same commitEdit
					// path that Enter uses.
					toneRow0.commitEdit(source, sliderListener);
					toneRow1.commitEdit(source, sliderListener);
					toneRow2.commitEdit(source, sliderListener);
					toneRow3.commitEdit(source, sliderListener);
					toneRow4.commitEdit(source, sliderListener);
					toneRow5.commitEdit(source, sliderListener);
					toneRow6.commitEdit(source, sliderListener);
					toneRow7.commitEdit(source, sliderListener);
					toneRow8.commitEdit(source, sliderListener);
					toneRow9.commitEdit(source, sliderListener);
				}
		}
	}

	class ToneMouseHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent e)
		{
			if(e.getSource() == frame.presetList &&
				e.getClickCount() == 2)
			{
				int preset = frame.presetList.getSelectedIndex();
				if(preset >= 0)
				{
					// Unlike the time-shift dialog, a double-clicked preset replaces every entry
					// here, including length and waveform, and the controls are refreshed to
					// match.
					values = PresetDialog.loadPreset(preset, values, presetKey);
					ToneGeneratorDialog.refreshControls();
				}
			}
		}
	}
}
