/*
 * Runs the settings dialog for a frequency-halving effect. Three quality radio buttons are stored
 * as low bits of values[0], and a base-frequency slider with its text field is stored in
 * values[1]; the frequency controls are usable only in smooth mode. show() builds the
 * PresetDialog, then the instance that attaches listeners, and then loads preset 0. Slider, field
 * and radio edits update values, call refreshControls() and set dirty, so Preview regenerates only
 * after a change. close() detaches every listener and disposes the dialog; on OK, it also saves
 * preset 0 and applies the effect.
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
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HalveFrequencyDialog
{
	static final String TITLE="Halve Frequency";
	
	static HalveFrequencyDialog instance;
	static PresetDialog dialog;
	static String settingsName;
	/**
	 * values[0] holds the quality mode bits, and values[1] holds the base frequency within the
	 * slider's range of 5 to 500.
	 */
	static int[] values=new int[2];
	
	static JPanel sliderPanel;
	static JPanel fastPanel,mediumPanel,smoothPanel;
	
	static JSlider frequencySlider=new JSlider();
	static JTextField frequencyField=new JTextField();
	static JRadioButton fastRadio=new JRadioButton("fast"),mediumRadio=new JRadioButton("medium"),smoothRadio=new JRadioButton("smooth");
	static JLabel frequencyLabel=new JLabel("base frequency");
	
	/**
	 * True when values may differ from the last generated preview. It starts true, so the first
	 * Preview always generates.
	 */
	boolean dirty=true;
	HalveFrequencyActionListener actionHandler=new HalveFrequencyActionListener();
	HalveFrequencySliderListener sliderHandler=new HalveFrequencySliderListener();
	HalveFrequencyMouseListener mouseHandler=new HalveFrequencyMouseListener();
	/**
	 * The focus listener is a static nested class, so it receives this instance in order to call
	 * applyFrequencyField().
	 */
	HalveFrequencyFocusListener focusHandler=new HalveFrequencyFocusListener(this);
	HalveFrequencyWindowCloser windowHandler=new HalveFrequencyWindowCloser();
	
	public HalveFrequencyDialog()
	{
		settingsName=PresetDialog.getPresetFile(3);
		PresetDialog.loadPresets(values,settingsName);
		
		// quality group:
		// fast
		fastPanel=PresetDialog.addSettingsPanel(new JPanel());
		fastPanel.add(fastRadio);
		// medium
		mediumPanel=PresetDialog.addSettingsPanel(new JPanel());
		mediumPanel.add(mediumRadio);
		// smooth
		smoothPanel=PresetDialog.addSettingsPanel(new JPanel());
		smoothPanel.add(smoothRadio);
		
		// frequency control group:
		sliderPanel=PresetDialog.addSettingsPanel(new JPanel());
		frequencySlider.setPaintTicks(true);
		frequencySlider.setMinorTickSpacing(25);
		frequencySlider.setMinimum(5);
		frequencySlider.setMaximum(500);
		sliderPanel.add(frequencySlider);
		frequencyField.setHorizontalAlignment(SwingConstants.RIGHT);
		frequencyField.setColumns(6);
		sliderPanel.add(frequencyField);
		sliderPanel.add(frequencyLabel);
		
		// connect listeners:
		fastRadio.addActionListener(actionHandler);
		mediumRadio.addActionListener(actionHandler);
		smoothRadio.addActionListener(actionHandler);
		
		PresetDialog.previewButton.addActionListener(actionHandler);
		PresetDialog.okButton.addActionListener(actionHandler);
		PresetDialog.cancelButton.addActionListener(actionHandler);
		PresetDialog.addButton.addActionListener(actionHandler);
		PresetDialog.deleteButton.addActionListener(actionHandler);
		
		frequencyField.addActionListener(actionHandler);
		frequencyField.addFocusListener(focusHandler);
		dialog.presetList.addMouseListener(mouseHandler);
		frequencySlider.addChangeListener(sliderHandler);
		
		dialog.addWindowListener(windowHandler);
	}
	
	/**
	 * Derives every control from the array. Radio selections are all set explicitly each time, so
	 * exactly one shows as selected. The slider and field show values[1] even while they are
	 * disabled.
	 */
	static void refreshControls()
	{
		// smooth mode enables the frequency controls
		if ((values[0]&0x04)==0x04)
		{
			fastRadio.setSelected(false);
			mediumRadio.setSelected(false);
			smoothRadio.setSelected(true);
			frequencySlider.setEnabled(true);
			frequencyField.setEnabled(true);
			frequencyLabel.setEnabled(true);
		}
		else
		{
			// Without bit 0x04, bit 0x01 selects fast, and anything else, including 0, selects
			// medium.
			if ((values[0]&0x01)==0x01)
			{
				fastRadio.setSelected(true);
				mediumRadio.setSelected(false);
			}
			else
			{
				fastRadio.setSelected(false);
				mediumRadio.setSelected(true);
			}
			smoothRadio.setSelected(false);
			frequencySlider.setEnabled(false);
			frequencyField.setEnabled(false);
			frequencyLabel.setEnabled(false);
		}
		frequencySlider.setValue(values[1]);
		frequencyField.setText(String.valueOf(values[1]));
	}
	
	public static void show()
	{
		dialog=new PresetDialog(TITLE,4);
		instance=new HalveFrequencyDialog();
		
		// defaults
		values[0]=1;			// quality mode (1 fast, 2 medium, 4 smooth)
		values[1]=5;				// base frequency
		
		// The defaults above form the array passed to loadPreset for slot 0, and values is
		// reassigned from the result.
		values=PresetDialog.loadPreset(0,values,settingsName);
		refreshControls();
		
		dialog.setVisible(true);
	}
	
	static void close(boolean commit)
	{
		// break action interconnections:
		frequencySlider.removeChangeListener(instance.sliderHandler);
		// The controls are static and reused by later openings, and each opening adds a fresh
		// instance's handlers. Every handler of this instance must therefore be removed here.
		fastRadio.removeActionListener(instance.actionHandler);
		mediumRadio.removeActionListener(instance.actionHandler);
		smoothRadio.removeActionListener(instance.actionHandler);
		
		PresetDialog.previewButton.removeActionListener(instance.actionHandler);
		PresetDialog.okButton.removeActionListener(instance.actionHandler);
		PresetDialog.cancelButton.removeActionListener(instance.actionHandler);
		PresetDialog.addButton.removeActionListener(instance.actionHandler);
		PresetDialog.deleteButton.removeActionListener(instance.actionHandler);
		frequencyField.removeActionListener(instance.actionHandler);
		frequencyField.removeFocusListener(instance.focusHandler);
		
		// remove the settings panels from the dialog:
		PresetDialog.removeSettingsPanel(fastPanel,dialog);
		PresetDialog.removeSettingsPanel(mediumPanel,dialog);
		PresetDialog.removeSettingsPanel(smoothPanel,dialog);
		PresetDialog.removeSettingsPanel(sliderPanel,dialog);
		
		// empty the panel and remove listeners of the preset list:
		PresetDialog.listPanel.removeAll();
		dialog.presetList.removeMouseListener(instance.mouseHandler);
		
		dialog.removeWindowListener(instance.windowHandler);
		dialog.dispose();
		MainFrame.instance.repaint();
		
		// commit results:
		if (commit)
		{
			UndoRedo.setEditName(TITLE);
			//   store the settings as the default preset
			PresetDialog.writePreset(0,values,"",settingsName);
			// Preset 0 is written first so the next show() starts from these settings. The effect
			// code matches the one commit() previews with.
			CoreLink.applyEffect(402653199,values,true);
		}
	}
	
	/**
	 * Generates a preview of the effect if the settings changed, with the dialog buttons disabled meanwhile.
	 */
	public void commit()
	{
		// dim buttons
		PresetDialog.setButtonsEnabled(false);
		
		// result starts at 1, so unchanged settings skip generation and replay the existing
		// preview. Only a result of 1 plays the preview and clears dirty; any other result leaves
		// dirty set, so the next Preview tries again.
		int result=1;
		if (dirty)
		{
			result=CoreLink.generatePreview(402653199,values);
		}
		if (result==1)
		{
			CoreLink.playPreview();
			dirty=false;
		}
		
		// undim buttons
		PresetDialog.setButtonsEnabled(true);
	}
	
	/**
	 * Reads the frequency field, clamps it to the slider range and refreshes the controls.
	 */
	public void applyFrequencyField()
	{
		try
		{
			// The cast truncates, so 12.9 becomes 12. Unparsable text keeps the old value, and 600
			// clamps to 500. refreshControls then rewrites the field from values[1].
			values[1]=(int)Double.valueOf(frequencyField.getText()).doubleValue();
		}
		catch(NumberFormatException e1){}
		if (values[1]>frequencySlider.getMaximum()) values[1]=frequencySlider.getMaximum();
		if (values[1]<frequencySlider.getMinimum()) values[1]=frequencySlider.getMinimum();
		refreshControls();
		// Set even when the value is unchanged; the only cost is one regenerated preview.
		dirty=true;
	}
	
	/**
	 * Closing the window from its frame acts as Cancel.
	 */
	class HalveFrequencyWindowCloser extends WindowAdapter
	{
		public void windowClosing(WindowEvent e)
		{
			if (e.getSource()==dialog) HalveFrequencyDialog.close(false);
		}
	}
	
	class HalveFrequencySliderListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent e)
		{
			Object src=e.getSource();
			if (src==frequencySlider)
			{
				values[1]=frequencySlider.getValue();
				refreshControls();
				dirty=true;
			}
		}
	}
	
	class HalveFrequencyActionListener implements ActionListener
	{
		/**
		 * Executes the requested command, identified by the sender component.
		 */
		public void actionPerformed(ActionEvent e)
		{
			Object src=e.getSource();
			if (src==PresetDialog.previewButton)			commit();
			else if (src==PresetDialog.okButton)			HalveFrequencyDialog.close(true);
			else if (src==PresetDialog.cancelButton)		HalveFrequencyDialog.close(false);
			else if (src==PresetDialog.addButton)		PresetDialog.savePreset(values,settingsName);
			else if (src==PresetDialog.deleteButton)		PresetDialog.deletePreset(dialog.presetList.getSelectedIndex(),values,settingsName);
			else if (src==frequencyField)				applyFrequencyField();
			else if (src==fastRadio)
			{
				// Clearing the low four bits and adding the mode bit switches the mode while
				// keeping any higher bits. For example, 0x14 with medium pressed becomes 0x10+0x02
				// = 0x12.
				values[0]=(values[0]&~0xf)+0x01;
				dirty=true;
				refreshControls();
			}
			else if (src==mediumRadio)
			{
				values[0]=(values[0]&~0xf)+0x02;
				dirty=true;
				refreshControls();
			}
			else if (src==smoothRadio)
			{
				values[0]=(values[0]&~0xf)+0x04;
				dirty=true;
				refreshControls();
			}
		}
	} // end HalveFrequencyActionListener
	
	static class HalveFrequencyFocusListener extends FocusAdapter
	{
		private final HalveFrequencyDialog owner;
		HalveFrequencyFocusListener(HalveFrequencyDialog owner)
		{
			this.owner=owner;
		}
		public void focusLost(FocusEvent e)
		{
			Object src=e.getSource();
			if (src==HalveFrequencyDialog.frequencyField)		owner.applyFrequencyField();
		}
	} // end HalveFrequencyFocusListener
	
	class HalveFrequencyMouseListener extends MouseAdapter
	{
		public void mouseClicked(MouseEvent e)
		{
			if (e.getSource()==dialog.presetList)
			{
				if (e.getClickCount()==2)
				{
					// copy selected row to array, and refresh
					int selected=dialog.presetList.getSelectedIndex();
					// A negative index, as when no row is selected, skips the load.
					if (selected>=0)
					{
						values=PresetDialog.loadPreset(selected,values,settingsName);
						refreshControls();
					}
				}
			}
		}
	} // end HalveFrequencyMouseListener
	
} // end HalveFrequencyDialog
