/*
 * Runs the settings dialog for a volume fade. Two sliders, each paired with a text field, hold the
 * initial and final levels, and an envelope check box can hand control to a range bar instead.
 * show() builds the MarkerDialog, then the instance that attaches listeners to the shared dialog
 * buttons and to this class's static controls, and then loads preset 0 into the static values
 * array. Each control edit writes into values and calls refreshControls(), which redraws the
 * controls from the array. close() records the envelope state, detaches every listener and
 * disposes the dialog; when committing, it also saves the preset and applies the effect.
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

public class FadeVolumeDialog
{
	static final String TITLE = "Fade Volume";
	static FadeVolumeDialog instance;
	static MarkerDialog dialog;
	static String settingsName;
	/**
	 * Shared by the dialog and its listeners. Indexes 0 and 1 hold the raw initial and final
	 * levels, 3 and 4 hold the range bar's low and high bounds, and 5 holds the envelope flag,
	 * which is 1 when enabled and 0 when not.
	 */
	static int[] values=new int[6];
	
	static JPanel initialPanel;
	static JPanel finalPanel;
	/**
	 * These controls are static and created once, so every show() reuses them. close() must remove
	 * the handlers added in the constructor, or handlers from earlier openings keep firing
	 * alongside the new ones.
	 */
	static JSlider initialSlider=new JSlider();
	static JSlider finalSlider=new JSlider();
	static JTextField spareField=new JTextField();
	static JTextField initialField=new JTextField();
	static JTextField finalField=new JTextField();
	static JLabel initialLabel=new JLabel(Units.getLevelUnit()+" initial volume");
	static JLabel finalLabel=new JLabel(Units.getLevelUnit()+" final volume");
	
	FadeVolumeActionListener actionHandler=new FadeVolumeActionListener();
	FadeVolumeSliderListener sliderHandler=new FadeVolumeSliderListener();
	FadeVolumeMouseListener mouseHandler=new FadeVolumeMouseListener();
	FadeVolumeFocusListener focusHandler=new FadeVolumeFocusListener();
	
	FadeVolumeWindowCloser windowHandler=new FadeVolumeWindowCloser();
	
	public FadeVolumeDialog()
	{
		settingsName=MarkerDialog.getPresetFile(1);
		MarkerDialog.loadPresets(values,settingsName);
		
		// initial volume control group:
		initialPanel=MarkerDialog.addPanel(new JPanel());
		initialSlider.setPaintTicks(true);
		initialSlider.setMinorTickSpacing(1677721);
		initialSlider.setMinimum(0);
		// The percentage conversion in close() turns this maximum, 41943040, into 500 and turns a
		// raw 8388608 into 100. The slider therefore spans zero to five times the 100 level.
		initialSlider.setMaximum(41943040);
		initialPanel.add(initialSlider);
		initialField.setHorizontalAlignment(SwingConstants.RIGHT);
		initialField.setColumns(6);
		initialPanel.add(initialField);
		initialPanel.add(initialLabel);
		
		// final volume control group:
		finalPanel=MarkerDialog.addPanel(new JPanel());
		finalSlider.setPaintTicks(true);
		finalSlider.setMinorTickSpacing(1677721);
		finalSlider.setMinimum(0);
		finalSlider.setMaximum(41943040);
		finalPanel.add(finalSlider);
		finalField.setHorizontalAlignment(SwingConstants.RIGHT);
		finalField.setColumns(6);
		finalPanel.add(finalField);
		finalPanel.add(finalLabel);
		
		// connect listeners:
		MarkerDialog.okButton.addActionListener(actionHandler);
		MarkerDialog.cancelButton.addActionListener(actionHandler);
		MarkerDialog.addButton.addActionListener(actionHandler);
		MarkerDialog.deleteButton.addActionListener(actionHandler);
		
		// The dialog's own handler is removed from the check box so that only this class reacts to
		// it. This line reads dialog.actionListener, which is why show() must build dialog before
		// calling this constructor.
		MarkerDialog.envelopeCheckBox.removeActionListener(dialog.actionListener);
		MarkerDialog.envelopeCheckBox.addActionListener(actionHandler);
		
		spareField.addActionListener(actionHandler);
		spareField.addFocusListener(focusHandler);
		finalField.addActionListener(actionHandler);
		finalField.addFocusListener(focusHandler);
		initialField.addActionListener(actionHandler);
		initialField.addFocusListener(focusHandler);
		
		dialog.presetList.addMouseListener(mouseHandler);
		initialSlider.addChangeListener(sliderHandler);
		finalSlider.addChangeListener(sliderHandler);
		
		dialog.addWindowListener(windowHandler);
	}
	
	/**
	 * Pushes values[0] and values[1] into the sliders and fields. It then copies the range bar
	 * bounds and the envelope flag back into values[3..5] and applies them, so the array matches
	 * what is on screen. Setting a slider to the value it already holds fires no change event, so
	 * a call from the slider listener does not loop.
	 */
	static void refreshControls()
	{
		initialSlider.setValue(values[0]);
		initialField.setText(Units.formatLevel(values[0]));
		finalSlider.setValue(values[1]);
		finalField.setText(Units.formatLevel(values[1]));
		
		// mirror the current envelope state into the values array:
		values[3]=RangeBar.lowValue;
		values[4]=RangeBar.highValue;
		// When the envelope is enabled, all six volume controls are greyed out; otherwise they are
		// all re-enabled.
		if (MarkerDialog.envelopeEnabled)
		{
			// envelope enabled: volume controls are disabled
			values[5]=1;
			initialSlider.setEnabled(false);
			finalSlider.setEnabled(false);
			initialLabel.setEnabled(false);
			finalLabel.setEnabled(false);
			initialField.setEnabled(false);
			finalField.setEnabled(false);
		}
		else
		{
			// envelope disabled
			values[5]=0;
			initialSlider.setEnabled(true);
			finalSlider.setEnabled(true);
			initialLabel.setEnabled(true);
			finalLabel.setEnabled(true);
			initialField.setEnabled(true);
			finalField.setEnabled(true);
		}
		MarkerDialog.applyState(
			values[3],
			values[4],
			values[5]);
	}
	
	/**
	 * The defaults are written before readOrInitFile so that they form the array it receives for
	 * slot 0.
	 */
	public static void show()
	{
		dialog=new MarkerDialog(TITLE,2);
		instance=new FadeVolumeDialog();
		
		values[0]=8388608;						// initial slider value
		// Traced through close(), this default becomes (int)(83886*100.0/8388608) = (int)0.99999,
		// which is 0 percent. The initial default, 8388608, becomes 100.
		values[1]=83886;						// final slider value
		values[3]=25000;						// low envelope bound
		values[4]=60000;						// high envelope bound
		values[5]=0;							// envelope disabled
		
		// values is reassigned from the returned array. Its envelope part is applied before
		// refreshControls reads the range bar back into values[3..5].
		values=MarkerDialog.readOrInitFile(0,values,settingsName);
		MarkerDialog.applyState(
			values[3],
			values[4],
			values[5]);
		refreshControls();
		
		dialog.setVisible(true);
	}
	
	/**
	 * OK, Cancel and the window close box all end up here, and commit is true only for OK. The
	 * envelope state is captured before teardown, so a committed preset carries the bounds that
	 * were shown when the dialog closed.
	 */
	static void close(boolean commit)
	{
		// record the current envelope state:
		values[3]=RangeBar.lowValue;
		values[4]=RangeBar.highValue;
		if (MarkerDialog.envelopeEnabled)
			values[5]=1;
		else
			values[5]=0;
		
		// applied to all cases:
		MarkerDialog.removeWaveform();
		
		// break interconnections:
		MarkerDialog.addButton.removeActionListener(instance.actionHandler);
		MarkerDialog.deleteButton.removeActionListener(instance.actionHandler);
		MarkerDialog.okButton.removeActionListener(instance.actionHandler);
		MarkerDialog.cancelButton.removeActionListener(instance.actionHandler);
		MarkerDialog.envelopeCheckBox.removeActionListener(instance.actionHandler);
		spareField.removeActionListener(instance.actionHandler);
		spareField.removeFocusListener(instance.focusHandler);
		finalField.removeActionListener(instance.actionHandler);
		finalField.removeFocusListener(instance.focusHandler);
		initialField.removeActionListener(instance.actionHandler);
		initialField.removeFocusListener(instance.focusHandler);
		initialSlider.removeChangeListener(instance.sliderHandler);
		finalSlider.removeChangeListener(instance.sliderHandler);
		
		// remove the settings panels from the dialog:
		MarkerDialog.removePanelAndSaveBounds(initialPanel,dialog);
		MarkerDialog.removePanelAndSaveBounds(finalPanel,dialog);
		
		// empty the panel and remove listeners of the preset list:
		dialog.westPanel.removeAll();
		dialog.presetList.removeMouseListener(instance.mouseHandler);
		
		dialog.removeWindowListener(instance.windowHandler);
		dialog.dispose();
		MainFrame.instance.repaint();
		
		// commit results:
		if (commit)
		{
			UndoRedo.setEditName(TITLE);
			//   store the settings as the default preset
			MarkerDialog.insertPreset(0,values,"",settingsName);
			//   levels as percentage
			values[0]=(int)(values[0]*100.0/8388608);	// vol i
			values[1]=(int)(values[1]*100.0/8388608);	// vol f
			CoreLink.applyEffect(402653190,values,true);
		}
	}
	
	/**
	 * Converts the initial field's level to a raw value, clamps it to the slider range
	 * and refreshes the controls.
	 * Used by action/focus listeners.
	 */
	public static void applyInitialValue()
	{
		try
		{
			// Blank or non-numeric text throws, and values[0] keeps its old value. The value is
			// then clamped, and refreshControls rewrites the field from values[0], replacing the
			// rejected text.
			double level=Double.valueOf(initialField.getText()).doubleValue();
			values[0]=Units.toRawLevel(level);
		}
		catch(NumberFormatException e1){}
		if (values[0]>initialSlider.getMaximum()) values[0]=initialSlider.getMaximum();
		if (values[0]<initialSlider.getMinimum()) values[0]=initialSlider.getMinimum();
		refreshControls();
	}
	public static void applyFinalValue()
	{
		try
		{
			double level=Double.valueOf(finalField.getText()).doubleValue();
			values[1]=Units.toRawLevel(level);
		}
		catch(NumberFormatException e1){}
		if (values[1]>finalSlider.getMaximum()) values[1]=finalSlider.getMaximum();
		if (values[1]<finalSlider.getMinimum()) values[1]=finalSlider.getMinimum();
		refreshControls();
	}
	
	/**
	 * Closing the window from its frame acts as Cancel: nothing is saved or applied.
	 */
	class FadeVolumeWindowCloser extends WindowAdapter
	{
		public void windowClosing(WindowEvent e)
		{
			if (e.getSource()==dialog) FadeVolumeDialog.close(false);
		}
	}
	
	class FadeVolumeSliderListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent e)
		{
			Object src=e.getSource();
			if (src==initialSlider)
			{
				values[0]=initialSlider.getValue();
				refreshControls();
			}
			else if (src==finalSlider)
			{
				values[1]=finalSlider.getValue();
				refreshControls();
			}
		}
	} // end FadeVolumeSliderListener
	
	class FadeVolumeActionListener implements ActionListener
	{
		/**
		 * Executes the requested command, identified by the sender component.
		 */
		public void actionPerformed(ActionEvent e)
		{
			Object src=e.getSource();
			if (src==MarkerDialog.okButton)			FadeVolumeDialog.close(true);
			else if (src==MarkerDialog.cancelButton)	FadeVolumeDialog.close(false);
			else if (src==MarkerDialog.addButton)		MarkerDialog.savePreset(values,settingsName);
			else if (src==MarkerDialog.deleteButton)	MarkerDialog.removeEntry(dialog.presetList.getSelectedIndex(),values,settingsName);
			else if (src==FadeVolumeDialog.initialField)	FadeVolumeDialog.applyInitialValue();
			else if (src==FadeVolumeDialog.finalField)	FadeVolumeDialog.applyFinalValue();
			else if (src==MarkerDialog.envelopeCheckBox)
			{
				// The check box's own selection picks the flag passed to applyState, together with
				// the current bounds. refreshControls then copies the flag into values[5] and
				// greys out or restores the volume controls.
				if (MarkerDialog.envelopeCheckBox.isSelected()) MarkerDialog.applyState(RangeBar.lowValue,RangeBar.highValue,1);
				else MarkerDialog.applyState(RangeBar.lowValue,RangeBar.highValue,0);
				FadeVolumeDialog.refreshControls();
			}
		}
	} // end FadeVolumeActionListener
	
	class FadeVolumeFocusListener extends FocusAdapter
	{
		/**
		 * Leaving a field applies it the same way Enter does, so typed text is not lost when focus
		 * moves elsewhere.
		 */
		public void focusLost(FocusEvent e)
		{
			Object src=e.getSource();
			if (src==FadeVolumeDialog.initialField)		FadeVolumeDialog.applyInitialValue();
			else if (src==FadeVolumeDialog.finalField)	FadeVolumeDialog.applyFinalValue();
		}
	} // end FadeVolumeFocusListener
	
	class FadeVolumeMouseListener extends MouseAdapter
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
						values=MarkerDialog.readOrInitFile(selected,values,settingsName);
						MarkerDialog.applyState(
							values[3],
							values[4],
							values[5]);
						refreshControls();
					}
				}
			}
		}
	} // end FadeVolumeMouseListener
	
} // end FadeVolumeDialog
