/*
 * Builds and drives a thirteen-band equalizer dialog. Each band has a vertical slider and a text
 * field in its own panel in the PresetDialog settings area, and all bands share one static int
 * array of gains, index 0 for 2 Hz through index 12 for 20 kHz. show() creates the dialog and the
 * controller, loads preset slot 0 and pushes gains into the widgets through refreshFields. Slider
 * moves, Enter in a field and focus loss each write one gains entry, then call refreshFields,
 * which redraws every band and marks the settings dirty so preview() makes new audio. close()
 * detaches every listener and panel and disposes the dialog; when saving, it also stores slot 0
 * and applies gains through CoreLink.
 */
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

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Widgets, gains, frame and instance are static, so every object of this class shares them, and
 * the handlers reach them directly rather than through an instance.
 */
public class EqualizerController {

	/**
	 * Title passed to the PresetDialog that show() creates.
	 */
	static final String TITLE = "Equalizer";
	
	/**
	 * Assigned by show() right after frame. refreshFields reads instance.dirty and close() uses
	 * its listener objects, so both throw NullPointerException if they are called before show().
	 */
	static EqualizerController instance = null;
	/**
	 * Created in show() before the constructor runs, because the constructor registers listeners
	 * on frame.presetList and on frame itself.
	 */
	static PresetDialog frame = null;
	
	/**
	 * Preset store location from PresetDialog.getPresetFile; it is passed to every load, save,
	 * write and delete call in this class.
	 */
	static String presetFile = null;
	/**
	 * Per-band gain in percent of full scale, where 100 means 0x800000. Slider values are the same
	 * numbers, and typed values are clamped to the slider range 35 to 300.
	 */
	static int[] gains = new int[13];
	/**
	 * True when gains may differ from the audio of the last preview. The constructor and every
	 * refreshFields call set it, and it is cleared only after a preview plays.
	 */
	boolean dirty;

	/**
	 * One handler per kind of event is shared by all widgets, and each handler tells the widgets
	 * apart by comparing the event source with the static fields.
	 */
	ActionHandler actionListener = new ActionHandler();
	SliderChangeListener sliderListener = new SliderChangeListener();
	PresetMouseListener mouseListener = new PresetMouseListener();
	/**
	 * FocusHandler is a static nested class, so it receives the controller explicitly in order to
	 * call the instance applyGain methods.
	 */
	FocusHandler focusListener = new FocusHandler(this);
	WindowCloseListener windowListener = new WindowCloseListener();
	
	/**
	 * A new panel is created for each band on every construction, while the sliders and fields
	 * below are created once with the class and reused; close() takes the panels out of the
	 * dialog.
	 */
	static JPanel panel2Hz;
	static JPanel panel5Hz;
	static JPanel panel10Hz;
	static JPanel panel20Hz;
	static JPanel panel50Hz;
	static JPanel panel100Hz;
	static JPanel panel200Hz;
	static JPanel panel500Hz;
	static JPanel panel1kHz;
	static JPanel panel2kHz;
	static JPanel panel5kHz;
	static JPanel panel10kHz;
	static JPanel panel20kHz;
	
	/**
	 * Shared by every dialog that is opened. The constructor re-applies their settings and adds
	 * listeners each time, which is why close() must remove those listeners.
	 */
	static JSlider slider2Hz = new JSlider();
	static JSlider slider5Hz = new JSlider();
	static JSlider slider10Hz = new JSlider();
	static JSlider slider20Hz = new JSlider();
	static JSlider slider50Hz = new JSlider();
	static JSlider slider100Hz = new JSlider();
	static JSlider slider200Hz = new JSlider();
	static JSlider slider500Hz = new JSlider();
	static JSlider slider1kHz = new JSlider();
	static JSlider slider2kHz = new JSlider();
	static JSlider slider5kHz = new JSlider();
	static JSlider slider10kHz = new JSlider();
	static JSlider slider20kHz = new JSlider();
	
	/**
	 * Typed values are read back by the matching applyGain method, and refreshFields overwrites
	 * the text after every change.
	 */
	static JTextField field2Hz = new JTextField();
	static JTextField field5Hz = new JTextField();
	static JTextField field10Hz = new JTextField();
	static JTextField field20Hz = new JTextField();
	static JTextField field50Hz = new JTextField();
	static JTextField field100Hz = new JTextField();
	static JTextField field200Hz = new JTextField();
	static JTextField field500Hz = new JTextField();
	static JTextField field1kHz = new JTextField();
	static JTextField field2kHz = new JTextField();
	static JTextField field5kHz = new JTextField();
	static JTextField field10kHz = new JTextField();
	static JTextField field20kHz = new JTextField();
	
