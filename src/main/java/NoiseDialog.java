/*
 * Shows a preset-backed dialog that sets a track length and a noise type, then on OK stores the
 * settings as preset 0 and passes them to the core to generate noise. show builds a new
 * PresetDialog before it constructs the instance, because the constructor attaches listeners to
 * that dialog's preset list and adds the static controls to the shared settings panel. The slider,
 * the text field and the preset list all write into the shared settings array, with index 10
 * holding the length and index 11 the type, and refreshControls copies the array back into the
 * controls. close must undo every listener and component that was added, since the controls and
 * the OK and Cancel buttons are static and are reused by the next show.
 */
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *  This class implements the dialog for generating noise. No preview
 * function is available.
 * 
 */
public class NoiseDialog {
	static NoiseDialog instance;
	static PresetDialog dialog;
	static String settingsKey;
	/**
	 * Only indexes 10 and 11 are read or written here, but the whole array is passed to the preset
	 * store and to the core.
	 */
	public static int settings[] = new int[12];
	
	public ActionHandler actionHandler = new ActionHandler();
	SliderChangeListener sliderListener = new SliderChangeListener();
	PresetClickListener mouseHandler = new PresetClickListener();
	WindowCloseListener windowHandler = new WindowCloseListener();
	
	static JLabel tracklengthLabel = new JLabel("Tracklength:");
	static JLabel typeLabel = new JLabel("Type:");
	static JPanel sliderPanel = new JPanel();
	static JPanel comboPanel = new JPanel();
	static JSlider slider = new JSlider();
	static JTextField valueField = new JTextField();
	static JComboBox noiseCombo = new JComboBox();
	StringComboModel noiseModel = new StringComboModel();
		
	public NoiseDialog() {
		// Load parameter defaults
		settingsKey = PresetDialog.getPresetFile(0);
		PresetDialog.loadPresets(settings, settingsKey);
		
		// Assemble user interface
		Container container = PresetDialog.getSettingsPanel();
		container.setLayout(new GridLayout(2, 2));
		container.add(tracklengthLabel);
		container.add(typeLabel);
		slider.setPaintTicks(true);
		slider.setMinorTickSpacing(50000);
		// These slider bounds also serve as the clamping range in applyTextValue.
		slider.setMinimum(10000);
		slider.setMaximum(1000000);
		valueField.setHorizontalAlignment(JTextField.RIGHT);
		valueField.setColumns(5);
		sliderPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		sliderPanel.add(slider);
		sliderPanel.add(valueField);
		container.add(sliderPanel);
		comboPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		noiseCombo.setModel(noiseModel);
		noiseModel.setItems(new String[] {"white noise", "pink noise", "brown noise"});
		container.add(comboPanel);
		// The combo is disabled, so its index only changes when refreshControls applies a loaded
		// preset; close still copies it back into settings[11].
		noiseCombo.setEnabled(false);
		comboPanel.add(noiseCombo);
		
		// Add listeners
		PresetDialog.okButton.addActionListener(actionHandler);
		PresetDialog.cancelButton.addActionListener(actionHandler);
		dialog.presetList.addMouseListener(mouseHandler);
		noiseCombo.addActionListener(actionHandler);
		valueField.addActionListener(actionHandler);
		slider.addChangeListener(sliderListener);

		dialog.addWindowListener(windowHandler);
	}
	
	static void refreshControls() {
		// Only the low three bits of index 11 choose the entry, so a flag such as 0x1000 does not
		// reach setSelectedIndex; for example 0x1002 selects index 2.
		noiseCombo.setSelectedIndex(settings[11] & 0x0007);
		// Calling this from the slider's own change handler does not loop, because JSlider fires a
		// change event only when the value actually changes.
		slider.setValue(settings[10]);
		valueField.setText(Units.formatDisplayTime(settings[10]));
	}
		
	public static void show() {
		dialog = new PresetDialog("Generate Noise", 2);
		instance = new NoiseDialog();
		
		// Apply default value to parameters
		settings[10] = 50000;
		settings[11] = 0;
		settings = PresetDialog.loadPreset(0, settings, settingsKey);

		// Refresh gui
		refreshControls();
		dialog.setVisible(true);
	}
	
	static void close(boolean isOk) {
		// Remove listeners
		settings[11] = noiseCombo.getSelectedIndex();
		noiseCombo.removeActionListener(instance.actionHandler);
		valueField.removeActionListener(instance.actionHandler);
		slider.removeChangeListener(instance.sliderListener);
		
		// Shut down gui
		Container container = PresetDialog.getSettingsPanel();
		container.remove(tracklengthLabel);
		container.remove(typeLabel);
		container.remove(sliderPanel);
		container.remove(comboPanel);
		PresetDialog.okButton.removeActionListener(instance.actionHandler);
		PresetDialog.cancelButton.removeActionListener(instance.actionHandler);
		PresetDialog.listPanel.removeAll();
		dialog.presetList.removeMouseListener(instance.mouseHandler);
		dialog.removeWindowListener(instance.windowHandler);
		dialog.dispose();
		MainFrame.instance.repaint();
		
		// If OK -> generate noise
		if (isOk) {
			PresetDialog.writePreset(0, settings, "", settingsKey);
			// The preset is written before 0x1000 is ORed into index 11, so the stored preset
			// keeps only the type while the core receives the flag as well.
			settings[11] |= 0x1000;
			CoreLink.applyEffect(167772165, settings, true);
		}
		
	}

	static void applyTextValue() {
		try {
			// If the text does not parse, settings[10] keeps its previous value, and
			// refreshControls below rewrites the field with that value.
			settings[10] = Units.toRawTime(Double.valueOf(valueField.getText()));
		}
		catch (NumberFormatException e) {
			// ignore;
		}
		
		// Adjust range
		if (settings[10] > slider.getMaximum()) settings[10] = slider.getMaximum();
		if (settings[10] < slider.getMinimum()) settings[10] = slider.getMinimum();
		refreshControls();
	}
	
	class WindowCloseListener extends WindowAdapter {
		
		public void windowClosing(WindowEvent e) {
			if (e.getSource() == dialog) close(false);
		}
	}
	
	class SliderChangeListener implements ChangeListener {
		
		public void stateChanged(ChangeEvent e) {
			if (e.getSource() == slider) {
				settings[10] = slider.getValue();
				refreshControls();
			}
		}
	}
	
	class ActionHandler implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			Object o = e.getSource();
			if (o == PresetDialog.okButton) close(true);
			else if (o == PresetDialog.cancelButton) close(false);
			else if (o == valueField) applyTextValue();
			else if (o == noiseCombo) settings[11] = noiseCombo.getSelectedIndex();
		}
	}
	
	class PresetClickListener extends MouseAdapter {
		
		public void mouseClicked(MouseEvent e) {
			if (e.getSource() == dialog.presetList) {
				if (e.getClickCount() == 2) {
					int pos = dialog.presetList.getSelectedIndex();
					// getSelectedIndex returns -1 when no preset is selected, so a double-click on
					// an empty area loads nothing.
					if (pos >= 0) {
						settings = PresetDialog.loadPreset(
							pos, settings, settingsKey
						);
						refreshControls();
					}
				}
			}
		}
	}
}
