/*
 * Runs the settings window for a low-frequency boost effect. Three slider and field pairs edit the
 * lower crossover, upper crossover and amplification percentage, which live in the shared static
 * values array next to the range-bar bounds and an envelope flag. showDialog builds the frame and
 * then an instance whose constructor adds the panels and attaches one handler object per event
 * kind. Slider moves, Enter, focus loss and preset double-clicks all write into values and then
 * call syncControls, which orders the crossovers, refreshes every control and marks the settings
 * modified. Preview renders through CoreLink only when the settings are modified; OK and Cancel
 * both go through close, which detaches every listener before disposing the frame, and only OK
 * stores preset 0 and applies the effect.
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

public class BoosterDialog
{
	static final String TITLE = "SubNoise Booster";
	/**
	 * Set by showDialog; close reads its handler fields so it can detach exactly the listener
	 * objects the constructor attached.
	 */
	static BoosterDialog instance;
	static MarkerDialog frame;
	//Filter settings: low crossover, high crossover, amplification, low value, high value, envelope enabled
	static String configKey;
	/**
	 * Index 3 and 4 take RangeBar.lowValue and highValue and index 5 takes 1 or 0 for the envelope
	 * flag; syncControls and close copy these in from the shared state rather than from any
	 * control here.
	 */
	static int[] values = new int[6];
	
	static JPanel amplificationPanel, lowerCrossoverPanel, upperCrossoverPanel;
	/**
	 * Static and created once, so every opening of the dialog reuses the same components; close
	 * must remove the listeners the constructor adds, or the next opening would receive each event
	 * twice.
	 */
	static JSlider amplificationSlider = new JSlider(), lowerSlider = new JSlider(), upperSlider = new JSlider();
	static JTextField amplificationField = new JTextField(), lowerField = new JTextField(), upperField = new JTextField();
	//Action event handlers
	BoosterActionHandler actionHandler = new BoosterActionHandler();
	BoosterSliderListener sliderHandler = new BoosterSliderListener();
	BoosterClickHandler mouseHandler = new BoosterClickHandler();
	BoosterFocusHandler focusHandler = new BoosterFocusHandler();
	BoosterWindowCloser windowHandler = new BoosterWindowCloser();
	
	
	/**
	 * Must run after showDialog has assigned frame, because it registers on frame.presetList and
	 * on frame itself; loadPresets is called with configKey before any panel is built.
	 */
	public BoosterDialog()
	{
		configKey = MarkerDialog.getPresetFile(3);
		MarkerDialog.loadPresets(values, configKey);
		
		//Create and add panels
		lowerCrossoverPanel = MarkerDialog.addPanel(new JPanel());
		//Add controls to panel
		lowerSlider.setPaintTicks(true);
		lowerSlider.setMinorTickSpacing(25);
		// These bounds are also the limits commitLower clamps typed input to; the upper crossover
		// uses the same 1 to 250 and amplification uses 1 to 500.
		lowerSlider.setMinimum(1);
		lowerSlider.setMaximum(250);
		lowerCrossoverPanel.add(lowerSlider);
		lowerField.setHorizontalAlignment(SwingConstants.RIGHT);
		lowerField.setColumns(6);
		lowerCrossoverPanel.add(lowerField);
		lowerCrossoverPanel.add(new JLabel("Hz lower crossover frequency"));
		
		upperCrossoverPanel = MarkerDialog.addPanel(new JPanel());
		upperSlider.setPaintTicks(true);
		upperSlider.setMinorTickSpacing(25);
		upperSlider.setMinimum(1);
		upperSlider.setMaximum(250);
		upperCrossoverPanel.add(upperSlider);
		upperField.setHorizontalAlignment(SwingConstants.RIGHT);
		upperField.setColumns(6);
		upperCrossoverPanel.add(upperField);
		upperCrossoverPanel.add(new JLabel("Hz upper crossover frequency"));
		
		amplificationPanel = MarkerDialog.addPanel(new JPanel());
		
		amplificationSlider.setPaintTicks(true);
		amplificationSlider.setMinorTickSpacing(50);
		amplificationSlider.setMinimum(1);
		amplificationSlider.setMaximum(500);
		amplificationPanel.add(amplificationSlider);
		amplificationField.setHorizontalAlignment(SwingConstants.RIGHT);
		amplificationField.setColumns(6);
		amplificationPanel.add(amplificationField);
		amplificationPanel.add(new JLabel("% amplification"));
		
		// The buttons are static members reached through MarkerDialog, so this handler receives
		// their events only until close removes it.
		MarkerDialog.previewButton.addActionListener(actionHandler);
		MarkerDialog.okButton.addActionListener(actionHandler);
		MarkerDialog.cancelButton.addActionListener(actionHandler);
		MarkerDialog.addButton.addActionListener(actionHandler);
		MarkerDialog.deleteButton.addActionListener(actionHandler);
		
		amplificationField.addActionListener(actionHandler);
		amplificationField.addFocusListener(focusHandler);
		upperField.addActionListener(actionHandler);
		upperField.addFocusListener(focusHandler);
		lowerField.addActionListener(actionHandler);
		lowerField.addFocusListener(focusHandler);
		
		frame.presetList.addMouseListener(mouseHandler);
		amplificationSlider.addChangeListener(sliderHandler);
		lowerSlider.addChangeListener(sliderHandler);
		upperSlider.addChangeListener(sliderHandler);
		
		frame.addWindowListener(windowHandler);
	}
	
	
	/**
	 * Every edit path ends here, so this is where crossover order is enforced: lower 120 with
	 * upper 80 becomes 80 and 120 before the controls are set. A slider set to a new value fires
	 * the slider listener, which writes the same value back and calls in again; a slider set to
	 * the value it already holds fires nothing, so the calls stop once values and controls agree.
	 */
	static void syncControls()
	{
		int temp;
		
		if(values[0] > values[1])
		{
			temp = values[0];
			values[0] = values[1];
			values[1] = temp;
		}
		
		lowerSlider.setValue(values[0]);
		lowerField.setText(String.valueOf(values[0]));
		upperSlider.setValue(values[1]);
		upperField.setText(String.valueOf(values[1]));
		amplificationSlider.setValue(values[2]);
		amplificationField.setText(String.valueOf(values[2]));
		
		// Copied in on every sync so values holds the range bar and envelope state as of the last
		// edit when it is previewed or saved.
		values[3] = RangeBar.lowValue;
		values[4] = RangeBar.highValue;
		
		if(MarkerDialog.envelopeEnabled)
		{
			values[5] = 1;
		}
		else
		{
			values[5] = 0;
		}
		
		MarkerDialog.applyState(values[3], values[4], values[5]);
		
		// Makes the next preview render again instead of replaying the previous render.
		MarkerDialog.modified = true;
	}
	
	
	/**
	 * The frame is built before the instance because the constructor registers listeners on it.
	 * The defaults below are written after the constructor's loadPresets call and are what
	 * readOrInitFile receives for slot 0; the array it returns replaces values.
	 */
	public static void showDialog()
	{
		frame = new MarkerDialog(TITLE, 3);
		instance = new BoosterDialog();
		
		values[0] = 10;
		values[1] = 80;
		values[2] = 200;
		values[3] = 25000;
		values[4] = 60000;
		values[5] = 0;
		
		values = MarkerDialog.readOrInitFile(0, values, configKey);
		// Applies the stored range and envelope first, because syncControls reads them back from
		// RangeBar and MarkerDialog into values.
		MarkerDialog.applyState(values[3], values[4], values[5]);
		syncControls();
		
		frame.setVisible(true);
	}
	
	
	/**
	 * Shared by OK, Cancel and the window's close box; apply is true only for OK.
	 */
	static void close(boolean apply)
	{
		// Captures the range bar and envelope state before any teardown runs, since OK passes
		// values on to insertPreset and applyEffect.
		values[3] = RangeBar.lowValue;
		values[4] = RangeBar.highValue;
		
		if(MarkerDialog.envelopeEnabled)
		{
			values[5] = 1;
		}
		else
		{
			values[5] = 0;
		}
		
		MarkerDialog.removeWaveform();
		
		// Removes the same handler objects the constructor added, reached through instance; the
		// static controls outlive the frame and would otherwise keep notifying this dialog.
		amplificationSlider.removeChangeListener(instance.sliderHandler);
		lowerSlider.removeChangeListener(instance.sliderHandler);
		upperSlider.removeChangeListener(instance.sliderHandler);
		amplificationField.removeActionListener(instance.actionHandler);
		amplificationField.removeFocusListener(instance.focusHandler);
		upperField.removeActionListener(instance.actionHandler);
		upperField.removeFocusListener(instance.focusHandler);
		lowerField.removeActionListener(instance.actionHandler);
		lowerField.removeFocusListener(instance.focusHandler);
		MarkerDialog.addButton.removeActionListener(instance.actionHandler);
		MarkerDialog.deleteButton.removeActionListener(instance.actionHandler);
		MarkerDialog.previewButton.removeActionListener(instance.actionHandler);
		MarkerDialog.okButton.removeActionListener(instance.actionHandler);
		MarkerDialog.cancelButton.removeActionListener(instance.actionHandler);
		
		MarkerDialog.removePanelAndSaveBounds(lowerCrossoverPanel, frame);
		MarkerDialog.removePanelAndSaveBounds(upperCrossoverPanel, frame);
		MarkerDialog.removePanelAndSaveBounds(amplificationPanel, frame);
		
		frame.westPanel.removeAll();
		frame.presetList.removeMouseListener(instance.mouseHandler);
		frame.removeWindowListener(instance.windowHandler);
		
		frame.dispose();
		MainFrame.instance.repaint();
		
		// Runs after the frame is gone: stores the final settings as preset 0, the slot showDialog
		// reads on the next opening, then applies the effect and refreshes the main view.
		if(apply)
		{
			UndoRedo.setEditName(TITLE);
			MarkerDialog.insertPreset(0, values, "", configKey);
			CoreLink.applyEffect(402653189, values, false);
			CoreLink.applyEffectToAllTracks(268435459, true);
			MainFrame.refreshView();
		}
	}
	
	
	/**
	 * Preview handler. result starts at 1 so that when nothing changed since the last render the
	 * existing preview is replayed; if generatePreview returns anything other than 1, modified
	 * stays true and the next press renders again. The buttons stay disabled until the render and
	 * playback calls return.
	 */
	public void apply()
	{
		int result = 1;
		
		MarkerDialog.setButtonsEnabled(false);
		
		// The envelope is stored into values whether or not a new render follows.
		MarkerDialog.storeEnvelope(values);
		if(MarkerDialog.modified)
		{
			result = CoreLink.generatePreview(402653189, values);
		}
		
		if(result == 1)
		{
			CoreLink.playPreview();
			MarkerDialog.modified = false;
		}
		
		MarkerDialog.setButtonsEnabled(true);
	}
	
	
	/**
	 * Text that is not an integer, such as 12a, leaves values[0] at its previous number; the
	 * result is then clamped to the slider range, so 300 becomes 250 and 0 becomes 1.
	 */
	public static void commitLower()
	{
		try
		{
			values[0] = Integer.valueOf(lowerField.getText());
		}
		catch (NumberFormatException e)
		{
			//Ignore
		}
		
		if(values[0] > lowerSlider.getMaximum())
		{
			values[0] = lowerSlider.getMaximum();
		}
		if(values[0] < lowerSlider.getMinimum())
		{
			values[0] = lowerSlider.getMinimum();
		}
		
		syncControls();
	}
	
	
	/**
	 * Same parse and clamp for the upper crossover; syncControls may then swap it with the lower
	 * value if it is now the smaller one.
	 */
	public static void commitUpper()
	{
		try
		{
			values[1] = Integer.valueOf(upperField.getText());
		}
		catch (NumberFormatException e)
		{
			//Ignore
		}
		
		if(values[1] > upperSlider.getMaximum())
		{
			values[1] = upperSlider.getMaximum();
		}
		if(values[1] < upperSlider.getMinimum())
		{
			values[1] = upperSlider.getMinimum();
		}
		
		syncControls();
	}
	
	
	/**
	 * Same pattern for amplification, clamped to 1 through 500, so 750 is stored as 500.
	 */
	public static void commitAmplification()
	{
		try
		{
			values[2] = Integer.valueOf(amplificationField.getText());
		}
		catch (NumberFormatException e)
		{
			//Ignore
		}
		
		if(values[2] > amplificationSlider.getMaximum())
		{
			values[2] = amplificationSlider.getMaximum();
		}
		if(values[2] < amplificationSlider.getMinimum())
		{
			values[2] = amplificationSlider.getMinimum();
		}
		
		syncControls();
	}
	
	
	/**
	 * One listener serves the shared MarkerDialog buttons and the three fields, choosing by event
	 * source; pressing Enter in a field commits it.
	 */
	class BoosterActionHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			
			if(object == MarkerDialog.previewButton)
			{
				apply();
			}
			else if(object == MarkerDialog.okButton)
			{
				close(true);
			}
			else if(object == MarkerDialog.cancelButton)
			{
				close(false);
			}
			else if(object == MarkerDialog.addButton)
			{
				MarkerDialog.savePreset(values, configKey);
			}
			else if(object == MarkerDialog.deleteButton)
			{
				// getSelectedIndex returns -1 when nothing is selected, and that index is passed
				// on unchanged.
				MarkerDialog.removeEntry(frame.presetList.getSelectedIndex(), values, configKey);
			}
			else if(object == lowerField)
			{
				commitLower();
			}
			else if(object == upperField)
			{
				commitUpper();
			}
			else if(object == amplificationField)
			{
				commitAmplification();
			}
		}
	}
	
	
	/**
	 * Commits a field when it loses focus, so a typed value takes effect even without Enter.
	 */
	class BoosterFocusHandler extends FocusAdapter
	{
		public void focusLost(FocusEvent event)
		{
			Object object = event.getSource();
			
			if(object == lowerField)
			{
				commitLower();
			}
			else if(object == upperField)
			{
				commitUpper();
			}
			else if(object == amplificationField)
			{
				commitAmplification();
			}
		}
	}
	
	
	/**
	 * Only a double click loads a preset; a single click just changes the list selection.
	 */
	class BoosterClickHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent event)
		{
			int index = -1;
			
			Object object = event.getSource();
			
			if(object == frame.presetList && event.getClickCount() == 2)
			{
				index = frame.presetList.getSelectedIndex();
				//Load the file
				if(index >= 0)
				{
					// The returned array replaces values, and its range and envelope entries are
					// applied before syncControls copies the live state back into index 3 to 5.
					values = MarkerDialog.readOrInitFile(index, values, configKey);
					MarkerDialog.applyState(values[3], values[4], values[5]);
					syncControls();
				}
			}
		}
	}
	
	
	/**
	 * Copies the moved slider's value into values; because syncControls also sets modified, any
	 * slider move makes the next preview render again.
	 */
	class BoosterSliderListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent event)
		{
			Object object = event.getSource();
			
			if(object == lowerSlider)
			{
				values[0] = lowerSlider.getValue();
				syncControls();
			}
			else if(object == upperSlider)
			{
				values[1] = upperSlider.getValue();
				syncControls();
			}
			else if(object == amplificationSlider)
			{
				values[2] = amplificationSlider.getValue();
				syncControls();
			}
		}
	}
	
	
	/**
	 * Treats the close box like Cancel so the same teardown runs.
	 */
	class BoosterWindowCloser extends WindowAdapter
	{
		public void windowClosing(WindowEvent event)
		{
			if(event.getSource() == frame)
			{
				close(false);
			}
		}
	}
}
