/*
 * Runs a single-value strength editor inside a PresetDialog. show() builds the dialog and this
 * object, seeds strengths from preset slot 0 and displays it. The slider, the text field and
 * double-clicks on the preset list all set the strength and call updateView, which pushes the
 * value into both controls and marks the preview stale. Preview renders through CoreLink only when
 * the preview is stale, then plays it. OK or Cancel runs close, which detaches every listener
 * added by the constructor and, on OK, stores the value in slot 0 and applies the effect.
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

public class CompressorDialog
{
	static final String TITLE = "Dynamic Compressor";
	static CompressorDialog instance;
	static PresetDialog frame;
	static String key;
	/**
	 * strengths[0] is the strength, clamped to the slider range 1..200 by commitField; the whole
	 * array is what the PresetDialog and CoreLink calls receive.
	 */
	static int[] strengths = new int[1];
	
	ActionHandler actionHandler;
	MouseHandler mouseHandler;
	FocusHandler focusHandler;
	SliderListener sliderHandler;
	WindowHandler windowHandler;
	static JPanel panel;
	static JSlider slider = new JSlider();
	static JTextField field = new JTextField();
	/**
	 * True when the preview must be regenerated before playing; applyCompression clears it after a
	 * successful play and updateView sets it again.
	 */
	boolean pending;
	
	public CompressorDialog()
	{
		actionHandler = new ActionHandler();
		sliderHandler = new SliderListener();
		mouseHandler = new MouseHandler();
		focusHandler = new FocusHandler();
		windowHandler = new WindowHandler();
		pending = true;
		
		key = PresetDialog.getPresetFile(3);
		PresetDialog.loadPresets(strengths,key);		
		
		panel = new JPanel();
		panel = PresetDialog.addSettingsPanel(panel);
		slider.setPaintTicks(true);
		slider.setMinorTickSpacing(10);
		slider.setMinimum(1);
		slider.setMaximum(200);
		panel.add(slider);
		field.setHorizontalAlignment(JTextField.RIGHT);
		field.setColumns(6);
		panel.add(field);
		panel.add(new JLabel("Compression strength"));

		// The PresetDialog buttons and these controls are static and outlive each dialog, so
		// close() must remove every listener added here; otherwise a later show() would register a
		// second handler and each event would be handled twice.
		PresetDialog.previewButton.addActionListener(actionHandler);
		PresetDialog.okButton.addActionListener(actionHandler);
		PresetDialog.cancelButton.addActionListener(actionHandler);
		PresetDialog.addButton.addActionListener(actionHandler);
		PresetDialog.deleteButton.addActionListener(actionHandler);
		field.addActionListener(actionHandler);
		field.addFocusListener(focusHandler);
		// frame must already be assigned, which is why show() creates the PresetDialog before
		// running this constructor.
		frame.presetList.addMouseListener(mouseHandler);
		slider.addChangeListener(sliderHandler);
		frame.addWindowListener(windowHandler);
	}
	
	static void updateView()
	{
		// setValue fires stateChanged only when the slider value actually changes; the listener
		// copies the slider value back and calls updateView again, and that nested pass changes
		// nothing, so the recursion stops.
		slider.setValue(strengths[0]);
		field.setText(String.valueOf(strengths[0]));
		instance.pending = true;
	}

	public static void show()
	{
		frame = new PresetDialog(TITLE,1);
		instance = new CompressorDialog();
		// 10 is the value in strengths[0] when loadPreset reads slot 0, the slot that close(true)
		// writes.
		strengths[0] = 10;
		strengths = PresetDialog.loadPreset(0,strengths,key);
		updateView();
		frame.setVisible(true);
	}

	static void close(boolean commit)
	{
		slider.removeChangeListener(instance.sliderHandler);
		PresetDialog.addButton.removeActionListener(instance.actionHandler);
		PresetDialog.deleteButton.removeActionListener(instance.actionHandler);
		PresetDialog.previewButton.removeActionListener(instance.actionHandler);
		PresetDialog.okButton.removeActionListener(instance.actionHandler);
		PresetDialog.cancelButton.removeActionListener(instance.actionHandler);
		field.removeActionListener(instance.actionHandler);
		field.removeFocusListener(instance.focusHandler);
		PresetDialog.removeSettingsPanel(panel,frame);
		PresetDialog.listPanel.removeAll();
		frame.presetList.removeMouseListener(instance.mouseHandler);
		frame.removeWindowListener(instance.windowHandler);
		frame.dispose();
		MainFrame.instance.repaint();
		if (commit)
		{
			UndoRedo.setEditName(TITLE);
			// Slot 0 with an empty name holds the last committed strength, which the next show()
			// loads.
			PresetDialog.writePreset(0,strengths,"",key);
			CoreLink.applyEffect(402653191,strengths,true);
		}
	}

	public void applyCompression()
	{
		PresetDialog.setButtonsEnabled(false);
		// Starts at 1 so that, when nothing changed since the last preview, the existing preview
		// is replayed without regenerating it; a result other than 1 leaves pending set, so the
		// next press tries again.
		int ret = 1;
		if (pending)
		{
			ret = CoreLink.generatePreview(402653191,strengths);
		}
		if (ret == 1)
		{
			CoreLink.playPreview();
			pending = false;
		}
		PresetDialog.setButtonsEnabled(true);
	}

	public static void commitField()
	{
		try
		{
			// Text that does not parse keeps the previous strength; either way the value is then
			// clamped, so typing 500 gives 200 and 0 gives 1, and updateView rewrites the field
			// with the result.
			strengths[0] = Integer.valueOf(field.getText()).intValue();
		}
		catch (NumberFormatException e) { }
		if (strengths[0] > slider.getMaximum()) { strengths[0] = slider.getMaximum(); }
		if (strengths[0] < slider.getMinimum()) { strengths[0] = slider.getMinimum(); }
		updateView();
	}
	
	class WindowHandler extends WindowAdapter
	{
		public void windowClosing(WindowEvent event)
		{
			if (event.getSource() == frame)
			{
				CompressorDialog.close(false);
			}
		}
	}

	class SliderListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent event)
		{
			if (event.getSource() == slider)
			{
				strengths[0]= slider.getValue();
				updateView();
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
				CompressorDialog.this.applyCompression();
			}
			else if (source == PresetDialog.okButton)
			{
				CompressorDialog.close(true);
			}
			else if (source == PresetDialog.cancelButton)
			{
				CompressorDialog.close(false);
			}
			else if (source == PresetDialog.addButton)
			{
				PresetDialog.savePreset(strengths,key);
			}
			else if (source == PresetDialog.deleteButton)
			{
				PresetDialog.deletePreset(frame.presetList.getSelectedIndex(),strengths,key);
			}
			else if (source == field)
			{
				CompressorDialog.commitField();
			}
		}
	}
	
	static class FocusHandler extends FocusAdapter
	{
		public void focusLost(FocusEvent event)
		{
			Object source = event.getSource();
			if (source == field)
			{
				CompressorDialog.commitField();
			}
		}
	}

	class MouseHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent event)
		{
			// Only a double-click loads a preset; index -1 means nothing is selected.
			if ((event.getSource() == frame.presetList) && (event.getClickCount() == 2))
			{
				int index = frame.presetList.getSelectedIndex();
				if (index >= 0)
				{
					strengths = PresetDialog.loadPreset(index,strengths,key);
					updateView();
				}
			}
		}
	}
}
