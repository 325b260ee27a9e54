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

	static ModulateAmplitudeDialog instance;
	static PresetDialog frame;
	static String         configKey;
	public static int[]  values = new int[12];

	static IndexedSliderPanel envelopePanel0 = new IndexedSliderPanel(0);
	static IndexedSliderPanel envelopePanel1 = new IndexedSliderPanel(1);
	static IndexedSliderPanel envelopePanel2 = new IndexedSliderPanel(2);
	static IndexedSliderPanel envelopePanel3 = new IndexedSliderPanel(3);
	static IndexedSliderPanel envelopePanel4 = new IndexedSliderPanel(4);
	static IndexedSliderPanel envelopePanel5 = new IndexedSliderPanel(5);
	static IndexedSliderPanel envelopePanel6 = new IndexedSliderPanel(6);
	static IndexedSliderPanel envelopePanel7 = new IndexedSliderPanel(7);
	static IndexedSliderPanel envelopePanel8 = new IndexedSliderPanel(8);
	static IndexedSliderPanel envelopePanel9 = new IndexedSliderPanel(9);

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
		configKey = PresetDialog.getPresetFile(1);
		PresetDialog.loadPresets(values, configKey);

		// create the dialog...
		Container content = PresetDialog.getSettingsPanel();
			content.setLayout(new GridLayout(8, 2));

			content.add(modStrengthLabel);
			content.add(waveformLabel);

            modSlider.setPaintTicks(true);
            modSlider.setMinorTickSpacing(10);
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
			waveformModel.setItems(new String[] {	"Sine", "Rectangle", "Triangle",
													"Ramp Up", "Ramp Down" });			
			content.add(waveformPanel);

			content.add(initialFreqLabel);
			content.add(finalFreqLabel);
			content.add(envelopePanel0);
			content.add(envelopePanel1);
			content.add(envelopePanel2);
			content.add(envelopePanel3);
			content.add(envelopePanel4);
			content.add(envelopePanel5);
			content.add(envelopePanel6);
			content.add(envelopePanel7);
			content.add(envelopePanel8);
			content.add(envelopePanel9);

		// attach the event handlers to the preset dialog buttons
		PresetDialog.addButton.addActionListener(actionHandler);
		PresetDialog.deleteButton.addActionListener(actionHandler);
		PresetDialog.okButton.addActionListener(actionHandler);
		PresetDialog.cancelButton.addActionListener(actionHandler);
		frame.presetList.addMouseListener(mouseHandler);

        waveformCombo.addActionListener(actionHandler);

        envelopePanel0.addTextActionListener(actionHandler);
        envelopePanel0.addFocusListener(focusHandler);
        envelopePanel0.addSliderChangeListener(modelChangeListener);

        envelopePanel1.addTextActionListener(actionHandler);
        envelopePanel1.addFocusListener(focusHandler);
        envelopePanel1.addSliderChangeListener(modelChangeListener);

        envelopePanel2.addTextActionListener(actionHandler);
        envelopePanel2.addFocusListener(focusHandler);
        envelopePanel2.addSliderChangeListener(modelChangeListener);

        envelopePanel3.addTextActionListener(actionHandler);
        envelopePanel3.addFocusListener(focusHandler);
        envelopePanel3.addSliderChangeListener(modelChangeListener);

        envelopePanel4.addTextActionListener(actionHandler);
        envelopePanel4.addFocusListener(focusHandler);
        envelopePanel4.addSliderChangeListener(modelChangeListener);

        envelopePanel5.addTextActionListener(actionHandler);
        envelopePanel5.addFocusListener(focusHandler);
        envelopePanel5.addSliderChangeListener(modelChangeListener);

        envelopePanel6.addTextActionListener(actionHandler);
        envelopePanel6.addFocusListener(focusHandler);
        envelopePanel6.addSliderChangeListener(modelChangeListener);

        envelopePanel7.addTextActionListener(actionHandler);
        envelopePanel7.addFocusListener(focusHandler);
        envelopePanel7.addSliderChangeListener(modelChangeListener);

        envelopePanel8.addTextActionListener(actionHandler);
        envelopePanel8.addFocusListener(focusHandler);
        envelopePanel8.addSliderChangeListener(modelChangeListener);

        envelopePanel9.addTextActionListener(actionHandler);
        envelopePanel9.addFocusListener(focusHandler);
        envelopePanel9.addSliderChangeListener(modelChangeListener);

        valueField.addActionListener(actionHandler);
        valueField.addFocusListener(focusHandler);

        modSlider.addChangeListener(modelChangeListener);

        frame.addWindowListener(windowHandler);

	}

	static void updateControls()
	{
        waveformCombo.setSelectedIndex(values[11] & 0x00000007);

        envelopePanel0.refreshFromModel(instance.modelChangeListener);
        envelopePanel1.refreshFromModel(instance.modelChangeListener);
        envelopePanel2.refreshFromModel(instance.modelChangeListener);
        envelopePanel3.refreshFromModel(instance.modelChangeListener);
        envelopePanel4.refreshFromModel(instance.modelChangeListener);
        envelopePanel5.refreshFromModel(instance.modelChangeListener);
        envelopePanel6.refreshFromModel(instance.modelChangeListener);
        envelopePanel7.refreshFromModel(instance.modelChangeListener);
        envelopePanel8.refreshFromModel(instance.modelChangeListener);
        envelopePanel9.refreshFromModel(instance.modelChangeListener);

        modSlider.setValue(values[10]);
        valueField.setText(Units.formatLevel((int)(values[10] / 100.0 *  0x800000)));
	}

	public static void showDialog()
	{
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

        frame.setVisible(true);
	}

	// clean-up: used by the OK, Cancel and window-closing handlers
	static void close(boolean save)
	{
		// get the current waveform selection...
		values[11] = waveformCombo.getSelectedIndex();

		// disconnect our event objects
        waveformCombo.removeActionListener(instance.actionHandler);

        envelopePanel0.removeTextActionListener(instance.actionHandler);
        envelopePanel0.removeSliderChangeListener(instance.modelChangeListener);
        envelopePanel0.removeFocusListener(instance.focusHandler);

        envelopePanel1.removeTextActionListener(instance.actionHandler);
        envelopePanel1.removeSliderChangeListener(instance.modelChangeListener);
        envelopePanel1.removeFocusListener(instance.focusHandler);

        envelopePanel2.removeTextActionListener(instance.actionHandler);
        envelopePanel2.removeSliderChangeListener(instance.modelChangeListener);
        envelopePanel2.removeFocusListener(instance.focusHandler);

        envelopePanel3.removeTextActionListener(instance.actionHandler);
        envelopePanel3.removeSliderChangeListener(instance.modelChangeListener);
        envelopePanel3.removeFocusListener(instance.focusHandler);

        envelopePanel4.removeTextActionListener(instance.actionHandler);
        envelopePanel4.removeSliderChangeListener(instance.modelChangeListener);
        envelopePanel4.removeFocusListener(instance.focusHandler);

        envelopePanel5.removeTextActionListener(instance.actionHandler);
        envelopePanel5.removeSliderChangeListener(instance.modelChangeListener);
        envelopePanel5.removeFocusListener(instance.focusHandler);

        envelopePanel6.removeTextActionListener(instance.actionHandler);
        envelopePanel6.removeSliderChangeListener(instance.modelChangeListener);
        envelopePanel6.removeFocusListener(instance.focusHandler);

        envelopePanel7.removeTextActionListener(instance.actionHandler);
        envelopePanel7.removeSliderChangeListener(instance.modelChangeListener);
        envelopePanel7.removeFocusListener(instance.focusHandler);

        envelopePanel8.removeTextActionListener(instance.actionHandler);
        envelopePanel8.removeSliderChangeListener(instance.modelChangeListener);
        envelopePanel8.removeFocusListener(instance.focusHandler);

        envelopePanel9.removeTextActionListener(instance.actionHandler);
        envelopePanel9.removeSliderChangeListener(instance.modelChangeListener);
        envelopePanel9.removeFocusListener(instance.focusHandler);

        valueField.removeActionListener(instance.actionHandler);
        modSlider.removeChangeListener(instance.modelChangeListener);
        valueField.removeFocusListener(instance.focusHandler);

		Container content = PresetDialog.getSettingsPanel();

		content.remove(modStrengthLabel);
		content.remove(waveformLabel);
		content.remove(sliderPanel);
		content.remove(waveformPanel);
		content.remove(initialFreqLabel);
		content.remove(finalFreqLabel);
		content.remove(envelopePanel0);
		content.remove(envelopePanel1);
		content.remove(envelopePanel2);
		content.remove(envelopePanel3);
		content.remove(envelopePanel4);
		content.remove(envelopePanel5);
		content.remove(envelopePanel6);
		content.remove(envelopePanel7);
		content.remove(envelopePanel8);
		content.remove(envelopePanel9);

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
			UndoRedo.setEditName("Modulate Amplitude");
			PresetDialog.writePreset(0, values, "", configKey);
			CoreLink.applyEffect(402653196, values, true);
		}
	}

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
		if(e.getSource() == frame) close(false);
	} }

	// keeps sliders and text fields in step with the stored values
	class SliderChangeListener implements ChangeListener
	{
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
                envelopePanel0.onValueChanged(src, instance.modelChangeListener);
                envelopePanel1.onValueChanged(src, instance.modelChangeListener);
                envelopePanel2.onValueChanged(src, instance.modelChangeListener);
                envelopePanel3.onValueChanged(src, instance.modelChangeListener);
                envelopePanel4.onValueChanged(src, instance.modelChangeListener);
                envelopePanel5.onValueChanged(src, instance.modelChangeListener);
                envelopePanel6.onValueChanged(src, instance.modelChangeListener);
                envelopePanel7.onValueChanged(src, instance.modelChangeListener);
                envelopePanel8.onValueChanged(src, instance.modelChangeListener);
                envelopePanel9.onValueChanged(src, instance.modelChangeListener);
            }
		}
	}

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
				values[11] = waveformCombo.getSelectedIndex();
			}
			else
			{
                envelopePanel0.onValueChanged(src, instance.modelChangeListener);
                envelopePanel1.onValueChanged(src, instance.modelChangeListener);
                envelopePanel2.onValueChanged(src, instance.modelChangeListener);
                envelopePanel3.onValueChanged(src, instance.modelChangeListener);
                envelopePanel4.onValueChanged(src, instance.modelChangeListener);
                envelopePanel5.onValueChanged(src, instance.modelChangeListener);
                envelopePanel6.onValueChanged(src, instance.modelChangeListener);
                envelopePanel7.onValueChanged(src, instance.modelChangeListener);
                envelopePanel8.onValueChanged(src, instance.modelChangeListener);
                envelopePanel9.onValueChanged(src, instance.modelChangeListener);
            }

		}
	}

        // needed to capture changes in text fields...
        class FocusHandler extends FocusAdapter
        {
                public void focusLost(FocusEvent e)
                {
                        Object src = e.getSource();

			if(src == valueField)
			{
				readValueField();
			}
			else
			{
                envelopePanel0.onValueChanged(src, instance.modelChangeListener);
                envelopePanel1.onValueChanged(src, instance.modelChangeListener);
                envelopePanel2.onValueChanged(src, instance.modelChangeListener);
                envelopePanel3.onValueChanged(src, instance.modelChangeListener);
                envelopePanel4.onValueChanged(src, instance.modelChangeListener);
                envelopePanel5.onValueChanged(src, instance.modelChangeListener);
                envelopePanel6.onValueChanged(src, instance.modelChangeListener);
                envelopePanel7.onValueChanged(src, instance.modelChangeListener);
                envelopePanel8.onValueChanged(src, instance.modelChangeListener);
                envelopePanel9.onValueChanged(src, instance.modelChangeListener);
            }
                }
        }

	// a double-click on the preset list loads the selected preset
	class PresetMouseListener extends MouseAdapter { public void mouseClicked(MouseEvent e)
	{
		if (e.getSource() == frame.presetList && e.getClickCount() == 2)
		{
			int selected = frame.presetList.getSelectedIndex();

			if(selected >= 0)
			{
				values = PresetDialog.loadPreset(selected, values, configKey);
				updateControls();
   				}
		}
	} }

}