	/**
	 * Requires frame to be set already. Builds the thirteen band panels, then wires up all
	 * listeners. show() resets gains and loads slot 0 after this returns.
	 */
	public EqualizerController() {
		// Starts dirty so the first preview generates audio instead of replaying nothing.
		dirty = true;

		presetFile = PresetDialog.getPresetFile( 3 );
		// Called with the shared gains array and the preset path before any band widget exists.
		PresetDialog.loadPresets( gains, presetFile );
		
		// One row of thirteen equal columns with 5 pixel gaps, one column per band panel, filled
		// in frequency order by the blocks below.
		PresetDialog.getSettingsPanel().setLayout(new GridLayout(1,13,5,5));
		
		// Create panel for 2Hz
		panel2Hz = PresetDialog.addSettingsPanel(new JPanel());
		// Every band repeats this block: a vertical slider in percent from 35 to 300 with minor
		// ticks every 10, then a right-aligned four-column field and a label, all centred with 2
		// pixel gaps.
		panel2Hz.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));
		slider2Hz.setPaintTicks(true);
		slider2Hz.setMinorTickSpacing(10);
		slider2Hz.setMinimum(35);
		slider2Hz.setMaximum(300);
		slider2Hz.setOrientation(SwingConstants.VERTICAL);
		panel2Hz.add(slider2Hz);
		field2Hz.setHorizontalAlignment(JTextField.RIGHT);
		field2Hz.setColumns(4);
		panel2Hz.add(field2Hz);
		// The label is the only part that differs between band blocks apart from the field and
		// slider names.
		panel2Hz.add( new JLabel("2 Hz", SwingConstants.LEFT));
		
		// Create panel for 5Hz
		panel5Hz = PresetDialog.addSettingsPanel(new JPanel());
		panel5Hz.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));
		slider5Hz.setPaintTicks(true);
		slider5Hz.setMinorTickSpacing(10);
		slider5Hz.setMinimum(35);
		slider5Hz.setMaximum(300);
		slider5Hz.setOrientation(SwingConstants.VERTICAL);
		panel5Hz.add(slider5Hz);
		field5Hz.setHorizontalAlignment(JTextField.RIGHT);
		field5Hz.setColumns(4);
		panel5Hz.add(field5Hz);
		panel5Hz.add( new JLabel("5 Hz", SwingConstants.LEFT));
		
		// Create panel for 10Hz
		panel10Hz = PresetDialog.addSettingsPanel(new JPanel());
		panel10Hz.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));
		slider10Hz.setPaintTicks(true);
		slider10Hz.setMinorTickSpacing(10);
		slider10Hz.setMinimum(35);
		slider10Hz.setMaximum(300);
		slider10Hz.setOrientation(SwingConstants.VERTICAL);
		panel10Hz.add(slider10Hz);
		field10Hz.setHorizontalAlignment(JTextField.RIGHT);
		field10Hz.setColumns(4);
		panel10Hz.add(field10Hz);
		panel10Hz.add( new JLabel("10 Hz", SwingConstants.LEFT));
		
		// Create panel for 20Hz
		panel20Hz = PresetDialog.addSettingsPanel(new JPanel());
		panel20Hz.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));
		slider20Hz.setPaintTicks(true);
		slider20Hz.setMinorTickSpacing(10);
		slider20Hz.setMinimum(35);
		slider20Hz.setMaximum(300);
		slider20Hz.setOrientation(SwingConstants.VERTICAL);
		panel20Hz.add(slider20Hz);
		field20Hz.setHorizontalAlignment(JTextField.RIGHT);
		field20Hz.setColumns(4);
		panel20Hz.add(field20Hz);
		panel20Hz.add( new JLabel("20 Hz", SwingConstants.LEFT));
		
		// Create panel for 50Hz
		panel50Hz = PresetDialog.addSettingsPanel(new JPanel());
		panel50Hz.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));
		slider50Hz.setPaintTicks(true);
		slider50Hz.setMinorTickSpacing(10);
		slider50Hz.setMinimum(35);
		slider50Hz.setMaximum(300);
		slider50Hz.setOrientation(SwingConstants.VERTICAL);
		panel50Hz.add(slider50Hz);
		field50Hz.setHorizontalAlignment(JTextField.RIGHT);
		field50Hz.setColumns(4);
		panel50Hz.add(field50Hz);
		panel50Hz.add( new JLabel("50 Hz", SwingConstants.LEFT));
		
		// Create panel for 100Hz
		panel100Hz = PresetDialog.addSettingsPanel(new JPanel());
		panel100Hz.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));
		slider100Hz.setPaintTicks(true);
		slider100Hz.setMinorTickSpacing(10);
		slider100Hz.setMinimum(35);
		slider100Hz.setMaximum(300);
		slider100Hz.setOrientation(SwingConstants.VERTICAL);
		panel100Hz.add(slider100Hz);
		field100Hz.setHorizontalAlignment(JTextField.RIGHT);
		field100Hz.setColumns(4);
		panel100Hz.add(field100Hz);
		panel100Hz.add( new JLabel("100 Hz", SwingConstants.LEFT));
		
		// Create panel for 200Hz
		panel200Hz = PresetDialog.addSettingsPanel(new JPanel());
		panel200Hz.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));
		slider200Hz.setPaintTicks(true);
		slider200Hz.setMinorTickSpacing(10);
		slider200Hz.setMinimum(35);
		slider200Hz.setMaximum(300);
		slider200Hz.setOrientation(SwingConstants.VERTICAL);
		panel200Hz.add(slider200Hz);
		field200Hz.setHorizontalAlignment(JTextField.RIGHT);
		field200Hz.setColumns(4);
		panel200Hz.add(field200Hz);
		panel200Hz.add( new JLabel("200 Hz", SwingConstants.LEFT));
		
		// Create panel for 500Hz
		panel500Hz = PresetDialog.addSettingsPanel(new JPanel());
		panel500Hz.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));
		slider500Hz.setPaintTicks(true);
		slider500Hz.setMinorTickSpacing(10);
		slider500Hz.setMinimum(35);
		slider500Hz.setMaximum(300);
		slider500Hz.setOrientation(SwingConstants.VERTICAL);
		panel500Hz.add(slider500Hz);
		field500Hz.setHorizontalAlignment(JTextField.RIGHT);
		field500Hz.setColumns(4);
		panel500Hz.add(field500Hz);
		panel500Hz.add( new JLabel("500 Hz", SwingConstants.LEFT));
		
		// Create panel for 1kHz
		panel1kHz = PresetDialog.addSettingsPanel(new JPanel());
		panel1kHz.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));
		slider1kHz.setPaintTicks(true);
		slider1kHz.setMinorTickSpacing(10);
		slider1kHz.setMinimum(35);
		slider1kHz.setMaximum(300);
		slider1kHz.setOrientation(SwingConstants.VERTICAL);
		panel1kHz.add(slider1kHz);
		field1kHz.setHorizontalAlignment(JTextField.RIGHT);
		field1kHz.setColumns(4);
		panel1kHz.add(field1kHz);
		panel1kHz.add( new JLabel("1 kHz", SwingConstants.LEFT));
		
		// Create panel for 2kHz
		panel2kHz = PresetDialog.addSettingsPanel(new JPanel());
		panel2kHz.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));
		slider2kHz.setPaintTicks(true);
		slider2kHz.setMinorTickSpacing(10);
		slider2kHz.setMinimum(35);
		slider2kHz.setMaximum(300);
		slider2kHz.setOrientation(SwingConstants.VERTICAL);
		panel2kHz.add(slider2kHz);
		field2kHz.setHorizontalAlignment(JTextField.RIGHT);
		field2kHz.setColumns(4);
		panel2kHz.add(field2kHz);
		panel2kHz.add( new JLabel("2 kHz", SwingConstants.LEFT));
		
		// Create panel for 5kHz
		panel5kHz = PresetDialog.addSettingsPanel(new JPanel());
		panel5kHz.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));
		slider5kHz.setPaintTicks(true);
		slider5kHz.setMinorTickSpacing(10);
		slider5kHz.setMinimum(35);
		slider5kHz.setMaximum(300);
		slider5kHz.setOrientation(SwingConstants.VERTICAL);
		panel5kHz.add(slider5kHz);
		field5kHz.setHorizontalAlignment(JTextField.RIGHT);
		field5kHz.setColumns(4);
		panel5kHz.add(field5kHz);
		panel5kHz.add( new JLabel("5 kHz", SwingConstants.LEFT));

		// Create panel for 10kHz
		panel10kHz = PresetDialog.addSettingsPanel(new JPanel());
		panel10kHz.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));
		slider10kHz.setPaintTicks(true);
		slider10kHz.setMinorTickSpacing(10);
		slider10kHz.setMinimum(35);
		slider10kHz.setMaximum(300);
		slider10kHz.setOrientation(SwingConstants.VERTICAL);
		panel10kHz.add(slider10kHz);
		field10kHz.setHorizontalAlignment(JTextField.RIGHT);
		field10kHz.setColumns(4);
		panel10kHz.add(field10kHz);
		panel10kHz.add( new JLabel("10 kHz", SwingConstants.LEFT));

		// Create panel for 20kHz
		panel20kHz = PresetDialog.addSettingsPanel(new JPanel());
		panel20kHz.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));
		slider20kHz.setPaintTicks(true);
		slider20kHz.setMinorTickSpacing(10);
		slider20kHz.setMinimum(35);
		slider20kHz.setMaximum(300);
		slider20kHz.setOrientation(SwingConstants.VERTICAL);
		panel20kHz.add(slider20kHz);
		field20kHz.setHorizontalAlignment(JTextField.RIGHT);
		field20kHz.setColumns(4);
		panel20kHz.add(field20kHz);
		panel20kHz.add( new JLabel("20 kHz", SwingConstants.LEFT));
		
		// These buttons are static fields of PresetDialog and outlive each dialog. close() must
		// remove these registrations, or the next show() would add the handler again and run it
		// twice per click.
		PresetDialog.previewButton.addActionListener(actionListener);
		PresetDialog.okButton.addActionListener(actionListener);
		PresetDialog.cancelButton.addActionListener(actionListener);
		PresetDialog.addButton.addActionListener(actionListener);
		PresetDialog.deleteButton.addActionListener(actionListener);
		
		// Each field applies its text both on Enter, as an action event, and when it loses focus,
		// so an edit counts even if the user tabs or clicks away.
		field2Hz.addActionListener(actionListener);
		field2Hz.addFocusListener(focusListener);
		field5Hz.addActionListener(actionListener);
		field5Hz.addFocusListener(focusListener);
		field10Hz.addActionListener(actionListener);
		field10Hz.addFocusListener(focusListener);
		field20Hz.addActionListener(actionListener);
		field20Hz.addFocusListener(focusListener);
		field50Hz.addActionListener(actionListener);
		field50Hz.addFocusListener(focusListener);
		field100Hz.addActionListener(actionListener);
		field100Hz.addFocusListener(focusListener);
		field200Hz.addActionListener(actionListener);
		field200Hz.addFocusListener(focusListener);
		field500Hz.addActionListener(actionListener);
		field500Hz.addFocusListener(focusListener);
		field1kHz.addActionListener(actionListener);
		field1kHz.addFocusListener(focusListener);
		field2kHz.addActionListener(actionListener);
		field2kHz.addFocusListener(focusListener);
		field5kHz.addActionListener(actionListener);
		field5kHz.addFocusListener(focusListener);
		field10kHz.addActionListener(actionListener);
		field10kHz.addFocusListener(focusListener);
		field20kHz.addActionListener(actionListener);
		field20kHz.addFocusListener(focusListener);
		
		
		// A double-click in the preset list loads that preset into gains through
		// PresetMouseListener.
		frame.presetList.addMouseListener(mouseListener);
		
		// Sliders get their listener last. A setValue call from refreshFields fires it only when
		// the value actually changes.
		slider2Hz.addChangeListener(sliderListener);
		slider5Hz.addChangeListener(sliderListener);
		slider10Hz.addChangeListener(sliderListener);
		slider20Hz.addChangeListener(sliderListener);
		slider50Hz.addChangeListener(sliderListener);
		slider100Hz.addChangeListener(sliderListener);
		slider200Hz.addChangeListener(sliderListener);
		slider500Hz.addChangeListener(sliderListener);
		slider1kHz.addChangeListener(sliderListener);
		slider2kHz.addChangeListener(sliderListener);
		slider5kHz.addChangeListener(sliderListener);
		slider10kHz.addChangeListener(sliderListener);
		slider20kHz.addChangeListener(sliderListener);
		
		// Closing the window from its title bar is handled as Cancel.
		frame.addWindowListener(windowListener);
	}
	
	// Gain values are percentages of the full-scale level 0x800000.
	static void refreshFields()
	{
		// Requires show() to have set instance. Marks the settings changed so the next preview()
		// regenerates, then rewrites every band, not only the one that changed.
		instance.dirty = true;
		
		// The slider model clamps values outside 35..300. If the value changes,
		// SliderChangeListener stores it back into gains[0] and re-enters this method. The nested
		// pass finds the slider already at that value, fires nothing, and the outer pass then
		// continues.
		slider2Hz.setValue(gains[0]);
		// Percent becomes a raw level before formatting: 100 gives 100/100.0*8388608 = 8388608, 35
		// gives 2936012.8, which is truncated to 2936012, and 300 gives 25165824.
		field2Hz.setText(Units.formatLevel((int) (gains[0]/100.0 * 0x800000)));
		
		slider5Hz.setValue(gains[1]);
		field5Hz.setText(Units.formatLevel((int) (gains[1]/100.0 * 0x800000)));
		
		slider10Hz.setValue(gains[2]);
		field10Hz.setText(Units.formatLevel((int) (gains[2]/100.0 * 0x800000)));
		
		slider20Hz.setValue(gains[3]);
		field20Hz.setText(Units.formatLevel((int) (gains[3]/100.0 * 0x800000)));
		
		slider50Hz.setValue(gains[4]);
		field50Hz.setText(Units.formatLevel((int) (gains[4]/100.0 * 0x800000)));
		
		slider100Hz.setValue(gains[5]);
		field100Hz.setText(Units.formatLevel((int) (gains[5]/100.0 * 0x800000)));
		
		slider200Hz.setValue(gains[6]);
		field200Hz.setText(Units.formatLevel((int) (gains[6]/100.0 * 0x800000)));
		
		slider500Hz.setValue(gains[7]);
		field500Hz.setText(Units.formatLevel((int) (gains[7]/100.0 * 0x800000)));
		
		slider1kHz.setValue(gains[8]);
		field1kHz.setText(Units.formatLevel((int) (gains[8]/100.0 * 0x800000)));
		
		slider2kHz.setValue(gains[9]);
		field2kHz.setText(Units.formatLevel((int) (gains[9]/100.0 * 0x800000)));
		
		slider5kHz.setValue(gains[10]);
		field5kHz.setText(Units.formatLevel((int) (gains[10]/100.0 * 0x800000)));
		
		slider10kHz.setValue(gains[11]);
		field10kHz.setText(Units.formatLevel((int) (gains[11]/100.0 * 0x800000)));
		
		slider20kHz.setValue(gains[12]);
		field20kHz.setText(Units.formatLevel((int) (gains[12]/100.0 * 0x800000)));
	}
	
	
	
	/**
	 * The dialog must exist before the constructor runs, and instance must be assigned before
	 * refreshFields, so these first two statements cannot be swapped.
	 */
	public static void show()
	{
		// A new dialog is built on every call, while the static sliders and fields from any
		// earlier dialog are placed into it again.
		frame = new PresetDialog(TITLE, 7);
		instance = new EqualizerController();
		
		// Every band starts at 100 percent, full scale, before slot 0 is loaded.
		gains[0] = 100;
		gains[1] = 100;
		gains[2] = 100;
		gains[3] = 100;
		gains[4] = 100;
		gains[5] = 100;
		gains[6] = 100;
		gains[7] = 100;
		gains[8] = 100;
		gains[9] = 100;
		gains[10] = 100;
		gains[11] = 100;
		gains[12] = 100;
		
		// The array returned by loadPreset replaces gains, so later code must read the static
		// field and not keep an older reference.
		gains = PresetDialog.loadPreset(0, gains, presetFile);
		// Pushes the loaded gains into all sliders and fields before the dialog becomes visible.
		refreshFields();
		
		frame.setVisible(true);
	}
	
	/**
	 * Tears down in the reverse order of the constructor: listeners first, so no handler runs on a
	 * half-removed dialog, then panels, then the frame. save is true only from OK, while Cancel
	 * and the window close button pass false.
	 */
	static void close(boolean save)
	{
		slider2Hz.removeChangeListener(instance.sliderListener);
		slider5Hz.removeChangeListener(instance.sliderListener);
		slider10Hz.removeChangeListener(instance.sliderListener);
		slider20Hz.removeChangeListener(instance.sliderListener);
		slider50Hz.removeChangeListener(instance.sliderListener);
		slider100Hz.removeChangeListener(instance.sliderListener);
		slider200Hz.removeChangeListener(instance.sliderListener);
		slider500Hz.removeChangeListener(instance.sliderListener);
		slider1kHz.removeChangeListener(instance.sliderListener);
		slider2kHz.removeChangeListener(instance.sliderListener);
		slider5kHz.removeChangeListener(instance.sliderListener);
		slider10kHz.removeChangeListener(instance.sliderListener);
		slider20kHz.removeChangeListener(instance.sliderListener);
		
		field2Hz.removeActionListener(instance.actionListener);
		field2Hz.removeFocusListener(instance.focusListener);
		field5Hz.removeActionListener(instance.actionListener);
		field5Hz.removeFocusListener(instance.focusListener);
		field10Hz.removeActionListener(instance.actionListener);
		field10Hz.removeFocusListener(instance.focusListener);
		field20Hz.removeActionListener(instance.actionListener);
		field20Hz.removeFocusListener(instance.focusListener);
		field50Hz.removeActionListener(instance.actionListener);
		field50Hz.removeFocusListener(instance.focusListener);
		field100Hz.removeActionListener(instance.actionListener);
		field100Hz.removeFocusListener(instance.focusListener);
		field200Hz.removeActionListener(instance.actionListener);
		field200Hz.removeFocusListener(instance.focusListener);
		field500Hz.removeActionListener(instance.actionListener);
		field500Hz.removeFocusListener(instance.focusListener);
		field1kHz.removeActionListener(instance.actionListener);
		field1kHz.removeFocusListener(instance.focusListener);
		field2kHz.removeActionListener(instance.actionListener);
		field2kHz.removeFocusListener(instance.focusListener);
		field5kHz.removeActionListener(instance.actionListener);
		field5kHz.removeFocusListener(instance.focusListener);
		field10kHz.removeActionListener(instance.actionListener);
		field10kHz.removeFocusListener(instance.focusListener);
		field20kHz.removeActionListener(instance.actionListener);
		field20kHz.removeFocusListener(instance.focusListener);
		
		// Removing these matters most, because the buttons are static and would otherwise keep
		// this controller's handler for the next dialog.
		PresetDialog.previewButton.removeActionListener(instance.actionListener);
		PresetDialog.okButton.removeActionListener(instance.actionListener);
		PresetDialog.cancelButton.removeActionListener(instance.actionListener);
		PresetDialog.addButton.removeActionListener(instance.actionListener);
		PresetDialog.deleteButton.removeActionListener(instance.actionListener);
		
		// Band panels leave the settings area, and the next constructor places the same static
		// sliders and fields into new panels.
		PresetDialog.removeSettingsPanel(panel2Hz,frame);
		PresetDialog.removeSettingsPanel(panel5Hz,frame);
		PresetDialog.removeSettingsPanel(panel10Hz,frame);
		PresetDialog.removeSettingsPanel(panel20Hz,frame);
		PresetDialog.removeSettingsPanel(panel50Hz,frame);
		PresetDialog.removeSettingsPanel(panel100Hz,frame);
		PresetDialog.removeSettingsPanel(panel200Hz,frame);
		PresetDialog.removeSettingsPanel(panel500Hz,frame);
		PresetDialog.removeSettingsPanel(panel1kHz,frame);
		PresetDialog.removeSettingsPanel(panel2kHz,frame);
		PresetDialog.removeSettingsPanel(panel5kHz,frame);
		PresetDialog.removeSettingsPanel(panel10kHz,frame);
		PresetDialog.removeSettingsPanel(panel20kHz,frame);
		// The preset list area is emptied as well, so the next dialog starts from an empty list
		// panel.
		PresetDialog.listPanel.removeAll();
		
		frame.presetList.removeMouseListener(instance.mouseListener);
		frame.removeWindowListener(instance.windowListener);
		
		// Disposal comes after all listeners are gone, so the teardown itself triggers none of the
		// handlers above.
		frame.dispose();
				
		// The main window is repainted whether or not anything is saved.
		MainFrame.instance.repaint();
		if(save)
		{
			// The edit name is set before the preset is written and the effect is applied.
			UndoRedo.setEditName("Equalizer");
			
			// Slot 0 is the slot show() loads, so settings confirmed with OK come back the next
			// time the dialog opens.
			PresetDialog.writePreset( 0, gains, "", presetFile );
			
			// Uses the same effect code and gains array that preview() passes to generatePreview.
			CoreLink.applyEffect(402653197, EqualizerController.gains, false); 
		    CoreLink.applyEffectToAllTracks(268435459, true);
		}
		// Runs on both the save and the cancel path.
		MainFrame.refreshView();
	}
	
	// Previews the current settings; a new preview is generated only after a change.
    public void preview() 
    {
    	// The dialog buttons stay disabled until generation and playback return, and they are
    	// re-enabled on both the success and the failure path.
    	PresetDialog.setButtonsEnabled(false);
    	
    	// ok starts at 1, so an unchanged setting skips generation and replays the existing
    	// preview. Playback needs a result of 1 from generatePreview.
    	int ok = 1;
		if( dirty )
		{
			// Runs only after a slider, field or preset load has called refreshFields since the
			// last successful preview.
			ok = CoreLink.generatePreview( 402653197, gains);
		}
		
		if( ok == 1 )
		{
			// Plays whatever preview was generated last, which is the current gains when
			// generation just succeeded.
			CoreLink.playPreview();
		
			// Cleared only on success, so after a failed generation the next click tries again.
			dirty = false;
		}

    	PresetDialog.setButtonsEnabled(true);
    }
    
    /**
     * Parses the field as a number, converts it to a percent gain, clamps it to the slider range
     * and redraws. The other twelve applyGain methods do the same for their own field, slider and
     * index.
     */
    public void applyGain2Hz()
    {
    	try
    	{
    		// Text that does not parse leaves gains[0] unchanged, and refreshFields then replaces
    		// the field text with the formatted previous value.
    		double vol = (Double.valueOf(field2Hz.getText()));
    	    // Reverses the scaling in refreshFields: a raw level of 4194304 gives
    	    // 4194304*100/8388608 = 50 percent, rounded to the nearest integer.
    	    gains[0] = (int)Math.round(Units.toRawLevel(vol)*100.0/0x800000);
    	}
    	catch(NumberFormatException ex)
    	{
    	}
    	
    	// Clamping uses the slider's own limits, 35 and 300. For example, a raw level that works
    	// out to 400 percent is stored as 300.
    	if(gains[0]>slider2Hz.getMaximum()) gains[0] = slider2Hz.getMaximum();
    	if(gains[0]<slider2Hz.getMinimum()) gains[0] = slider2Hz.getMinimum();
    	refreshFields();
    }
    
    public void applyGain5Hz()
    {
    	try
    	{
    		double vol = (Double.valueOf(field5Hz.getText()));
    	    // Same conversion as applyGain2Hz, writing index 1 for the 5 Hz band.
    	    gains[1] = (int)Math.round(Units.toRawLevel(vol)*100.0/0x800000);
    	}
    	catch(NumberFormatException ex)
    	{
    	}
    	
    	if(gains[1]>slider5Hz.getMaximum()) gains[1] = slider5Hz.getMaximum();
    	if(gains[1]<slider5Hz.getMinimum()) gains[1] = slider5Hz.getMinimum();
    	refreshFields();
    }
    
    public void applyGain10Hz()
    {
    	try
    	{
    		double vol = (Double.valueOf(field10Hz.getText()));
    	    gains[2] = (int)Math.round(Units.toRawLevel(vol)*100.0/0x800000);
    	}
    	catch(NumberFormatException ex)
    	{
    	}
    	
    	if(gains[2]>slider10Hz.getMaximum()) gains[2] = slider10Hz.getMaximum();
    	if(gains[2]<slider10Hz.getMinimum()) gains[2] = slider10Hz.getMinimum();
    	refreshFields();
    }
    
    public void applyGain20Hz()
    {
    	try
    	{
    		double vol = (Double.valueOf(field20Hz.getText()));
    	    gains[3] = (int)Math.round(Units.toRawLevel(vol)*100.0/0x800000);
    	}
    	catch(NumberFormatException ex)
    	{
    	}
    	
    	if(gains[3]>slider20Hz.getMaximum()) gains[3] = slider20Hz.getMaximum();
    	if(gains[3]<slider20Hz.getMinimum()) gains[3] = slider20Hz.getMinimum();
    	refreshFields();
    }
    
    public void applyGain50Hz()
    {
    	try
    	{
    		double vol = (Double.valueOf(field50Hz.getText()));
    	    gains[4] = (int)Math.round(Units.toRawLevel(vol)*100.0/0x800000);
    	}
    	catch(NumberFormatException ex)
    	{
    	}
    	
    	if(gains[4]>slider50Hz.getMaximum()) gains[4] = slider50Hz.getMaximum();
    	if(gains[4]<slider50Hz.getMinimum()) gains[4] = slider50Hz.getMinimum();
    	refreshFields();
    }
    
    public void applyGain100Hz()
    {
    	try
    	{
    		double vol = (Double.valueOf(field100Hz.getText()));
    	    gains[5] = (int)Math.round(Units.toRawLevel(vol)*100.0/0x800000);
    	}
    	catch(NumberFormatException ex)
    	{
    	}
    	
    	if(gains[5]>slider100Hz.getMaximum()) gains[5] = slider100Hz.getMaximum();
    	if(gains[5]<slider100Hz.getMinimum()) gains[5] = slider100Hz.getMinimum();
    	refreshFields();
    }
    
    public void applyGain200Hz()
    {
    	try
    	{
    		double vol = (Double.valueOf(field200Hz.getText()));
    	    gains[6] = (int)Math.round(Units.toRawLevel(vol)*100.0/0x800000);
    	}
    	catch(NumberFormatException ex)
    	{
    	}
    	
    	if(gains[6]>slider200Hz.getMaximum()) gains[6] = slider200Hz.getMaximum();
    	if(gains[6]<slider200Hz.getMinimum()) gains[6] = slider200Hz.getMinimum();
    	refreshFields();
    }
    
    public void applyGain500Hz()
    {
    	try
    	{
    		double vol = (Double.valueOf(field500Hz.getText()));
    	    gains[7] = (int)Math.round(Units.toRawLevel(vol)*100.0/0x800000);
    	}
    	catch(NumberFormatException ex)
    	{
    	}
    	
    	if(gains[7]>slider500Hz.getMaximum()) gains[7] = slider500Hz.getMaximum();
    	if(gains[7]<slider500Hz.getMinimum()) gains[7] = slider500Hz.getMinimum();
    	refreshFields();
    }
    
    public void applyGain1kHz()
    {
    	try
    	{
    		double vol = (Double.valueOf(field1kHz.getText()));
    	    gains[8] = (int)Math.round(Units.toRawLevel(vol)*100.0/0x800000);
    	}
    	catch(NumberFormatException ex)
    	{
    	}
    	
    	if(gains[8]>slider1kHz.getMaximum()) gains[8] = slider1kHz.getMaximum();
    	if(gains[8]<slider1kHz.getMinimum()) gains[8] = slider1kHz.getMinimum();
    	refreshFields();
    }
    
    public void applyGain2kHz()
    {
    	try
    	{
    		double vol = (Double.valueOf(field2kHz.getText()));
    	    gains[9] = (int)Math.round(Units.toRawLevel(vol)*100.0/0x800000);
    	}
    	catch(NumberFormatException ex)
    	{
    	}
    	
    	if(gains[9]>slider2kHz.getMaximum()) gains[9] = slider2kHz.getMaximum();
    	if(gains[9]<slider2kHz.getMinimum()) gains[9] = slider2kHz.getMinimum();
    	refreshFields();
    }
    
    public void applyGain5kHz()
    {
    	try
    	{
    		double vol = (Double.valueOf(field5kHz.getText()));
    	    gains[10] = (int)Math.round(Units.toRawLevel(vol)*100.0/0x800000);
    	}
    	catch(NumberFormatException ex)
    	{
    	}
    	
    	if(gains[10]>slider5kHz.getMaximum()) gains[10] = slider5kHz.getMaximum();
    	if(gains[10]<slider5kHz.getMinimum()) gains[10] = slider5kHz.getMinimum();
    	refreshFields();
    }
    
    public void applyGain10kHz()
    {
    	try
    	{
    		double vol = (Double.valueOf(field10kHz.getText()));
    	    gains[11] = (int)Math.round(Units.toRawLevel(vol)*100.0/0x800000);
    	}
    	catch(NumberFormatException ex)
    	{
    	}
    	
    	if(gains[11]>slider10kHz.getMaximum()) gains[11] = slider10kHz.getMaximum();
    	if(gains[11]<slider10kHz.getMinimum()) gains[11] = slider10kHz.getMinimum();
    	refreshFields();
    }
    
    public void applyGain20kHz()
    {
    	try
    	{
    		double vol = (Double.valueOf(field20kHz.getText()));
    	    gains[12] = (int)Math.round(Units.toRawLevel(vol)*100.0/0x800000);
    	}
    	catch(NumberFormatException ex)
    	{
    	}
    	
    	// The last band clamps against its own slider; all sliders share the range 35 to 300, set
    	// in the constructor.
    	if(gains[12]>slider20kHz.getMaximum()) gains[12] = slider20kHz.getMaximum();
    	if(gains[12]<slider20kHz.getMinimum()) gains[12] = slider20kHz.getMinimum();
    	refreshFields();
    }
    
    
    /**
     * The source check ignores close events from any window other than the current dialog.
     */
    class WindowCloseListener extends WindowAdapter
    {
    	public void windowClosing(WindowEvent evt) 
    	{
           	if(evt.getSource() == frame)
          	{
          		close(false);
          	}
        }
    }
    
    /**
     * Copies a moved slider's value into its gains entry and redraws. It also fires when
     * refreshFields sets a slider to a new value, which keeps each gains entry equal to its
     * slider.
     */
    class SliderChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent evt) {
			
			Object obj = evt.getSource();
			
			// Sources are compared by identity with the static sliders, and an event from any
			// other source is ignored.
			if(obj == slider2Hz)
			{
				// Slider values already lie within 35..300, so no clamping is needed here, unlike
				// the text path.
				gains[0] = slider2Hz.getValue();
				refreshFields();
			}
			else if(obj == slider5Hz)
			{
				gains[1] = slider5Hz.getValue();
				refreshFields();
			}
			else if(obj == slider10Hz)
			{
				gains[2] = slider10Hz.getValue();
				refreshFields();
			}
			else if(obj == slider20Hz)
			{
				gains[3] = slider20Hz.getValue();
				refreshFields();
			}
			else if(obj == slider50Hz)
			{
				gains[4] = slider50Hz.getValue();
				refreshFields();
			}
			else if(obj == slider100Hz)
			{
				gains[5] = slider100Hz.getValue();
				refreshFields();
			}
			else if(obj == slider200Hz)
			{
				gains[6] = slider200Hz.getValue();
				refreshFields();
			}
			else if(obj == slider500Hz)
			{
				gains[7] = slider500Hz.getValue();
				refreshFields();
			}
			else if(obj == slider1kHz)
			{
				gains[8] = slider1kHz.getValue();
				refreshFields();
			}
			else if(obj == slider2kHz)
			{
				gains[9] = slider2kHz.getValue();
				refreshFields();
			}
			else if(obj == slider5kHz)
			{
				gains[10] = slider5kHz.getValue();
				refreshFields();
			}
			else if(obj == slider10kHz)
			{
				gains[11] = slider10kHz.getValue();
				refreshFields();
			}
			else if(obj == slider20kHz)
			{
				gains[12] = slider20kHz.getValue();
				refreshFields();
			}
		}
    }
    	
    /**
     * Routes button clicks and Enter presses in fields to the matching action. As an inner class,
     * it calls preview() and the applyGain methods on the enclosing controller.
     */
    class ActionHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent evt)
		{
			Object obj = evt.getSource();
			
			// preview() is an instance method, run on the controller that created this handler.
			if(obj == PresetDialog.previewButton)
			{
				preview();
			}
			else if(obj == PresetDialog.okButton)
			{
				// OK saves slot 0 and applies the effect before disposing the dialog.
				close(true);
			}
			else if(obj== PresetDialog.cancelButton)
			{
				// Cancel disposes the dialog without writing the preset or calling CoreLink.
				close(false);
			}
			else if(obj == PresetDialog.addButton)
			{
				// Add passes the current gains and the preset path to PresetDialog.savePreset.
				PresetDialog.savePreset( gains, presetFile );
			}
			else if(obj == PresetDialog.deleteButton)
			{
				// JList returns -1 when nothing is selected, and that index is passed on to
				// deletePreset unchanged.
				PresetDialog.deletePreset( frame.presetList.getSelectedIndex(), gains, presetFile );
			}
			else if(obj == field2Hz)
			{
				applyGain2Hz();
			}
			else if(obj == field5Hz)
			{
				applyGain5Hz();
			}
			else if(obj == field10Hz)
			{
				applyGain10Hz();
			}
			else if(obj == field20Hz)
			{
				applyGain20Hz();
			}
			else if(obj == field50Hz)
			{
				applyGain50Hz();
			}
			else if(obj == field100Hz)
			{
				applyGain100Hz();
			}
			else if(obj == field200Hz)
			{
				applyGain200Hz();
			}
			else if(obj == field500Hz)
			{
				applyGain500Hz();
			}
			else if(obj == field1kHz)
			{
				applyGain1kHz();
			}
			else if(obj == field2kHz)
			{
				applyGain2kHz();
			}
			else if(obj == field5kHz)
			{
				applyGain5kHz();
			}
			else if(obj == field10kHz)
			{
				applyGain10kHz();
			}
			else if(obj == field20kHz)
			{
				applyGain20kHz();
			}
		}
	}
	
	/**
	 * Static nested class, so it holds its controller in owner instead of an implicit outer
	 * reference.
	 */
	static class FocusHandler extends FocusAdapter
	{
		private final EqualizerController owner;
		
		FocusHandler(EqualizerController owner)
		{
			this.owner = owner;
		}
		/**
		 * Applies a field's text when it loses focus, using the same method that Enter triggers in
		 * ActionHandler.
		 */
		public void focusLost(FocusEvent evt)
		{
			Object obj = evt.getSource();
		
			if(obj == field2Hz)
			{
				// Goes through owner because a static nested class cannot call the instance
				// methods directly.
				owner.applyGain2Hz();
			}
			else if(obj == field5Hz)
			{
				owner.applyGain5Hz();
			}
			else if(obj == field10Hz)
			{
				owner.applyGain10Hz();
			}
			else if(obj == field20Hz)
			{
				owner.applyGain20Hz();
			}
			else if(obj == field50Hz)
			{
				owner.applyGain50Hz();
			}
			else if(obj == field100Hz)
			{
				owner.applyGain100Hz();
			}
			else if(obj == field200Hz)
			{
				owner.applyGain200Hz();
			}
			else if(obj == field500Hz)
			{
				owner.applyGain500Hz();
			}
			else if(obj == field1kHz)
			{
				owner.applyGain1kHz();
			}
			else if(obj == field2kHz)
			{
				owner.applyGain2kHz();
			}
			else if(obj == field5kHz)
			{
				owner.applyGain5kHz();
			}
			else if(obj == field10kHz)
			{
				owner.applyGain10kHz();
			}
			else if(obj == field20kHz)
			{
				owner.applyGain20kHz();
			}
		}
	}

/**
 * Loads a preset on double-click only; single clicks do nothing here.
 */
class PresetMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {	
    	
		// Ignores events from any component other than the current preset list.
		if( e.getSource() != frame.presetList ) return;

		// Double click
		if( e.getClickCount() == 2 )
		{
			int currentLine = frame.presetList.getSelectedIndex();
					
			// getSelectedIndex is -1 when nothing is selected, so this guard skips loading in that
			// case.
			if( currentLine >= 0 ) 
			{
				// The returned array replaces gains, then refreshFields pushes it to every band
				// and marks the settings dirty for the next preview.
				gains = PresetDialog.loadPreset( currentLine, gains, presetFile );
				refreshFields();
			}
		}
    }
  }
}
