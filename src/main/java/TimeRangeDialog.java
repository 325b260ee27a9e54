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

public class TimeRangeDialog
{
	static final String TITLE = "Time Range";
	static TimeRangeDialog instance;
	static PresetDialog frame;
	static String key;
	static int[] values = new int[2];
	static boolean pending;
	
	ActionHandler actionHandler;
	MouseHandler mouseHandler;
	FocusHandler focusHandler;
	SliderListener sliderHandler;
	WindowHandler windowHandler;

	static JPanel panel1;
	static JPanel panel2;
	static JSlider slider1 = new JSlider();
	static JSlider slider2 = new JSlider();
	static JTextField field1 = new JTextField();
	static JTextField field2 = new JTextField();

	public TimeRangeDialog()
	{
		actionHandler = new ActionHandler();
		sliderHandler = new SliderListener();
		mouseHandler = new MouseHandler();
		focusHandler = new FocusHandler();
		windowHandler = new WindowHandler();
		pending = true;
		
		key = PresetDialog.getPresetFile(3);
		PresetDialog.loadPresets(values,key);
		
		panel1 = new JPanel();
		panel1 = PresetDialog.addSettingsPanel(panel1);
		slider1.setPaintTicks(true);
		slider1.setMinorTickSpacing(20);
		slider1.setMinimum(1);
		slider1.setMaximum(99);
		panel1.add(slider1);
		field1.setHorizontalAlignment(JTextField.RIGHT);
		field1.setColumns(6);
		panel1.add(field1);
		panel1.add(new JLabel(Units.getLevelUnit() + " effect strength"));
		panel2 = new JPanel();
		panel2 = PresetDialog.addSettingsPanel(panel2);
		slider2.setPaintTicks(true);
		slider2.setMinorTickSpacing(10);
		slider2.setMinimum(2);
		slider2.setMaximum(200);
		panel2.add(slider2);
		field2.setHorizontalAlignment(JTextField.RIGHT);
		field2.setColumns(6);
		panel2.add(field2);
		panel2.add(new JLabel("range size"));		

		PresetDialog.okButton.addActionListener(actionHandler);
		PresetDialog.cancelButton.addActionListener(actionHandler);
		PresetDialog.addButton.addActionListener(actionHandler);
		PresetDialog.deleteButton.addActionListener(actionHandler);
		PresetDialog.previewButton.addActionListener(actionHandler);
		field1.addActionListener(actionHandler);
		field1.addFocusListener(focusHandler);
		field2.addActionListener(actionHandler);
		field2.addFocusListener(focusHandler);

		frame.presetList.addMouseListener(mouseHandler);
		slider1.addChangeListener(sliderHandler);
		slider2.addChangeListener(sliderHandler);
		frame.addWindowListener(windowHandler);
	}

	static void updateView()
	{
		slider1.setValue(values[0]);
		field1.setText(Units.formatLevel((int)((double)values[0]/100.0*8388608)));
		slider2.setValue(values[1]);
		field2.setText(String.valueOf(values[1]));
	}

	public static void show()
	{
		frame = new PresetDialog(TITLE,2);
		instance = new TimeRangeDialog();
		values[0] = 50;
		values[1] = 400;
		values = PresetDialog.loadPreset(0,values,key);
		updateView();
		frame.setVisible(true);
	}

	static void close(boolean commit)
	{
		slider1.removeChangeListener(instance.sliderHandler);
		slider2.removeChangeListener(instance.sliderHandler);
		field1.removeActionListener(instance.actionHandler);
		field1.removeFocusListener(instance.focusHandler);
		field2.removeActionListener(instance.actionHandler);
		field2.removeFocusListener(instance.focusHandler);
		PresetDialog.addButton.removeActionListener(instance.actionHandler);
		PresetDialog.deleteButton.removeActionListener(instance.actionHandler);
		PresetDialog.previewButton.removeActionListener(instance.actionHandler);
		PresetDialog.okButton.removeActionListener(instance.actionHandler);
		PresetDialog.cancelButton.removeActionListener(instance.actionHandler);
		PresetDialog.removeSettingsPanel(panel1,frame);
		PresetDialog.removeSettingsPanel(panel2,frame);
		PresetDialog.listPanel.removeAll();
		frame.presetList.removeMouseListener(instance.mouseHandler);
		frame.removeWindowListener(instance.windowHandler);
		frame.dispose();
		MainFrame.instance.repaint();
		if (commit)
		{
			UndoRedo.setEditName(TITLE);
			PresetDialog.writePreset(0,values,"",key);
			CoreLink.applyEffect(402653192,values,true);
		}
	}

