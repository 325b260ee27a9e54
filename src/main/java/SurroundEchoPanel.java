/*
 * Builds the surround echo settings dialog on a shared PresetDialog, keeping six integers in the
 * static echoParams array: room width and depth, a value with no control, the echo count, a flag
 * word and the echo amplitude. show creates the host dialog, then the panel, whose constructor
 * loads the preset file, adds five rows and wires listeners. Every slider, field, checkbox or
 * preset double-click writes into echoParams and calls refreshControls, which pushes the array
 * back into the controls. close first checks, when Doppler is on, that no track moves faster than
 * sound, then detaches everything, disposes the dialog and may save and apply the effect.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SurroundEchoPanel
{
	static SurroundEchoPanel instance;
	static PresetDialog hostDialog;
	static String presetName;
	/**
	 * Index 2 has no control and keeps whatever the defaults or a loaded preset give it. Index 4
	 * holds flags: bit 1 forced on by refreshControls, bit 2 use depth, bit 8 Doppler. Index 5 is
	 * the amplitude in slider units.
	 */
	static int echoParams[] = new int[6];
	static JPanel roomWidthRow, roomDepthRow, echoRow, amplitudeRow, dopplerRow;
	/**
	 * Static controls are reused by every show, so close must remove each listener added here.
	 */
	static JSlider roomWidthSlider = new JSlider();
	static JSlider roomDepthSlider = new JSlider();
	static JSlider echoSlider = new JSlider();
	static JSlider amplitudeSlider = new JSlider();
	static JTextField roomWidthField = new JTextField();
	static JTextField roomDepthField = new JTextField();
	static JTextField echoField = new JTextField();
	static JTextField amplitudeField = new JTextField();
	static JCheckBox depthCheckBox = new JCheckBox("Use depth");
	static JCheckBox dopplerCheckBox = new JCheckBox("Calculate Doppler-effect");
	/**
	 * Kept as a field so refreshControls can grey it out together with the depth slider and field.
	 */
	static JLabel depthLabel = new JLabel("m depth ");

	SurroundActionHandler actionHandler = new SurroundActionHandler();
	SurroundSliderChangeListener sliderHandler = new SurroundSliderChangeListener();
	SurroundMouseHandler mouseHandler = new SurroundMouseHandler();
	SurroundFocusHandler focusHandler = new SurroundFocusHandler();
	SurroundWindowClosingAdapter windowHandler = new SurroundWindowClosingAdapter();

	public SurroundEchoPanel()
	{
		// The preset file name is kept for every later load, save and delete.
		presetName = PresetDialog.getPresetFile(1);
		PresetDialog.loadPresets(echoParams, presetName);

		roomWidthRow = PresetDialog.addSettingsPanel(new JPanel());
		roomWidthSlider.setPaintTicks(true);	
		roomWidthSlider.setMinorTickSpacing(20);
		roomWidthSlider.setMinimum(1);
		roomWidthSlider.setMaximum(250);
		roomWidthRow.add(roomWidthSlider);
		roomWidthField.setHorizontalAlignment(JTextField.RIGHT);
		roomWidthField.setColumns(6);
		roomWidthRow.add(roomWidthField);
		roomWidthRow.add(new JLabel("m width"));

		roomDepthRow = PresetDialog.addSettingsPanel(new JPanel());
		roomDepthSlider.setPaintTicks(true);
		roomDepthSlider.setMinorTickSpacing(20);
		roomDepthSlider.setMinimum(1);
		roomDepthSlider.setMaximum(250);
		roomDepthRow.add(roomDepthSlider);
		roomDepthField.setHorizontalAlignment(JTextField.RIGHT);
		roomDepthField.setColumns(6);
		roomDepthRow.add(roomDepthField);
		roomDepthRow.add(depthLabel);
		roomDepthRow.add(depthCheckBox);

		echoRow = PresetDialog.addSettingsPanel(new JPanel());
		echoSlider.setPaintTicks(true);
		echoSlider.setMinorTickSpacing(4);
		echoSlider.setMinimum(1);
		echoSlider.setMaximum(20);
		echoRow.add(echoSlider);
		echoField.setHorizontalAlignment(JTextField.RIGHT);
		echoField.setColumns(6);
		echoRow.add(echoField);
		echoRow.add(new JLabel("echoe-calculations"));

		amplitudeRow = PresetDialog.addSettingsPanel(new JPanel());
		amplitudeSlider.setPaintTicks(true);	
		amplitudeSlider.setMinorTickSpacing(20);
		amplitudeSlider.setMinimum(1);
		amplitudeSlider.setMaximum(500);
		amplitudeRow.add(amplitudeSlider);
		amplitudeField.setHorizontalAlignment(JTextField.RIGHT);
		amplitudeField.setColumns(6);
		amplitudeRow.add(amplitudeField);
		// The unit text comes from Units, the same source that formats and parses the amplitude
		// field.
		amplitudeRow.add(new JLabel(Units.getLevelUnit() + " echoe-amplitude"));
	
		dopplerRow = PresetDialog.addSettingsPanel(new JPanel());
		dopplerRow.add(dopplerCheckBox);

		PresetDialog.okButton.addActionListener(actionHandler);
		PresetDialog.cancelButton.addActionListener(actionHandler);
		PresetDialog.addButton.addActionListener(actionHandler);
		PresetDialog.deleteButton.addActionListener(actionHandler);
		depthCheckBox.addActionListener(actionHandler);
		dopplerCheckBox.addActionListener(actionHandler);
		roomWidthField.addActionListener(actionHandler);
		roomWidthField.addFocusListener(focusHandler);
		roomDepthField.addActionListener(actionHandler);
		roomDepthField.addFocusListener(focusHandler);
		echoField.addActionListener(actionHandler);
		echoField.addFocusListener(focusHandler);
		amplitudeField.addActionListener(actionHandler);
		amplitudeField.addFocusListener(focusHandler);
		// hostDialog must already exist here, which is why show builds the PresetDialog before
		// this panel.
		hostDialog.presetList.addMouseListener(mouseHandler);
		roomWidthSlider.addChangeListener(sliderHandler);
		roomDepthSlider.addChangeListener(sliderHandler);
		echoSlider.addChangeListener(sliderHandler);
		amplitudeSlider.addChangeListener(sliderHandler);
		hostDialog.addWindowListener(windowHandler);
	}

	/**
	 * Writes echoParams into all controls. A slider's setValue fires the change listener, which
	 * stores the same value and calls back here; the nested call finds nothing changed, so it
	 * stops after one round.
	 */
	static void refreshControls()
	{
		roomWidthSlider.setValue(echoParams[0]);
		roomWidthField.setText(String.valueOf(echoParams[0]));
		roomDepthSlider.setValue(echoParams[1]);
		roomDepthField.setText(String.valueOf(echoParams[1]));

		// Because bit 1 is set on every refresh, any parameters saved or applied after a refresh
		// carry it whatever the preset held.
		echoParams[4] = echoParams[4] | 1; // always set bit 1
		// With depth off the depth controls are disabled, but echoParams[1] keeps its value for
		// when depth is turned back on.
		if ((echoParams[4] & 2) == 2)
		{
			depthCheckBox.setSelected(true);
			roomDepthSlider.setEnabled(true);
			roomDepthField.setEnabled(true);
			depthLabel.setEnabled(true);
		}
		else
		{
			depthCheckBox.setSelected(false);
			roomDepthSlider.setEnabled(false);
			roomDepthField.setEnabled(false);
			depthLabel.setEnabled(false);
		}
		if ((echoParams[4] & 8) == 8)
			dopplerCheckBox.setSelected(true);
		else
			dopplerCheckBox.setSelected(false);

		echoSlider.setValue(echoParams[3]);
		echoField.setText(String.valueOf(echoParams[3]));

		amplitudeSlider.setValue(echoParams[5]);
		// The slider value is divided by 100 and scaled to a raw level before formatting: 90 gives
		// 0.9 × 8388608 = 7549747.2, truncated to 7549747.
		amplitudeField.setText(Units.formatLevel((int) ((echoParams[5] / 100.0) * 8388608)));
	}

	/**
	 * Fills the defaults before loadPreset reads slot 0; flags 3 means bits 1 and 2, so depth on
	 * and Doppler off.
	 */
	public static void show()
	{
		hostDialog = new PresetDialog("Surround Echo", 5);
		instance = new SurroundEchoPanel();
		echoParams[0] = 10;	// room width
		echoParams[1] = 15;	// room depth
		echoParams[2] = 5;
		echoParams[3] = 4;	// echoes
		echoParams[4] = 3;	// flags: use depth
		echoParams[5] = 90;	// amplitude

		echoParams = PresetDialog.loadPreset(0, echoParams, presetName);
		refreshControls();
		hostDialog.setVisible(true);
	}

	/**
	 * Walks every track's point list and, for each pair of neighbouring points whose priority
	 * differs, turns the value and group gaps into metres by dividing by 2000 and scaling by room
	 * width and depth. The straight-line distance over the priority gap in seconds is the speed.
	 * E.g. width 10, value gap 2000, group gap 0 and a priority gap of one sampleRate give 10 m in
	 * 1 s. The first speed above 343 shows an error and returns false.
	 */
	static boolean checkDopplerLimits()
	{
		for (LinkedBuffer currentNode = MainFrame.trackListHead; currentNode != null; currentNode = currentNode.next)
		{
			for (SortedNode currentPoint = currentNode.head; currentPoint != null; currentPoint = currentPoint.next)
			{
				// Skipping pairs with equal priority also keeps duration from being zero in the
				// division below.
				if (currentPoint.next != null && currentPoint.next.priority != currentPoint.priority)
				{	
					double distanceX = Math.abs((currentPoint.value - currentPoint.next.value) / 2000.0) * echoParams[0];
					double distanceY = Math.abs((currentPoint.group - currentPoint.next.group) / 2000.0) * echoParams[1];
					double distance = Math.pow(Math.pow(distanceX, 2.0) + Math.pow(distanceY, 2.0), 0.5);
					double duration = (double) Math.abs(currentPoint.next.priority - currentPoint.priority) / MainFrame.sampleRate;
					if ((distance / duration) > 343)
					{	
						JOptionPane.showConfirmDialog(MainFrame.instance, "The selected roomsize causes a problem:\nnow at least one track moves faster than sound!\n\nPlease set a smaller roomize, change the soundpositions or turn off the Doppler-effect.", "AudioCutter Cinema Mark I", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * When applying with Doppler on and the check fails, it returns before any teardown, so the
	 * dialog stays open with its listeners and the user can change the settings.
	 */
	static void close(boolean apply)
	{
		if (apply)
			if ((echoParams[4] & 8) == 8)
				if (checkDopplerLimits() == false)
					return;

		roomWidthSlider.removeChangeListener(instance.sliderHandler);
		roomDepthSlider.removeChangeListener(instance.sliderHandler);
		echoSlider.removeChangeListener(instance.sliderHandler);
		amplitudeSlider.removeChangeListener(instance.sliderHandler);
		roomWidthField.removeActionListener(instance.actionHandler);
		roomDepthField.removeActionListener(instance.actionHandler);
		echoField.removeActionListener(instance.actionHandler);
		amplitudeField.removeActionListener(instance.actionHandler);
		roomWidthField.removeFocusListener(instance.focusHandler);
		roomDepthField.removeFocusListener(instance.focusHandler);
		echoField.removeFocusListener(instance.focusHandler);
		amplitudeField.removeFocusListener(instance.focusHandler);
		depthCheckBox.removeActionListener(instance.actionHandler);
		dopplerCheckBox.removeActionListener(instance.actionHandler);
		PresetDialog.addButton.removeActionListener(instance.actionHandler);
		PresetDialog.deleteButton.removeActionListener(instance.actionHandler);
		PresetDialog.okButton.removeActionListener(instance.actionHandler);
		PresetDialog.cancelButton.removeActionListener(instance.actionHandler);
		PresetDialog.removeSettingsPanel(roomWidthRow, hostDialog);
		PresetDialog.removeSettingsPanel(roomDepthRow, hostDialog);
		PresetDialog.removeSettingsPanel(echoRow, hostDialog);
		PresetDialog.removeSettingsPanel(amplitudeRow, hostDialog);
		PresetDialog.removeSettingsPanel(dopplerRow, hostDialog);
		PresetDialog.listPanel.removeAll();
		hostDialog.presetList.removeMouseListener(instance.mouseHandler);
		hostDialog.removeWindowListener(instance.windowHandler);
		hostDialog.dispose();
		MainFrame.instance.repaint();

		// Runs after the dialog is disposed: saves the settings as preset slot 0, applies the
		// effect, then resets the undo label.
		if (apply)
		{
			PresetDialog.writePreset(0, echoParams, "", presetName);
			CoreLink.applyEffect(167772161, echoParams, true);
			UndoRedo.resetUndoLabel();
		}
	}

	/**
	 * Integer parsing only, so "12.5" fails and the old width stays; the result is clamped to 1 to
	 * 250 and written back by the refresh.
	 */
	public static void commitRoomWidthField()
	{
		try 
		{
			echoParams[0] = (Integer.valueOf(roomWidthField.getText())).intValue();
		}
		catch (NumberFormatException nfe) {}
		if (echoParams[0] > roomWidthSlider.getMaximum())
			echoParams[0] = roomWidthSlider.getMaximum();
		if (echoParams[0] < roomWidthSlider.getMinimum())
			echoParams[0] = roomWidthSlider.getMinimum();

		refreshControls();
	}

	/**
	 * Same as the width commit; the value is stored even while depth is disabled.
	 */
	public static void commitRoomDepthField()
	{
		try 
		{
			echoParams[1] = (Integer.valueOf(roomDepthField.getText())).intValue();
		}
		catch (NumberFormatException nfe) {}
		if (echoParams[1] > roomDepthSlider.getMaximum())
			echoParams[1] = roomDepthSlider.getMaximum();
		if (echoParams[1] < roomDepthSlider.getMinimum())
			echoParams[1] = roomDepthSlider.getMinimum();

		refreshControls();
	}

	/**
	 * Clamped to the echo slider's 1 to 20.
	 */
	public static void commitEchoField()
	{
		try 
		{
			echoParams[3] = (Integer.valueOf(echoField.getText())).intValue();
		}
		catch (NumberFormatException nfe) {}
		if (echoParams[3] > echoSlider.getMaximum())
			echoParams[3] = echoSlider.getMaximum();
		if (echoParams[3] < echoSlider.getMinimum())
			echoParams[3] = echoSlider.getMinimum();

		refreshControls();
	}

	/**
	 * Inverse of the display formula: the typed level is converted to a raw level and scaled by
	 * 100 / 8388608 with rounding, so a raw 7549747 gives 89.99999… and rounds back to 90.
	 * Unparsable text keeps the old value; the result is clamped to 1 to 500.
	 */
	public static void commitAmplitudeField()
	{
		try 
		{
			double dB = (Double.valueOf(amplitudeField.getText())).doubleValue();
			echoParams[5] = (int) Math.round((Units.toRawLevel(dB) * 100.0) / 8388608);
		}
		catch (NumberFormatException nfe) {}
		if (echoParams[5] > amplitudeSlider.getMaximum())
			echoParams[5] = amplitudeSlider.getMaximum();
		if (echoParams[5] < amplitudeSlider.getMinimum())
			echoParams[5] = amplitudeSlider.getMinimum();

		refreshControls();
	}

	/**
	 * Closing the window is handled as cancel, so the Doppler check and the apply step are
	 * skipped.
	 */
	class SurroundWindowClosingAdapter extends WindowAdapter
	{
 		public void windowClosing(WindowEvent e)
		{
			if (e.getSource() == hostDialog)
				close(false);
		}
	}

	/**
	 * Copies the moved slider's value into its slot; only one source can match, so exactly one
	 * refresh runs.
	 */
	class SurroundSliderChangeListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent e)
		{
			Object source = e.getSource();
			if (source == roomWidthSlider)
			{
				echoParams[0] = roomWidthSlider.getValue();
				refreshControls();					
			}
			if (source == roomDepthSlider)
			{
				echoParams[1] = roomDepthSlider.getValue();
				refreshControls();					
			}
			if (source == echoSlider)
			{
				echoParams[3] = echoSlider.getValue();
				refreshControls();					
			}
			if (source == amplitudeSlider)
			{
				echoParams[5] = amplitudeSlider.getValue();
				refreshControls();					
			}
		}
	}

	/**
	 * One handler for the shared preset buttons, Enter in each field and both checkboxes, told
	 * apart by event source.
	 */
	class SurroundActionHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();
			if (source == PresetDialog.okButton)
				close(true);
			else if (source == PresetDialog.cancelButton)
				close(false);
			else if (source == PresetDialog.addButton)
				PresetDialog.savePreset(echoParams, presetName);
			else if (source == PresetDialog.deleteButton)
				PresetDialog.deletePreset(hostDialog.presetList.getSelectedIndex(), echoParams, presetName);
			else if (source == roomWidthField)
				commitRoomWidthField();
			else if (source == roomDepthField)
				commitRoomDepthField();
			else if (source == echoField)
				commitEchoField();
			else if (source == amplitudeField)
				commitAmplitudeField();
			else if (source == depthCheckBox)
			{
				// Setting bit 2 and then subtracting 2 when unchecked clears it: flags 3 unchecked
				// become 3 then 1, checked stay 3.
				echoParams[4] = echoParams[4] | 2;
				if (depthCheckBox.isSelected() == false)
					echoParams[4] = echoParams[4] - 2;
				refreshControls();
			}
			else if (source == dopplerCheckBox)
			{
				// Same pattern for bit 8: flags 3 checked become 11, unchecked go 11 then 3.
				echoParams[4] = echoParams[4] | 8;
				if (dopplerCheckBox.isSelected() == false)
					echoParams[4] = echoParams[4] - 8;
				refreshControls();
			}
		}
	}

	/**
	 * Losing focus commits a field just as Enter does.
	 */
	class SurroundFocusHandler extends FocusAdapter
	{
		public void focusLost(FocusEvent e)
		{
			Object source = e.getSource();
	
			if (source == roomWidthField)
				commitRoomWidthField();
			else if (source == roomDepthField)
				commitRoomDepthField();
			else if (source == echoField)
				commitEchoField();
			else if (source == amplitudeField)
				commitAmplitudeField();
		}
	}

	class SurroundMouseHandler extends MouseAdapter
	{
		/**
		 * A double click loads the selected preset into echoParams and refreshes; with no
		 * selection the index is -1 and nothing is loaded.
		 */
		public void mouseClicked(MouseEvent e)
		{
			if (e.getSource() == hostDialog.presetList)
				if (e.getClickCount() == 2) // double click
				{
					int selectedIndex = hostDialog.presetList.getSelectedIndex();
					if (selectedIndex >= 0)
					{
						echoParams = PresetDialog.loadPreset(selectedIndex, echoParams, presetName);
						refreshControls();
					}
				}
		}
	}
}
