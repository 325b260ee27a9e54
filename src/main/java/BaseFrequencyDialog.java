/*
 * Runs a preset-backed dialog that edits two integers for an effect: settings[0] holds mode bits
 * picked by the fast and smooth radio buttons, and settings[1] holds a frequency kept between 5
 * and 500. open must run first, because it creates the shared PresetDialog frame that the
 * constructor hangs its panels and listeners on, and then loads preset slot 0 over the defaults.
 * The slider, the text field and the buttons all write into the static settings array and mark it
 * dirty, and refreshControls copies the array back onto the controls. Preview sends the settings
 * through CoreLink only when they are dirty, and close with apply stores them in slot 0 and
 * applies the effect.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BaseFrequencyDialog {
	final static String title = "Double Frequency";
	
	static BaseFrequencyDialog instance;
	static PresetDialog frame;
	/**
	 * Handed to PresetDialog's load and save calls; index 0 holds the mode bits and index 1 the
	 * frequency.
	 */
	static int[] settings = new int[2];
	
	static JSlider frequencySlider = new JSlider();
	static JTextField frequencyField = new JTextField();
	
	static JRadioButton fastButton = new JRadioButton("fast");
	static JRadioButton smoothButton = new JRadioButton("smooth");
	static JLabel baseLabel = new JLabel("base frequency");
	
	static JPanel sliderPanel;
	static JPanel fastPanel;
	static JPanel smoothPanel;
	
	/**
	 * Set by every edit and cleared only after a successful preview, so apply skips regenerating a
	 * preview that has not changed.
	 */
	boolean dirty = true;
	
	static String settingsKey;
	
	ChangeListener sliderListener = new SliderListener();
	FieldFocusListener focusListener = new FieldFocusListener(this);

	ActionListener actionListener = new ButtonActionListener();
	MouseListener mouseListener = new ListDoubleClickListener();
	WindowAdapter windowListener = new WindowCloseListener();
	
	/**
	 * Relies on open having assigned the static frame first, because the preset list and window
	 * listeners are attached to it.
	 */
	public BaseFrequencyDialog() {
		settingsKey = PresetDialog.getPresetFile(3);
		// Fills settings from the preset store named by settingsKey; open then overwrites them
		// with its defaults and slot 0.
		PresetDialog.loadPresets(settings, settingsKey);
		
		fastPanel = PresetDialog.addSettingsPanel(new JPanel());
		fastPanel.add(fastButton);
		smoothPanel = PresetDialog.addSettingsPanel(new JPanel());
		smoothPanel.add(smoothButton);
		
		sliderPanel = PresetDialog.addSettingsPanel(new JPanel());
		
		// The 5 to 500 range is also the clamp range that commitFieldText applies to typed values.
		frequencySlider.setPaintTicks(true);
		frequencySlider.setMinorTickSpacing(25);
		frequencySlider.setMinimum(5);
		frequencySlider.setMaximum(500);
		sliderPanel.add(frequencySlider);
		
		frequencyField.setHorizontalAlignment(SwingConstants.RIGHT);
		frequencyField.setColumns(6);
		sliderPanel.add(frequencyField);
		
		sliderPanel.add(baseLabel);
		
		// Listen to actions
		fastButton.addActionListener(actionListener);
		smoothButton.addActionListener(actionListener);
		PresetDialog.previewButton.addActionListener(actionListener);
		PresetDialog.okButton.addActionListener(actionListener);
		PresetDialog.cancelButton.addActionListener(actionListener);
		PresetDialog.addButton.addActionListener(actionListener);
		PresetDialog.deleteButton.addActionListener(actionListener);
		frequencyField.addActionListener(actionListener);
		frequencyField.addFocusListener(focusListener);
		
		frame.presetList.addMouseListener(mouseListener);
		frequencySlider.addChangeListener(sliderListener);
		frame.addWindowListener(windowListener);
	}
	
	public static void open() {
			frame = new PresetDialog(title, 3);
			instance = new BaseFrequencyDialog();
			// These defaults, mode 1 (fast) and frequency 60, are passed into loadPreset, and the
			// array it returns is used from here on.
			settings[0] = 1;
			settings[1] = 60;
			settings = PresetDialog.loadPreset(0, settings, settingsKey);
			refreshControls();
			
			frame.setVisible(true);
	}
	
	static void close(boolean apply) {
		// The controls are static and reused by every opening, so the listeners the next
		// constructor adds would stack on top of these unless they are removed here.
		frequencySlider.removeChangeListener(instance.sliderListener);
		fastButton.removeActionListener(instance.actionListener);
		smoothButton.removeActionListener(instance.actionListener);
		PresetDialog.previewButton.removeActionListener(instance.actionListener);
		PresetDialog.okButton.removeActionListener(instance.actionListener);
		PresetDialog.cancelButton.removeActionListener(instance.actionListener);
		PresetDialog.addButton.removeActionListener(instance.actionListener);
		PresetDialog.deleteButton.removeActionListener(instance.actionListener);
		frequencyField.removeActionListener(instance.actionListener);
		frequencyField.removeFocusListener(instance.focusListener);

		PresetDialog.removeSettingsPanel(fastPanel, frame);
		PresetDialog.removeSettingsPanel(smoothPanel, frame);
		PresetDialog.removeSettingsPanel(sliderPanel, frame);
		PresetDialog.listPanel.removeAll();
		
		frame.presetList.removeMouseListener(instance.mouseListener);
		frame.removeWindowListener(instance.windowListener);

		frame.dispose();
		MainFrame.instance.repaint();
		
		// Slot 0 is the slot open loads, so the applied values come back the next time the dialog
		// opens.
		if (apply) {
			UndoRedo.setEditName(BaseFrequencyDialog.title);
			PresetDialog.writePreset(0, settings, "", settingsKey);
			CoreLink.applyEffect(402653198, settings, true);
		}
	}

	static void refreshControls() {
		// Only the bit with value 2 selects smooth; any other mode value, including the default 1,
		// shows fast.
		if ((settings[0] & 2) == 2) {
			fastButton.setSelected(false);
			smoothButton.setSelected(true);
		}
		else {
			fastButton.setSelected(true);
			smoothButton.setSelected(false);
		}
		
		// setValue fires the slider's change listener only when the value differs, so the nested
		// call back into refreshControls finds the slider already matching and stops there.
		frequencySlider.setValue(settings[1]);
		frequencyField.setText(String.valueOf(settings[1]));
	}
	
	public void apply() {
		int retval;

		PresetDialog.setButtonsEnabled(false);
		
		// Starting at 1 means a clean state skips generatePreview but still plays the preview.
		retval = 1;
		if (dirty) {
			retval = CoreLink.generatePreview(402653198, settings);
		}
		// Any other return value leaves dirty set, so the next preview tries again.
		if (retval == 1) {
			CoreLink.playPreview();
			dirty = false;
		}
		
		PresetDialog.setButtonsEnabled(true);
	}
	
	public void commitFieldText() {
		try {
			// Parses the text as a double and truncates it, so "72.9" becomes 72; text that does
			// not parse leaves the previous frequency in place.
			settings[1] = (int)Double.valueOf(frequencyField.getText()).doubleValue();
		}
		catch (NumberFormatException nfe) {}
		// Clamps to the slider range, so 1000 becomes 500 and 2 becomes 5, before refreshControls
		// rewrites the field with the result.
		if (settings[1] > frequencySlider.getMaximum()) settings[1] = frequencySlider.getMaximum();
		if (settings[1] < frequencySlider.getMinimum()) settings[1] = frequencySlider.getMinimum();
		refreshControls();
		
		dirty = true;
	}
	
	class ListDoubleClickListener extends MouseAdapter {
		public void mouseClicked(MouseEvent event) {
			if ((event.getSource() == frame.presetList) && (event.getClickCount() == 2)) {
				int index = frame.presetList.getSelectedIndex();
				// A negative index means nothing is selected, so no preset is loaded.
				if (index >= 0) {
					settings = PresetDialog.loadPreset(index, settings, settingsKey);
					refreshControls();
				}
			}
		}
	}
	
	class SliderListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			if (e.getSource() == frequencySlider) {
				settings[1] = frequencySlider.getValue();
				refreshControls();
				dirty = true;
			}
		}
	}
	
	class ButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			Object src = event.getSource();
			
			if (src == PresetDialog.previewButton)
				apply();
			else if (src == PresetDialog.okButton) {
				close(true);
			}
			else if (src == PresetDialog.cancelButton){
				close(false);
			}
			else if (src == PresetDialog.addButton)
				PresetDialog.savePreset(settings, settingsKey);
			else if (src == PresetDialog.deleteButton)
				PresetDialog.deletePreset(frame.presetList.getSelectedIndex(), settings, settingsKey);
			else if (src == frequencyField)
				commitFieldText();
			else if (src == fastButton) {
				// Clears the two low mode bits, sets 1 and keeps the higher bits: 7 becomes 4 + 1
				// = 5.
				settings[0] =  (settings[0] & ~3) + 1;
				dirty = true;
				refreshControls();
			}
			else if (src == smoothButton) {
				// Same masking with 2, so 5 becomes 4 + 2 = 6, which refreshControls shows as
				// smooth.
				settings[0] =  (settings[0] & ~3) + 2;
				dirty = true;
				refreshControls();
			}
		}
	}
	
	class WindowCloseListener extends WindowAdapter {
		public void windowClosing(WindowEvent event) {
			Object src = event.getSource();
			
			// Closing the window counts as cancel: nothing is saved or applied.
			if (src == frame)
				close(false);
		}
	}
	
	static class FieldFocusListener extends FocusAdapter {
		private final BaseFrequencyDialog outer;
		
		FieldFocusListener(BaseFrequencyDialog outer) {
			this.outer = outer;
		}
		
		/**
		 * Commits the typed text when the user leaves the field without pressing Enter, so the
		 * value is not lost.
		 */
		public void focusLost(FocusEvent fe){
			Object src = fe.getSource();
			
			if (src == frequencyField)
				outer.commitFieldText();
		}
	}
}