	public void applyRange()
	{
		PresetDialog.setButtonsEnabled(false);
		int ret = 1;
		if (pending)
		{
			ret = CoreLink.generatePreview(402653192,values);
		}
		if (ret == 1)
		{
			CoreLink.playPreview();
			pending = false;
		}
		PresetDialog.setButtonsEnabled(true);
	}

	static void commitField1()
	{
		double value;
		try
		{
			value = Double.valueOf(field1.getText()).doubleValue();
			values[0] = (int)Math.round( ( (double)Units.toRawLevel(value) *100.0) / 8388608);
		}
		catch (NumberFormatException e) { }
		if (values[0] > slider1.getMaximum()) { values[0] = slider1.getMaximum(); }
		if (values[0] < slider1.getMinimum()) { values[0] = slider1.getMinimum(); }
		updateView();
		pending = true;
	}

	static void commitField2()
	{
		try
		{
			values[1] = Integer.valueOf(field2.getText()).intValue();
		}
		catch (NumberFormatException e) { }
		if (values[1] > slider2.getMaximum()) { values[1] = slider2.getMaximum(); }
		if (values[1] < slider2.getMinimum()) { values[1] = slider2.getMinimum(); }
		updateView();
		pending = true;
	}
	
	class WindowHandler extends WindowAdapter
	{
		public void windowClosing(WindowEvent event)
		{
			if (event.getSource() == frame)
			{
				TimeRangeDialog.close(false);
			}
		}
	}

	class SliderListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent event)
		{
			Object source = event.getSource();
			if (source == slider1)
			{
				values[0] = (int)slider1.getValue();
				TimeRangeDialog.updateView();
				pending = true;
			}
			if (source == slider2)
			{
				values[1] = (int)slider2.getValue();
				TimeRangeDialog.updateView();
				pending = true;
			}
		}
	}

	class ActionHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object source = event.getSource();
			if (source == PresetDialog.previewButton)
			{
				TimeRangeDialog.this.applyRange();
			}
			else if (source == PresetDialog.okButton)
			{
				TimeRangeDialog.close(true);
			}
			else if (source == PresetDialog.cancelButton)
			{
				TimeRangeDialog.close(false);
			}
			else if (source == PresetDialog.addButton)
			{
				PresetDialog.savePreset(values,key);
			}
			else if (source == PresetDialog.deleteButton)
			{
				PresetDialog.deletePreset(frame.presetList.getSelectedIndex(),values,key);
			}
			else if (source == field1)
			{
				TimeRangeDialog.commitField1();
			}
			else if (source == field2)
			{
				TimeRangeDialog.commitField2();
			}
		}
	}
	
	class FocusHandler extends FocusAdapter
	{
		public void focusLost(FocusEvent event)
		{
			Object source = event.getSource();
			if (source == field1)
			{
				TimeRangeDialog.commitField1();
			}
			else if (source == field2)
			{
				TimeRangeDialog.commitField2();
			}
		}
	}

	class MouseHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent event)
		{
			if ((event.getSource() == frame.presetList) && (event.getClickCount() == 2))
			{
				int index = frame.presetList.getSelectedIndex();
				if (index >= 0)
				{
					values = PresetDialog.loadPreset(index,values,key);
					TimeRangeDialog.updateView();
				}
			}
		}
	}
}
