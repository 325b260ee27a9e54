/*
 * Runs a preset-backed dialog holding one threshold level, which can be previewed and which on OK
 * is stored as preset 0 and applied through the core. show creates the PresetDialog first because
 * the constructor builds a settings panel and attaches listeners to that dialog. The slider, the
 * text field and the preset list write into settings[0] and set dirty, and commitThreshold reads
 * dirty to skip regenerating a preview that is already current. close detaches the listeners from
 * the shared static buttons and removes the panel, so the next show starts from an empty dialog.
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

/**
 *  This class is responsible for the threshold dialog. The threshold level
 * can be set with a slider or typed into a text field, and previewed before
 * it is applied.
 * 
 */
public class ThresholdDialog {

	final static String title = "Threshold";
	static ThresholdDialog instance;
	static PresetDialog dialog;
	static String settingsKey;
	static int settings[] = new int[1];

	/**
	 * True while the preview does not match settings; the constructor sets it, so the first
	 * preview is always generated.
	 */
	boolean dirty;

	ActionHandler actionHandler = new ActionHandler();
	SliderChangeListener sliderListener = new SliderChangeListener();
	PresetClickListener mouseHandler = new PresetClickListener(this);
	FocusLostHandler focusHandler = new FocusLostHandler();
	WindowCloseListener windowHandler = new WindowCloseListener();	

	static JPanel panel;
	static JSlider slider = new JSlider();
	static JTextField valueField = new JTextField();
	
	public ThresholdDialog() {
		dirty = true;
		settingsKey = PresetDialog.getPresetFile(2);
		PresetDialog.loadPresets(settings, settingsKey);

		// Add components to dialog
		panel = PresetDialog.addSettingsPanel(new JPanel());
		slider.setPaintTicks(true);
		slider.setMinorTickSpacing(2500);
		// These slider bounds also serve as the clamping range in applyTextValue.
		slider.setMinimum(100);
		slider.setMaximum(100000);
		panel.add(slider);
		valueField.setHorizontalAlignment(JTextField.RIGHT);
		valueField.setColumns(6);
		panel.add(valueField);
		panel.add(new JLabel(Units.getLevelUnit() + " threshold"));

		// Add listeners
		PresetDialog.previewButton.addActionListener(actionHandler);
		PresetDialog.okButton.addActionListener(actionHandler);
		PresetDialog.cancelButton.addActionListener(actionHandler);
		valueField.addActionListener(actionHandler);
		valueField.addFocusListener(focusHandler);
		dialog.presetList.addMouseListener(mouseHandler);
		slider.addChangeListener(sliderListener);
		dialog.addWindowListener(windowHandler);
	}
	
	static void refreshControls() {
		slider.setValue(settings[0]);
		valueField.setText(Units.formatLevel(settings[0]));
	}
	
	public static void show() {
		dialog = new PresetDialog("Threshold", 1);
		instance = new ThresholdDialog();
		
		// Apply default value to parameters
		settings[0] = 1000;
		// The default 1000 goes into the array that loadPreset receives, and the array it returns
		// replaces settings.
		settings = PresetDialog.loadPreset(0, settings, settingsKey);

		// Refresh gui
		refreshControls();
		dialog.setVisible(true);
	}
	
	static void close(boolean isOk) {
		// Remove listeners
		slider.removeChangeListener(instance.sliderListener);
		valueField.removeActionListener(instance.actionHandler);
		valueField.removeFocusListener(instance.focusHandler);
		PresetDialog.previewButton.removeActionListener(instance.actionHandler);
		PresetDialog.okButton.removeActionListener(instance.actionHandler);
		PresetDialog.cancelButton.removeActionListener(instance.actionHandler);
		
		// Shut down gui
		PresetDialog.removeSettingsPanel(panel, dialog);
		PresetDialog.listPanel.removeAll();
		dialog.presetList.removeMouseListener(instance.mouseHandler);
		dialog.removeWindowListener(instance.windowHandler);
		dialog.dispose();
		MainFrame.instance.repaint();
		
		// Call command
		if (isOk) {
			UndoRedo.setEditName("Threshold");
			PresetDialog.writePreset(0, settings, "", settingsKey);
			CoreLink.applyEffect(402653185, settings, true);
		}
	}

	public void commitThreshold() {
		// The buttons stay disabled while the preview is generated, so OK, Cancel or Preview
		// cannot start during it, and they are enabled again whatever the result.
		PresetDialog.setButtonsEnabled(false);
		int result = 1;
		// If nothing changed since the last preview, result stays 1 and the last preview is played
		// without regenerating the preview. A status other than 1 leaves dirty set, so the next
		// click tries again.
		if (dirty) result = CoreLink.generatePreview(402653185, settings);
		if (result == 1) {
			CoreLink.playPreview();
			dirty = false;
		}
		PresetDialog.setButtonsEnabled(true);
	}
	
	public static void applyTextValue() {
		try {
			// Unparsable text leaves the old level in place. focusLost also calls this method, so
			// leaving the field commits the text just as Enter does.
			settings[0] = Units.toRawLevel(Double.valueOf(valueField.getText()));
		}
		catch (NumberFormatException e) {
			// ignore;
		}
		
		// Adjust borders
		if (settings[0] > slider.getMaximum()) settings[0] = slider.getMaximum();
		if (settings[0] < slider.getMinimum()) settings[0] = slider.getMinimum();
		refreshControls();
		// dirty is set even when the text did not parse or the level did not change.
		instance.dirty = true;
	}
	
	class WindowCloseListener extends WindowAdapter {
		
		public void windowClosing(WindowEvent e) {
			if (e.getSource() == dialog) close(false);
		}
	}
	
	class SliderChangeListener implements ChangeListener {
		
		public void stateChanged(ChangeEvent e) {
			if (e.getSource() == slider) {
				settings[0] = slider.getValue();
				refreshControls();
				// Slider changes, including those caused by refreshControls, mark the preview as
				// out of date.
				instance.dirty = true;
			}
		}
	}
	
	class ActionHandler implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			Object o = e.getSource();
			if (o == PresetDialog.previewButton) commitThreshold();
			else if (o == PresetDialog.okButton) close(true);
			else if (o == PresetDialog.cancelButton) close(false);
			else if (o == valueField) applyTextValue();
		}
	}
	
	class FocusLostHandler extends FocusAdapter {
		
		public void focusLost(FocusEvent e) {
			if (e.getSource() == valueField) applyTextValue();
		}
	}
	
	/**
	 * The class is static, so it keeps an explicit reference to the dialog whose dirty flag it
	 * sets.
	 */
	static class PresetClickListener extends MouseAdapter {
		private final ThresholdDialog owner;
		
		PresetClickListener(ThresholdDialog owner) {
			this.owner = owner;
		}
		
		public void mouseClicked(MouseEvent e) {
			if (e.getSource() == dialog.presetList) {
				if (e.getClickCount() == 2) {
					int pos = dialog.presetList.getSelectedIndex();
					if (pos >= 0) {
						settings = PresetDialog.loadPreset(pos, settings, settingsKey);
						refreshControls();
						owner.dirty = true;
					}
				}
			}
		}
	}
}
