/*
 * Runs the settings window for a two-value effect, resonance and phase angle, held in the shared
 * static values array and edited through paired sliders and text fields. showDialog creates the
 * PresetDialog frame and then the instance, whose constructor builds two panels and attaches one
 * handler object per event kind; close removes those same objects before disposing the frame.
 * Slider moves and field commits write into values, refresh both controls through syncControls,
 * and set pendingApply, which makes the next preview render again instead of replaying the last
 * one. OK stores preset 0 and applies the effect through CoreLink, while Cancel and the close box
 * apply nothing.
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
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PitchResonanceDialog
{
	static final String TITLE = "Pitch Resonance";
	static PitchResonanceDialog instance;
	static PresetDialog frame;
	//Settings: resonance, phase angle
	static String configKey;
	static int[] values = new int[2];
	static JPanel resonancePanel, phasePanel;
	/**
	 * Static, so the same controls serve every opening; close has to remove this opening's
	 * listeners or the next opening would receive duplicate events.
	 */
	static JSlider resonanceSlider = new JSlider(), phaseSlider = new JSlider();
	static JTextField resonanceField = new JTextField(), phaseField = new JTextField();
	/**
	 * True when values changed since the last successful render; the constructor sets it so the
	 * first preview always renders.
	 */
	static boolean pendingApply;
	//Action event handlers
	ResonanceActionHandler actionHandler = new ResonanceActionHandler();
	ResonanceSliderListener sliderHandler = new ResonanceSliderListener();
	ResonanceClickHandler mouseHandler = new ResonanceClickHandler();
	ResonanceFocusHandler focusHandler = new ResonanceFocusHandler();
	ResonanceWindowCloser windowHandler = new ResonanceWindowCloser();


	/**
	 * Needs frame already assigned by showDialog, since it registers on frame.presetList and on
	 * the frame.
	 */
	public PitchResonanceDialog()
	{
		pendingApply = true;
		
		configKey = PresetDialog.getPresetFile(3);
		PresetDialog.loadPresets(values, configKey);
		
		//Create and add panels
		resonancePanel = PresetDialog.addSettingsPanel(new JPanel());
		//Add controls to panel
		resonanceSlider.setPaintTicks(true);
		resonanceSlider.setMinorTickSpacing(200);
		resonanceSlider.setMinimum(1);
		// These bounds double as the clamp limits in commitResonance, 1 to 2200; the phase slider
		// below uses 1 to 359 for commitPhase.
		resonanceSlider.setMaximum(2200);
		resonancePanel.add(resonanceSlider);
		resonanceField.setHorizontalAlignment(SwingConstants.RIGHT);
		resonanceField.setColumns(6);
		resonancePanel.add(resonanceField);
		resonancePanel.add(new JLabel("resonance frequency"));
		
		phasePanel = PresetDialog.addSettingsPanel(new JPanel());
		phaseSlider.setPaintTicks(true);
		phaseSlider.setMinorTickSpacing(45);
		phaseSlider.setMinimum(1);
		phaseSlider.setMaximum(359);
		phasePanel.add(phaseSlider);
		phaseField.setHorizontalAlignment(SwingConstants.RIGHT);
		phaseField.setColumns(6);
		phasePanel.add(phaseField);
		phasePanel.add(new JLabel("phase angle"));
		
		PresetDialog.previewButton.addActionListener(actionHandler);
		PresetDialog.okButton.addActionListener(actionHandler);
		PresetDialog.cancelButton.addActionListener(actionHandler);
		PresetDialog.addButton.addActionListener(actionHandler);
		PresetDialog.deleteButton.addActionListener(actionHandler);
		
		resonanceField.addActionListener(actionHandler);
		resonanceField.addFocusListener(focusHandler);
		phaseField.addActionListener(actionHandler);
		phaseField.addFocusListener(focusHandler);
		
		frame.presetList.addMouseListener(mouseHandler);
		resonanceSlider.addChangeListener(sliderHandler);
		phaseSlider.addChangeListener(sliderHandler);
		
		frame.addWindowListener(windowHandler);
	}


	/**
	 * Setting a slider to a new value fires ResonanceSliderListener, which writes the same value
	 * back and sets pendingApply, so loading a different preset also forces a new render; an
	 * unchanged value fires nothing.
	 */
	static void syncControls()
	{
		resonanceSlider.setValue(values[0]);
		resonanceField.setText(String.valueOf(values[0]));
		phaseSlider.setValue(values[1]);
		phaseField.setText(String.valueOf(values[1]));
	}


	/**
	 * The defaults 250 and 90 are what loadPreset receives for slot 0; the array it returns
	 * becomes values.
	 */
	public static void showDialog()
	{
		frame = new PresetDialog(TITLE, 2);
		instance = new PitchResonanceDialog();

		values[0] = 250;
		values[1] = 90;

		values = PresetDialog.loadPreset(0, values, configKey);
		syncControls();

		frame.setVisible(true);
	}


	/**
	 * Detaches the listeners and disposes the frame before anything is applied; apply is true only
	 * for OK.
	 */
	static void close(boolean apply)
	{
		resonanceSlider.removeChangeListener(instance.sliderHandler);
		phaseSlider.removeChangeListener(instance.sliderHandler);
		resonanceField.removeActionListener(instance.actionHandler);
		resonanceField.removeFocusListener(instance.focusHandler);
		phaseField.removeActionListener(instance.actionHandler);
		phaseField.removeFocusListener(instance.focusHandler);
		PresetDialog.addButton.removeActionListener(instance.actionHandler);
		PresetDialog.deleteButton.removeActionListener(instance.actionHandler);
		PresetDialog.previewButton.removeActionListener(instance.actionHandler);
		PresetDialog.okButton.removeActionListener(instance.actionHandler);
		PresetDialog.cancelButton.removeActionListener(instance.actionHandler);
		
		PresetDialog.removeSettingsPanel(resonancePanel, frame);
		PresetDialog.removeSettingsPanel(phasePanel, frame);
		
		PresetDialog.listPanel.removeAll();
		frame.presetList.removeMouseListener(instance.mouseHandler);
		frame.removeWindowListener(instance.windowHandler);
		
		frame.dispose();
		MainFrame.instance.repaint();
		
		// Stores the final settings as preset 0, the slot showDialog loads first, then applies the
		// effect.
		if(apply)
		{
			UndoRedo.setEditName(TITLE);
			PresetDialog.writePreset(0, values, "", configKey);
			CoreLink.applyEffect(402653195, values, true);
		}
	}


	/**
	 * result starts at 1 so unchanged settings replay the last render; a render that returns
	 * anything other than 1 leaves pendingApply set so the next press tries again, and the buttons
	 * stay disabled until the calls return.
	 */
	public void apply()
	{
		int result = 1;
		
		PresetDialog.setButtonsEnabled(false);
		
		if(pendingApply)
		{
			result = CoreLink.generatePreview(402653195, values);
		}
		
		if(result == 1)
		{
			CoreLink.playPreview();
			pendingApply = false;
		}
		
		PresetDialog.setButtonsEnabled(true);
	}


	/**
	 * Non-numeric text keeps the previous value; numbers are clamped to 1 through 2200, so 5000
	 * becomes 2200 and -3 becomes 1.
	 */
	public static void commitResonance()
	{
		try
		{
			values[0] = Integer.valueOf(resonanceField.getText());
		}
		catch (NumberFormatException e)
		{
			//Ignore
		}
		
		if(values[0] > resonanceSlider.getMaximum())
		{
			values[0] = resonanceSlider.getMaximum();
		}
		if(values[0] < resonanceSlider.getMinimum())
		{
			values[0] = resonanceSlider.getMinimum();
		}
		
		syncControls();
		pendingApply = true;
	}


	/**
	 * Same handling for the phase field with limits 1 and 359, so 360 is stored as 359.
	 */
	public static void commitPhase()
	{
		try
		{
			values[1] = Integer.valueOf(phaseField.getText());
		}
		catch (NumberFormatException e)
		{
			//Ignore
		}
		
		if(values[1] > phaseSlider.getMaximum())
		{
			values[1] = phaseSlider.getMaximum();
		}
		if(values[1] < phaseSlider.getMinimum())
		{
			values[1] = phaseSlider.getMinimum();
		}
		
		syncControls();
		pendingApply = true;
	}


	/**
	 * Chooses by event source among the shared PresetDialog buttons and both fields; Enter in a
	 * field commits it.
	 */
	class ResonanceActionHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			
			if(object == PresetDialog.previewButton)
			{
				apply();
			}
			else if(object == PresetDialog.okButton)
			{
				close(true);
			}
			else if(object == PresetDialog.cancelButton)
			{
				close(false);
			}
			else if(object == PresetDialog.addButton)
			{
				PresetDialog.savePreset(values, configKey);
			}
			else if(object == PresetDialog.deleteButton)
			{
				// getSelectedIndex gives -1 when nothing is selected, and that index is passed
				// through as it is.
				PresetDialog.deletePreset(frame.presetList.getSelectedIndex(), values, configKey);
			}
			else if(object == resonanceField)
			{
				commitResonance();
			}
			else if(object == phaseField)
			{
				commitPhase();
			}
		}
	}


	class ResonanceClickHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent event)
		{
			int index = -1;
			
			Object object = event.getSource();
			
			// Only a double click loads a preset, and an index of -1 from an empty selection skips
			// the load.
			if(object == frame.presetList && event.getClickCount() == 2)
			{
				index = frame.presetList.getSelectedIndex();
				//Load the preset values
				if(index >= 0)
				{
					values = PresetDialog.loadPreset(index, values, configKey);
					syncControls();
				}
			}
		}
	}


	class ResonanceFocusHandler extends FocusAdapter
	{
		/**
		 * Committing on focus loss applies typed text even when Enter is never pressed.
		 */
		public void focusLost(FocusEvent event)
		{
			Object object = event.getSource();
			
			if(object == resonanceField)
			{
				commitResonance();
			}
			else if(object == phaseField)
			{
				commitPhase();
			}
		}
	}


	class ResonanceSliderListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent event)
		{
			Object object = event.getSource();
			
			if(object == resonanceSlider)
			{
				values[0] = resonanceSlider.getValue();
				syncControls();
				pendingApply = true;
			}
			if(object == phaseSlider)
			{
				values[1] = phaseSlider.getValue();
				syncControls();
				pendingApply = true;
			}
		}
	}


	class ResonanceWindowCloser extends WindowAdapter
	{
		/**
		 * The close box behaves like Cancel.
		 */
		public void windowClosing(WindowEvent event)
		{
			if(event.getSource() == frame)
			{
				close(false);
			}
		}
	}
}
