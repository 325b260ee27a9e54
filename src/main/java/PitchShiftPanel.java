/*
 * Builds and runs a pitch-shift settings dialog on top of a shared PresetDialog. It keeps three
 * integers in the static pitchParams array: the frequency factor in thousandths, the base
 * frequency, and a flag word whose bit 1 is overlap mode. show creates the host dialog first, then
 * the panel, whose constructor loads the preset file, adds three settings rows and attaches
 * listeners to its own controls and to PresetDialog's shared buttons. Every slider move, field
 * commit, checkbox click or preset double-click writes into pitchParams and then calls
 * refreshControls, which pushes the array back into all controls. close detaches everything and
 * disposes the dialog before optionally applying the effect.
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
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PitchShiftPanel
{
	// change pitch dialogue
	
	final static String title = "Pitch Shift"; 
	/**
	 * The one live panel; refreshControls and close reach needsReload and the per-instance
	 * handlers through it, so show must set it before either runs.
	 */
	static PitchShiftPanel instance;
	static PresetDialog hostDialog;
	static String presetName;
	/**
	 * Index 0 is the frequency factor times 1000 (1350 means 1.35), index 1 the base frequency,
	 * index 2 flags with bit 1 for overlap. loadPreset may hand back a different array, so code
	 * always reads this field afresh.
	 */
	static int pitchParams[] = new int[3];
	static JPanel frequencyRow, baseRow, overlapRow;
	/**
	 * The controls are static and created once, so they are reused by every later show; close must
	 * remove each listener the constructor adds, or the next dialog would handle every event
	 * twice.
	 */
	static JSlider frequencySlider = new JSlider();
	static JSlider baseSlider = new JSlider();
	static JTextField frequencyField = new JTextField();
	static JTextField baseField = new JTextField();
	static JCheckBox overlapCheckBox = new JCheckBox("overlap Mode");
	/**
	 * True whenever the parameters may differ from the last generated preview; applyPitchShift
	 * regenerates the preview only when it is set.
	 */
	boolean needsReload;
	/**
	 * Track the effect is confined to; null makes close save preset slot 0 and take the all-tracks
	 * path.
	 */
	static LinkedBuffer targetTrack;

	PitchActionHandler actionHandler = new PitchActionHandler();
	PitchSliderChangeListener sliderHandler = new PitchSliderChangeListener();
	PitchMouseHandler mouseHandler = new PitchMouseHandler();
	PitchFocusHandler focusHandler = new PitchFocusHandler(this);
	PitchWindowClosingAdapter windowHandler = new PitchWindowClosingAdapter();

	public PitchShiftPanel()
	{
		needsReload = true;

		// The preset file name is kept for every later load, save and delete in this dialog.
		presetName = PresetDialog.getPresetFile(3);
		PresetDialog.loadPresets(pitchParams, presetName);

		// The slider range 200 to 5000 also bounds the stored factor to 0.2 to 5.0, because the
		// commit methods clamp to the slider's limits.
		frequencyRow = PresetDialog.addSettingsPanel(new JPanel());
		frequencySlider.setPaintTicks(true);
		frequencySlider.setMinorTickSpacing(500);
		frequencySlider.setMinimum(200);
		frequencySlider.setMaximum(5000);
		frequencyRow.add(frequencySlider);
		frequencyField.setHorizontalAlignment(JTextField.RIGHT);
		frequencyField.setColumns(6);
		frequencyRow.add(frequencyField);
		frequencyRow.add(new JLabel("frequency factor"));

		baseRow = PresetDialog.addSettingsPanel(new JPanel());
		baseSlider.setPaintTicks(true);
		baseSlider.setMinorTickSpacing(25);
		baseSlider.setMinimum(1);
		baseSlider.setMaximum(500);
		baseRow.add(baseSlider);
		baseField.setHorizontalAlignment(JTextField.RIGHT);
		baseField.setColumns(6);
		baseRow.add(baseField);
		baseRow.add(new JLabel("base frequency"));

		overlapRow = PresetDialog.addSettingsPanel(new JPanel());
		overlapRow.add(overlapCheckBox);

		// Listeners go on PresetDialog's shared buttons as well as the local controls; close
		// removes exactly this set.
		overlapCheckBox.addActionListener(actionHandler);
		PresetDialog.previewButton.addActionListener(actionHandler);
		PresetDialog.okButton.addActionListener(actionHandler);
		PresetDialog.cancelButton.addActionListener(actionHandler);
		PresetDialog.addButton.addActionListener(actionHandler);
		PresetDialog.deleteButton.addActionListener(actionHandler);
		frequencyField.addActionListener(actionHandler);
		frequencyField.addFocusListener(focusHandler);
		baseField.addActionListener(actionHandler);
		baseField.addFocusListener(focusHandler);
		// hostDialog must already exist here, which is why show builds the PresetDialog before
		// this panel.
		hostDialog.presetList.addMouseListener(mouseHandler);
		frequencySlider.addChangeListener(sliderHandler);
		baseSlider.addChangeListener(sliderHandler);
		hostDialog.addWindowListener(windowHandler);
	}

	/**
	 * Pushes pitchParams into every control. setValue on a slider fires its change listener, which
	 * stores the same value and calls back here; the nested setValue then finds no change, so the
	 * recursion ends after one round.
	 */
	static void refreshControls()
	{
		if ((pitchParams[2] & 1) == 1)
			overlapCheckBox.setSelected(true);
		else
			overlapCheckBox.setSelected(false);
		frequencySlider.setValue(pitchParams[0]);
		// The field shows the factor, not the stored integer: 1350 is shown as 1.35.
		frequencyField.setText(String.valueOf(pitchParams[0] / 1000.0));
		baseSlider.setValue(pitchParams[1]);
		baseField.setText(String.valueOf(pitchParams[1]));
		if ((pitchParams[2] & 1) == 1)
			overlapCheckBox.setSelected(true);
		else
			overlapCheckBox.setSelected(false);

		// Any refresh marks the preview stale, even when no value actually changed.
		instance.needsReload = true;
	}

	/**
	 * A positive f overrides the preset's frequency factor, e.g. f = 1.25 gives 1250; zero or
	 * negative keeps the loaded value. A null target selects the all-tracks path in close.
	 */
	public static void show(double f, LinkedBuffer target)
	{
		targetTrack = target;
		hostDialog = new PresetDialog(title, 3);
		instance = new PitchShiftPanel();

		// The defaults are in place before loadPreset reads slot 0, and the array it returns
		// replaces pitchParams.
		pitchParams[0] = 1350; // pitch frequency
		pitchParams[1] = 24;   // base frequency
		pitchParams[2] = 0;    // overlap Mode
		pitchParams = PresetDialog.loadPreset(0, pitchParams, presetName);

		if (f > 0)
			pitchParams[0] = (int) (f * 1000.0);
		refreshControls();
		hostDialog.setVisible(true);
	}

	/**
	 * Stores the checkbox into the flag word, detaches every listener, removes the rows and
	 * disposes the dialog, and only then, if apply is true, runs the effect on the stored
	 * parameters.
	 */
	static void close(boolean apply)
	{	
		// OR sets and AND with ~1 clears bit 1 alone, leaving other flag bits as they were: flags
		// 6 become 7 when checked and stay 6 when not.
		if (overlapCheckBox.isSelected())
			pitchParams[2] = pitchParams[2] | 1;
		else
			pitchParams[2] = pitchParams[2] & ~1;

		frequencySlider.removeChangeListener(instance.sliderHandler);
		baseSlider.removeChangeListener(instance.sliderHandler);
		frequencyField.removeActionListener(instance.actionHandler);
		frequencyField.removeFocusListener(instance.focusHandler);
		baseField.removeActionListener(instance.actionHandler);
		baseField.removeFocusListener(instance.focusHandler);
		overlapCheckBox.removeActionListener(instance.actionHandler);
		PresetDialog.previewButton.removeActionListener(instance.actionHandler);
		PresetDialog.okButton.removeActionListener(instance.actionHandler);
		PresetDialog.cancelButton.removeActionListener(instance.actionHandler);
		PresetDialog.addButton.removeActionListener(instance.actionHandler);
		PresetDialog.deleteButton.removeActionListener(instance.actionHandler);
		PresetDialog.removeSettingsPanel(frequencyRow, hostDialog);
		PresetDialog.removeSettingsPanel(baseRow, hostDialog);
		PresetDialog.removeSettingsPanel(overlapRow, hostDialog);
		PresetDialog.listPanel.removeAll();
		hostDialog.presetList.removeMouseListener(instance.mouseHandler);
		PresetDialog.listPanel.removeAll();
		hostDialog.presetList.removeMouseListener(instance.mouseHandler);
		hostDialog.removeWindowListener(instance.windowHandler);
		hostDialog.dispose();
		MainFrame.instance.repaint();

		if (apply)
		{
			// The edit name is set before any effect runs.
			UndoRedo.setEditName(title);
			if (targetTrack != null)
			{
				CoreLink.applyEffectToTrack(402653193, pitchParams, targetTrack, false);
				CoreLink.applyEffectToTrack(268435459, pitchParams, targetTrack, true);
				targetTrack.ratio = 1.0;
			}
			else
			{
				PresetDialog.writePreset(0, pitchParams, "", presetName);
				CoreLink.applyEffect(402653193, pitchParams, false);
				CoreLink.applyEffectToAllTracks(268435459, true);
			}
			MainFrame.refreshView();
		}
	}

	/**
	 * Buttons are disabled while the preview is generated and started. result starts at 1 so that
	 * a skipped regeneration still plays; needsReload is cleared only after playback, so a failed
	 * generation is retried on the next press.
	 */
	public void applyPitchShift()
	{
		PresetDialog.setButtonsEnabled(false);

		int result = 1;
		if (needsReload == true)
			result = CoreLink.generatePreview(402653193, pitchParams);

		if (result == 1)
		{
			CoreLink.playPreview();
			needsReload = false;
		}
		PresetDialog.setButtonsEnabled(true);
	}

	/**
	 * Parses the factor, scales it by 1000, truncates and clamps to the slider range: "0.1" gives
	 * 100, clamped to 200, and the field then shows 0.2. Unparsable text keeps the old value,
	 * which refreshControls writes back into the field.
	 */
	public void commitFrequencyField()
	{
		try 
		{
			// the field shows the factor, the parameter holds it times 1000
			pitchParams[0] = (int) ((Double.valueOf(frequencyField.getText())).doubleValue() * 1000.0);
		}
		catch (NumberFormatException nfe) {}
		if (pitchParams[0] > frequencySlider.getMaximum())
			pitchParams[0] = frequencySlider.getMaximum();
		if (pitchParams[0] < frequencySlider.getMinimum())
			pitchParams[0] = frequencySlider.getMinimum();

		refreshControls();
	}

	/**
	 * Like the frequency commit but unscaled: "24.9" truncates to 24, and the result is clamped to
	 * the slider's 1 to 500.
	 */
	public void commitBaseField()
	{
		try 
		{
			pitchParams[1] = (int) ((Double.valueOf(baseField.getText())).doubleValue());
		}
		catch (NumberFormatException nfe) {}
		if (pitchParams[1] > baseSlider.getMaximum())
			pitchParams[1] = baseSlider.getMaximum();
		if (pitchParams[1] < baseSlider.getMinimum())
			pitchParams[1] = baseSlider.getMinimum();

		refreshControls();
	}

	/**
	 * Closing the window is handled as cancel, so nothing is applied.
	 */
	class PitchWindowClosingAdapter extends WindowAdapter
	{
 		public void windowClosing(WindowEvent e)
		{
			if (e.getSource() == hostDialog)
				close(false);
		}
	}

	/**
	 * Copies the moved slider's value into its parameter slot and refreshes the other controls.
	 */
	class PitchSliderChangeListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent e)
		{
			Object source = e.getSource();
			if (source == frequencySlider)
			{
				pitchParams[0] = frequencySlider.getValue();
				refreshControls();					
			}
			else if (source == baseSlider)
			{
				pitchParams[1] = baseSlider.getValue();
				refreshControls();					
			}
		}
	}

	/**
	 * One handler for the shared preset buttons, Enter in either field and the overlap checkbox,
	 * told apart by event source.
	 */
	class PitchActionHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();
			if (source == PresetDialog.previewButton)
				applyPitchShift();
			else if (source == PresetDialog.okButton)
				close(true);
			else if (source == PresetDialog.cancelButton)
				close(false);
			else if (source == PresetDialog.addButton)
				PresetDialog.savePreset(pitchParams, presetName);
			else if (source == PresetDialog.deleteButton)
				PresetDialog.deletePreset(hostDialog.presetList.getSelectedIndex(), pitchParams, presetName);
			else if (source == frequencyField)
				commitFrequencyField();
			else if (source == baseField)
				commitBaseField();
			else if (source == overlapCheckBox) 
			{
				// Setting bit 1 and then subtracting 1 when unchecked clears it: flags 0 go to 1
				// and back to 0 when unchecked, and stay 1 when checked.
				pitchParams[2] = pitchParams[2] | 1;
				if (overlapCheckBox.isSelected() == false)
					pitchParams[2] = pitchParams[2] - 1;
				refreshControls();
			}
		}
	}

	/**
	 * Static nested class, so the panel is passed in to reach the instance commit methods; losing
	 * focus commits a field just as Enter does.
	 */
	static class PitchFocusHandler extends FocusAdapter
	{
		private final PitchShiftPanel owner;

		PitchFocusHandler(PitchShiftPanel owner)
		{
			this.owner = owner;
		}

		public void focusLost(FocusEvent e)
		{
			Object source = e.getSource();
			if (source == frequencyField)
				owner.commitFrequencyField();
			else if (source == baseField)
				owner.commitBaseField();
		}
	}

	class PitchMouseHandler extends MouseAdapter
	{
		/**
		 * A double click loads the selected preset into pitchParams and refreshes; with no
		 * selection the index is -1 and the click is ignored.
		 */
		public void mouseClicked(MouseEvent e)
		{
			if (e.getSource() == hostDialog.presetList)
				if (e.getClickCount() == 2) // double click
				{
					int selectedIndex = hostDialog.presetList.getSelectedIndex();
					if (selectedIndex >= 0)
					{
						pitchParams = PresetDialog.loadPreset(selectedIndex, pitchParams, presetName);
						refreshControls();
					}
				}
		}
	}
}
