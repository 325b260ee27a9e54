/*
 * Runs the settings dialog for a range-repeat effect. It edits two integers: a repeat count from 2
 * to 20 in values[0] and a range size from 22 to 2200 in values[1], each through a slider paired
 * with a text field. show() builds the PresetDialog, then the instance that attaches listeners,
 * and then loads preset 0 into values. Slider and field edits write to values, refresh both
 * controls and set the static dirty flag that Preview checks. On OK, close() saves preset 0,
 * applies the effect, runs a second operation across all tracks and refreshes the main view.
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

public class RepeatRangeDialog
{
	static final String TITLE="Repeat Range";
	
	static RepeatRangeDialog instance;
	static PresetDialog dialog;
	static String settingsName;
	static int[] values=new int[2];
	
	static JPanel repeatPanel,rangePanel;
	
	static JSlider repeatSlider=new JSlider(),rangeSlider=new JSlider();
	static JTextField repeatField=new JTextField(),rangeField=new JTextField();
	
	/**
	 * Static so the static apply methods can set it. The constructor resets it to true, so the
	 * first Preview of each opening generates afresh.
	 */
	static boolean dirty;
	RepeatRangeActionListener actionHandler=new RepeatRangeActionListener();
	RepeatRangeSliderListener sliderHandler=new RepeatRangeSliderListener();
	RepeatRangeMouseListener mouseHandler=new RepeatRangeMouseListener();
	RepeatRangeFocusListener focusHandler=new RepeatRangeFocusListener();
	RepeatRangeWindowCloser windowHandler=new RepeatRangeWindowCloser();
	
	public RepeatRangeDialog()
	{
		dirty=true;
		settingsName=PresetDialog.getPresetFile(3);
		PresetDialog.loadPresets(values,settingsName);
		
		// repeat count control group:
		repeatPanel=PresetDialog.addSettingsPanel(new JPanel());
		repeatSlider.setPaintTicks(true);
		repeatSlider.setMinorTickSpacing(4);
		repeatSlider.setMinimum(2);
		repeatSlider.setMaximum(20);
		repeatPanel.add(repeatSlider);
		repeatField.setHorizontalAlignment(SwingConstants.RIGHT);
		repeatField.setColumns(6);
		repeatPanel.add(repeatField);
		repeatPanel.add(new JLabel("repeat count"));
		
		// range width control group:
		rangePanel=PresetDialog.addSettingsPanel(new JPanel());
		rangeSlider.setPaintTicks(true);
		rangeSlider.setMinorTickSpacing(100);
		rangeSlider.setMinimum(22);
		rangeSlider.setMaximum(2200);
		rangePanel.add(rangeSlider);
		rangeField.setHorizontalAlignment(SwingConstants.RIGHT);
		rangeField.setColumns(6);
		rangePanel.add(rangeField);
		rangePanel.add(new JLabel("range size"));
		
		// connect listeners:
		PresetDialog.okButton.addActionListener(actionHandler);
		PresetDialog.cancelButton.addActionListener(actionHandler);
		PresetDialog.previewButton.addActionListener(actionHandler);
		PresetDialog.addButton.addActionListener(actionHandler);
		PresetDialog.deleteButton.addActionListener(actionHandler);
		
		repeatField.addActionListener(actionHandler);
		repeatField.addFocusListener(focusHandler);
		rangeField.addActionListener(actionHandler);
		rangeField.addFocusListener(focusHandler);
		dialog.presetList.addMouseListener(mouseHandler);
		repeatSlider.addChangeListener(sliderHandler);
		rangeSlider.addChangeListener(sliderHandler);
		
		dialog.addWindowListener(windowHandler);
	}
	
	/**
	 * Writes both values into their sliders and fields. A slider given the value it already holds
	 * fires no change event, so calls from the slider listener do not loop.
	 */
	static void refreshControls()
	{
		repeatSlider.setValue(values[0]);
		repeatField.setText(String.valueOf(values[0]));
		rangeSlider.setValue(values[1]);
		rangeField.setText(String.valueOf(values[1]));
	}
	
	public static void show()
	{
		dialog=new PresetDialog(TITLE,2);
		instance=new RepeatRangeDialog();
		
		// The defaults are set before loadPreset, which receives this array for slot 0 and whose
		// result replaces values.
		values[0]=5;
		values[1]=800;
		
		values=PresetDialog.loadPreset(0,values,settingsName);
		refreshControls();
		
		dialog.setVisible(true);
	}
	
	static void close(boolean commit)
	{
		// applied to all cases:
		//   break action interconnections
		repeatSlider.removeChangeListener(instance.sliderHandler);
		// The sliders and fields are static and shared with later openings, each of which adds a
		// new instance's handlers. All of this instance's handlers must therefore be removed.
		rangeSlider.removeChangeListener(instance.sliderHandler);
		repeatField.removeActionListener(instance.actionHandler);
		repeatField.removeFocusListener(instance.focusHandler);
		rangeField.removeActionListener(instance.actionHandler);
		rangeField.removeFocusListener(instance.focusHandler);
		PresetDialog.addButton.removeActionListener(instance.actionHandler);
		PresetDialog.deleteButton.removeActionListener(instance.actionHandler);
		PresetDialog.previewButton.removeActionListener(instance.actionHandler);
		PresetDialog.okButton.removeActionListener(instance.actionHandler);
		PresetDialog.cancelButton.removeActionListener(instance.actionHandler);
		//   remove the settings panels from the dialog:
		PresetDialog.removeSettingsPanel(repeatPanel,dialog);
		PresetDialog.removeSettingsPanel(rangePanel,dialog);
		// empty the panel and remove listeners of the preset list:
		PresetDialog.listPanel.removeAll();
		dialog.presetList.removeMouseListener(instance.mouseHandler);
		dialog.removeWindowListener(instance.windowHandler);
		dialog.dispose();
		MainFrame.instance.repaint();
		if (commit)
		{
			UndoRedo.setEditName(TITLE);
			//   store the settings as the default preset
			PresetDialog.writePreset(0,values,"",settingsName);
			// The effect is applied first, then a second operation runs over all tracks. The main
			// view is refreshed only after both.
			CoreLink.applyEffect(402653188,values,false);
			CoreLink.applyEffectToAllTracks(
				268435459,
				true);
			MainFrame.refreshView();
		}
	}
	
	/**
	 * Generates a preview of the effect if the settings changed, with the dialog buttons disabled meanwhile.
	 */
	public void commit()
	{
		// dim buttons
		PresetDialog.setButtonsEnabled(false);
		
		// An unchanged setup skips generation and replays the last preview. A result other than 1
		// leaves dirty set, so the next Preview regenerates.
		int result=1;
		if (dirty)
		{
			result=CoreLink.generatePreview(402653188,values);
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
	 * Reads the edited field, clamps it to the slider range and refreshes the controls.
	 */
	public static void applyRepeatCount()
	{
		// Integer.valueOf accepts only whole numbers, so 5.5 or blank text keeps the old count.
		// Clamping then turns 50 into 20 and 1 into 2.
		try{values[0]=Integer.valueOf(repeatField.getText());}
		catch(NumberFormatException e1){}
		if (values[0]>repeatSlider.getMaximum()) values[0]=repeatSlider.getMaximum();
		if (values[0]<repeatSlider.getMinimum()) values[0]=repeatSlider.getMinimum();
		refreshControls();
		dirty=true;
	}
	public static void applyRangeSize()
	{
		// Same steps as applyRepeatCount for the range size: 3000 clamps to 2200, and 10 rises to
		// 22.
		try{values[1]=Integer.valueOf(rangeField.getText());}
		catch(NumberFormatException e1){}
		if (values[1]>rangeSlider.getMaximum()) values[1]=rangeSlider.getMaximum();
		if (values[1]<rangeSlider.getMinimum()) values[1]=rangeSlider.getMinimum();
		refreshControls();
		dirty=true;
	}
	
	/**
	 * Closing the window from its frame acts as Cancel.
	 */
	class RepeatRangeWindowCloser extends WindowAdapter
	{
		public void windowClosing(WindowEvent e)
		{
			if (e.getSource()==dialog) RepeatRangeDialog.close(false);
		}
	}
	
	class RepeatRangeSliderListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent e)
		{
			Object src=e.getSource();
			if (src==repeatSlider)
			{
				values[0]=repeatSlider.getValue();
				refreshControls();
				dirty=true;
			}
			if (src==rangeSlider)
			{
				values[1]=rangeSlider.getValue();
				refreshControls();
				dirty=true;
			}
		}
	} // end RepeatRangeSliderListener
	
	class RepeatRangeActionListener implements ActionListener
	{
		/**
		 * Executes the requested command, identified by the sender component.
		 */
		public void actionPerformed(ActionEvent e)
		{
			Object src=e.getSource();
			// Preview regenerates only when dirty. Delete passes the preset list's selected index.
			if (src==PresetDialog.previewButton)			commit();
			else if (src==PresetDialog.okButton)			RepeatRangeDialog.close(true);
			else if (src==PresetDialog.cancelButton)		RepeatRangeDialog.close(false);
			else if (src==PresetDialog.addButton)		PresetDialog.savePreset(values,settingsName);
			else if (src==PresetDialog.deleteButton)		PresetDialog.deletePreset(dialog.presetList.getSelectedIndex(),values,settingsName);
			else if (src==repeatField)				RepeatRangeDialog.applyRepeatCount();
			else if (src==rangeField)				RepeatRangeDialog.applyRangeSize();
		}
	} // end RepeatRangeActionListener
	
	class RepeatRangeFocusListener extends FocusAdapter
	{
		/**
		 * On losing focus, applies the edited field.
		 */
		public void focusLost(FocusEvent e)
		{
			Object src=e.getSource();
			// Leaving a field applies it the same way Enter does.
			if (src==repeatField)		RepeatRangeDialog.applyRepeatCount();
			else if (src==rangeField)		RepeatRangeDialog.applyRangeSize();
		}
	} // end RepeatRangeFocusListener
	
	class RepeatRangeMouseListener extends MouseAdapter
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
	} // end RepeatRangeMouseListener
	
} // end RepeatRangeDialog
