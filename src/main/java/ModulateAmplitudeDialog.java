/*
 * Builds the settings for an amplitude-modulation effect inside the shared PresetDialog window and
 * keeps twelve integers in the static values array in step with the controls. showDialog creates
 * the PresetDialog first, because the constructor reads frame, then this instance; it sets
 * defaults, overlays preset 0 and pushes everything to the controls with updateControls. Button,
 * slider, Enter, focus-loss and double-click events go through the inner handlers, which write
 * values and redraw the controls. close detaches all listeners, takes the components out of the
 * shared settings panel and disposes the window; when save is true it also writes preset 0 and
 * hands values to CoreLink.applyEffect.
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

public class ModulateAmplitudeDialog
{
	static final String title = "Modulate Amplitude";

	/**
	 * Lets the static methods reach this object's listener fields; it is assigned in showDialog
	 * before updateControls first runs.
	 */
	static ModulateAmplitudeDialog instance;
	/**
	 * Must be assigned before the constructor runs, since the constructor reads frame.presetList
	 * and adds a window listener to frame.
	 */
	static PresetDialog frame;
	static String         configKey;
	/**
	 * Slots 0..9 belong to frequencyPanel0..9, slot 10 is the modulation strength percent (1..100,
	 * the range of modSlider) and slot 11 is the waveform combo index.
	 */
	public static int[]  values = new int[12];

	/**
	 * The panels are static and reused by every showDialog call: the constructor adds them to the
	 * settings panel and close removes them again.
	 */
	static IndexedSliderPanel frequencyPanel0 = new IndexedSliderPanel(0);
	static IndexedSliderPanel frequencyPanel1 = new IndexedSliderPanel(1);
	static IndexedSliderPanel frequencyPanel2 = new IndexedSliderPanel(2);
	static IndexedSliderPanel frequencyPanel3 = new IndexedSliderPanel(3);
	static IndexedSliderPanel frequencyPanel4 = new IndexedSliderPanel(4);
	static IndexedSliderPanel frequencyPanel5 = new IndexedSliderPanel(5);
	static IndexedSliderPanel frequencyPanel6 = new IndexedSliderPanel(6);
	static IndexedSliderPanel frequencyPanel7 = new IndexedSliderPanel(7);
	static IndexedSliderPanel frequencyPanel8 = new IndexedSliderPanel(8);
	static IndexedSliderPanel frequencyPanel9 = new IndexedSliderPanel(9);

	/**
	 * Kept as instance fields so close can remove exactly the objects the constructor attached.
	 */
	public ActionHandler     actionHandler = new ActionHandler();
	SliderChangeListener modelChangeListener = new SliderChangeListener();
	PresetMouseListener      mouseHandler = new PresetMouseListener();
    public  FocusHandler     focusHandler = new FocusHandler();
    DialogWindowListener    windowHandler = new DialogWindowListener();

    static JLabel initialFreqLabel = new JLabel("Initial Frequency:");
    static JLabel   finalFreqLabel = new JLabel("Final Frequency:");
    static JLabel   modStrengthLabel = new JLabel(Units.getLevelUnit() + " modulation strength:");
    static JLabel   waveformLabel = new JLabel("Waveform:");

    static JPanel        sliderPanel = new JPanel();
    static JPanel     waveformPanel = new JPanel();

    static JSlider          modSlider = new JSlider();
    static JTextField     valueField = new JTextField();
    static JComboBox  waveformCombo = new JComboBox<>();
                                StringComboModel waveformModel = new StringComboModel();

	public ModulateAmplitudeDialog()
	{
		// This key selects the preset store used by every load, save, write and delete call below.
		configKey = PresetDialog.getPresetFile(1);
		PresetDialog.loadPresets(values, configKey);

		// create the dialog...
		Container content = PresetDialog.getSettingsPanel();
			// GridLayout fills row by row, so the 16 components form 8 rows of 2: the labels, then
			// the slider and combo, then the frequency headings, then panels 0|1, 2|3 … 8|9,
			// putting even slots under "Initial Frequency" and odd slots under "Final Frequency".
			content.setLayout(new GridLayout(8, 2));

			content.add(modStrengthLabel);
			content.add(waveformLabel);

            modSlider.setPaintTicks(true);
            modSlider.setMinorTickSpacing(10);
            // One step per percent; readValueField clamps typed values to these same bounds.
            modSlider.setMinimum(1);
            modSlider.setMaximum(100);

            valueField.setHorizontalAlignment(SwingConstants.RIGHT);
            valueField.setColumns(5);

			sliderPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            sliderPanel.add(modSlider);
            sliderPanel.add(valueField);

			content.add(sliderPanel);

			waveformPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			waveformCombo.setModel(waveformModel);

			// fill the combos with string values
			// waveforms:
			waveformPanel.add(waveformCombo);
			// Item positions are the codes stored in values[11]; the selected index is written
			// back without translation.
			waveformModel.setItems(new String[] {	"Sine", "Rectangle", "Triangle",
													"Ramp Up", "Ramp Down" });			
			content.add(waveformPanel);

			content.add(initialFreqLabel);
			content.add(finalFreqLabel);
			content.add(frequencyPanel0);
			content.add(frequencyPanel1);
			content.add(frequencyPanel2);
			content.add(frequencyPanel3);
			content.add(frequencyPanel4);
			content.add(frequencyPanel5);
			content.add(frequencyPanel6);
			content.add(frequencyPanel7);
			content.add(frequencyPanel8);
			content.add(frequencyPanel9);

		// attach the event handlers to the preset dialog buttons
		PresetDialog.addButton.addActionListener(actionHandler);
		PresetDialog.deleteButton.addActionListener(actionHandler);
		PresetDialog.okButton.addActionListener(actionHandler);
		PresetDialog.cancelButton.addActionListener(actionHandler);
		frame.presetList.addMouseListener(mouseHandler);

        waveformCombo.addActionListener(actionHandler);

        // Each panel gets three listeners, and all three paths end in onValueChanged on every
        // panel, which decides by source what to store.
        frequencyPanel0.addTextActionListener(actionHandler);
        frequencyPanel0.addFocusListener(focusHandler);
        frequencyPanel0.addSliderChangeListener(modelChangeListener);

        frequencyPanel1.addTextActionListener(actionHandler);
        frequencyPanel1.addFocusListener(focusHandler);
        frequencyPanel1.addSliderChangeListener(modelChangeListener);

        frequencyPanel2.addTextActionListener(actionHandler);
        frequencyPanel2.addFocusListener(focusHandler);
        frequencyPanel2.addSliderChangeListener(modelChangeListener);

        frequencyPanel3.addTextActionListener(actionHandler);
        frequencyPanel3.addFocusListener(focusHandler);
        frequencyPanel3.addSliderChangeListener(modelChangeListener);

        frequencyPanel4.addTextActionListener(actionHandler);
        frequencyPanel4.addFocusListener(focusHandler);
        frequencyPanel4.addSliderChangeListener(modelChangeListener);

        frequencyPanel5.addTextActionListener(actionHandler);
        frequencyPanel5.addFocusListener(focusHandler);
        frequencyPanel5.addSliderChangeListener(modelChangeListener);

        frequencyPanel6.addTextActionListener(actionHandler);
        frequencyPanel6.addFocusListener(focusHandler);
        frequencyPanel6.addSliderChangeListener(modelChangeListener);

        frequencyPanel7.addTextActionListener(actionHandler);
        frequencyPanel7.addFocusListener(focusHandler);
        frequencyPanel7.addSliderChangeListener(modelChangeListener);

        frequencyPanel8.addTextActionListener(actionHandler);
        frequencyPanel8.addFocusListener(focusHandler);
        frequencyPanel8.addSliderChangeListener(modelChangeListener);

        frequencyPanel9.addTextActionListener(actionHandler);
        frequencyPanel9.addFocusListener(focusHandler);
        frequencyPanel9.addSliderChangeListener(modelChangeListener);

        valueField.addActionListener(actionHandler);
        valueField.addFocusListener(focusHandler);

        modSlider.addChangeListener(modelChangeListener);

        // Closing the window runs close(false), the same path as Cancel.
        frame.addWindowListener(windowHandler);

	}

	static void updateControls()
	{
        // Only the low three bits are used as the combo index, so the default 1 selects
        // "Rectangle".
        waveformCombo.setSelectedIndex(values[11] & 0x00000007);

        frequencyPanel0.refreshFromModel(instance.modelChangeListener);
        frequencyPanel1.refreshFromModel(instance.modelChangeListener);
        frequencyPanel2.refreshFromModel(instance.modelChangeListener);
        frequencyPanel3.refreshFromModel(instance.modelChangeListener);
        frequencyPanel4.refreshFromModel(instance.modelChangeListener);
        frequencyPanel5.refreshFromModel(instance.modelChangeListener);
        frequencyPanel6.refreshFromModel(instance.modelChangeListener);
        frequencyPanel7.refreshFromModel(instance.modelChangeListener);
        frequencyPanel8.refreshFromModel(instance.modelChangeListener);
        frequencyPanel9.refreshFromModel(instance.modelChangeListener);

        // If the value differs, this fires stateChanged, which stores it and calls updateControls
        // once more; the second pass sets an equal value, which JSlider does not report, so the
        // recursion stops.
        modSlider.setValue(values[10]);
        // The percent is scaled so that 100 maps to 0x800000: the default 50 gives 50 / 100.0 *
        // 8388608 = 4194304 before Units.formatLevel turns it into text.
        valueField.setText(Units.formatLevel((int)(values[10] / 100.0 *  0x800000)));
	}

	public static void showDialog()
	{
		// Order matters: the constructor uses frame, and updateControls below uses instance.
		frame = new PresetDialog(title, 8);
			instance = new ModulateAmplitudeDialog();

		// defaults
		values[ 0] = 220;
		values[ 1] = 220;
		values[ 2] = 440;
		values[ 3] = 440;
		values[ 4] =   0;
		values[ 5] =   0;
		values[ 6] =   0;
		values[ 7] =   0;
		values[ 8] =   0;
		values[ 9] =   0;
		values[10] =  50; // Modulation Strength (percentage)
        values[11] =   1; // Waveform (0=Sine, 1=Rectangle, 2=Triangle, 3=Ramp Up, 4=Ramp Down)

		// load last-used values
		values = PresetDialog.loadPreset(0, values, configKey);

		updateControls();

        // Shown last, so the window opens with the loaded values already in the controls.
        frame.setVisible(true);
	}

	// clean-up: used by the OK, Cancel and window-closing handlers
	static void close(boolean save)
	{
		// get the current waveform selection...
		values[11] = waveformCombo.getSelectedIndex();

		// disconnect our event objects
        waveformCombo.removeActionListener(instance.actionHandler);

        // The components are static and reused, so without this removal each later showDialog
        // would stack another set of handlers on them.
        frequencyPanel0.removeTextActionListener(instance.actionHandler);
        frequencyPanel0.removeSliderChangeListener(instance.modelChangeListener);
        frequencyPanel0.removeFocusListener(instance.focusHandler);

        frequencyPanel1.removeTextActionListener(instance.actionHandler);
        frequencyPanel1.removeSliderChangeListener(instance.modelChangeListener);
        frequencyPanel1.removeFocusListener(instance.focusHandler);

        frequencyPanel2.removeTextActionListener(instance.actionHandler);
        frequencyPanel2.removeSliderChangeListener(instance.modelChangeListener);
        frequencyPanel2.removeFocusListener(instance.focusHandler);

        frequencyPanel3.removeTextActionListener(instance.actionHandler);
        frequencyPanel3.removeSliderChangeListener(instance.modelChangeListener);
        frequencyPanel3.removeFocusListener(instance.focusHandler);

        frequencyPanel4.removeTextActionListener(instance.actionHandler);
        frequencyPanel4.removeSliderChangeListener(instance.modelChangeListener);
        frequencyPanel4.removeFocusListener(instance.focusHandler);

        frequencyPanel5.removeTextActionListener(instance.actionHandler);
        frequencyPanel5.removeSliderChangeListener(instance.modelChangeListener);
        frequencyPanel5.removeFocusListener(instance.focusHandler);

        frequencyPanel6.removeTextActionListener(instance.actionHandler);
        frequencyPanel6.removeSliderChangeListener(instance.modelChangeListener);
        frequencyPanel6.removeFocusListener(instance.focusHandler);

        frequencyPanel7.removeTextActionListener(instance.actionHandler);
        frequencyPanel7.removeSliderChangeListener(instance.modelChangeListener);
        frequencyPanel7.removeFocusListener(instance.focusHandler);

        frequencyPanel8.removeTextActionListener(instance.actionHandler);
        frequencyPanel8.removeSliderChangeListener(instance.modelChangeListener);
        frequencyPanel8.removeFocusListener(instance.focusHandler);

        frequencyPanel9.removeTextActionListener(instance.actionHandler);
        frequencyPanel9.removeSliderChangeListener(instance.modelChangeListener);
        frequencyPanel9.removeFocusListener(instance.focusHandler);

        valueField.removeActionListener(instance.actionHandler);
        modSlider.removeChangeListener(instance.modelChangeListener);
        valueField.removeFocusListener(instance.focusHandler);

		Container content = PresetDialog.getSettingsPanel();

		// Taking the static components out of the shared panel lets the next constructor add them
		// again without leftovers from this session.
		content.remove(modStrengthLabel);
		content.remove(waveformLabel);
		content.remove(sliderPanel);
		content.remove(waveformPanel);
		content.remove(initialFreqLabel);
		content.remove(finalFreqLabel);
		content.remove(frequencyPanel0);
		content.remove(frequencyPanel1);
		content.remove(frequencyPanel2);
		content.remove(frequencyPanel3);
		content.remove(frequencyPanel4);
		content.remove(frequencyPanel5);
		content.remove(frequencyPanel6);
		content.remove(frequencyPanel7);
		content.remove(frequencyPanel8);
		content.remove(frequencyPanel9);

		PresetDialog.addButton.removeActionListener(instance.actionHandler);
		PresetDialog.deleteButton.removeActionListener(instance.actionHandler);
		PresetDialog.okButton.removeActionListener(instance.actionHandler);
		PresetDialog.cancelButton.removeActionListener(instance.actionHandler);
		PresetDialog.listPanel.removeAll();
		frame.presetList.removeMouseListener(instance.mouseHandler);

        frame.removeWindowListener(instance.windowHandler);

		// destroy the dialog
		frame.dispose();

		// repaint the main window regardless
		MainFrame.instance.repaint();

		// that's all... unless we're supposed to apply
		// these settings and continue
		if(save)
		{
			// Sets the Undo menu caption for this edit before the effect is applied.
			UndoRedo.setEditName("Modulate Amplitude");
			// Slot 0 is the one showDialog reloads as the last-used settings, so OK stores the
			// current values there.
			PresetDialog.writePreset(0, values, "", configKey);
			CoreLink.applyEffect(402653196, values, true);
		}
	}

	/**
	 * The inverse of the conversion in updateControls: a raw level of 4194304 gives 4194304 * 100
	 * / 8388608 = 50. Text that fails to parse keeps the old percent, and updateControls then
	 * rewrites the field from the clamped integer percent.
	 */
	static void readValueField()
	{
		// read strength value (float to integer)
		try { values[10] = (int)Math.round(Units.toRawLevel(Double.valueOf(valueField.getText()).doubleValue()) * 100.0 / 0x800000); }
		catch (NumberFormatException ex) {}

		if (values[10] > modSlider.getMaximum()) values[10] = modSlider.getMaximum();
		if (values[10] < modSlider.getMinimum()) values[10] = modSlider.getMinimum();

		updateControls();
	}

	// close the DIALOG as though the CANCEL button
	// had been clicked...
	class DialogWindowListener extends WindowAdapter { public void windowClosing(WindowEvent e)
	{
		// Only the dialog's own window triggers a cancel.
		if(e.getSource() == frame) close(false);
	} }

	// keeps sliders and text fields in step with the stored values
	class SliderChangeListener implements ChangeListener
	{
		/**
		 * modSlider changes go to slot 10; any other source is passed to every frequency panel,
		 * and each checks whether it owns the source.
		 */
		public void stateChanged(ChangeEvent e)
		{
			Object src = e.getSource();

			if(src == modSlider)
			{
				values[10] = modSlider.getValue();
				updateControls();
			}
			else
			{
                frequencyPanel0.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel1.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel2.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel3.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel4.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel5.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel6.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel7.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel8.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel9.onValueChanged(src, instance.modelChangeListener);
            }
		}
	}

	/**
	 * Dispatches by event source: the four PresetDialog buttons, the strength field, the waveform
	 * combo, and otherwise the frequency text fields.
	 */
	class ActionHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// command buttons:
			// ADD = save new/updated preset
			// DELETE = delete preset
			// OK & Cancel = close dialog
			Object src = e.getSource();

			if(src == PresetDialog.okButton)
			{
				// close(true) saves and applies; close(false) below only tears the dialog down.
				close(true);
			}
			else if(src == PresetDialog.cancelButton)
			{
				close(false);
			}
			else if(src == PresetDialog.addButton)
			{
				PresetDialog.savePreset(values, configKey);
			}
			else if(src == PresetDialog.deleteButton)
			{
				PresetDialog.deletePreset(frame.presetList.getSelectedIndex(), values, configKey);
			}
            else if(src == valueField)
			{
				readValueField();
			}
			else if(src == waveformCombo)
			{
				// Stored at once, and close reads the combo again before tearing down.
				values[11] = waveformCombo.getSelectedIndex();
			}
			else
			{
                frequencyPanel0.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel1.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel2.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel3.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel4.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel5.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel6.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel7.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel8.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel9.onValueChanged(src, instance.modelChangeListener);
            }

		}
	}

        // needed to capture changes in text fields...
        class FocusHandler extends FocusAdapter
        {
                /**
                 * Commits typed text when a field loses focus, so leaving a field without pressing
                 * Enter still updates values.
                 */
                public void focusLost(FocusEvent e)
                {
                        Object src = e.getSource();

			if(src == valueField)
			{
				readValueField();
			}
			else
			{
                frequencyPanel0.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel1.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel2.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel3.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel4.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel5.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel6.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel7.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel8.onValueChanged(src, instance.modelChangeListener);
                frequencyPanel9.onValueChanged(src, instance.modelChangeListener);
            }
                }
        }

	// a double-click on the preset list loads the selected preset
	class PresetMouseListener extends MouseAdapter { public void mouseClicked(MouseEvent e)
	{
		// A single click only selects; loading needs a double click on the preset list.
		if (e.getSource() == frame.presetList && e.getClickCount() == 2)
		{
			int selected = frame.presetList.getSelectedIndex();

			// getSelectedIndex returns -1 when nothing is selected, so no preset is loaded then.
			if(selected >= 0)
			{
				values = PresetDialog.loadPreset(selected, values, configKey);
				updateControls();
   				}
		}
	} }

}
