/*
 * Edits four integer settings (a virtual base width, a real base width, a real base height and an
 * effect strength) through paired sliders and text fields placed in a PresetDialog, and stores
 * them as presets. show creates the dialog, then constructs the one Preview whose constructor
 * fills the panels and attaches its listener objects to the static controls. Every edit path
 * (dragging a slider, Enter or focus loss in a field, double-clicking a preset) writes baseValues
 * and then calls refreshFields, so slider and field always show the same number. closeDialog
 * detaches everything and disposes the dialog; only on OK does it write slot 0 back.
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

public class Preview {
	static final String TITLE = "Base Stretch";

	/**
	 * Set by closeDialog to its save flag, so it is true after OK and false after cancel or after
	 * closing the window.
	 */
	static boolean accepted = false;
	/**
	 * The Preview built by the latest show; closeDialog reaches the listener objects through it,
	 * because they are instance fields and must be the same objects that were added.
	 */
	static Preview instance;
	/**
	 * Must be assigned before the constructor runs, because the constructor attaches listeners to
	 * frame and to its presetList.
	 */
	static PresetDialog frame;
    static String settingsKey;
	/**
	 * Indexes: 0 is virtual width, 1 is real width, 2 is real height and 3 is effect percent. All
	 * handlers share this array, and it is replaced whole by the array that
	 * PresetDialog.loadPreset returns.
	 */
	public static int [] baseValues = new int[4];
    static JPanel     widthPanel;
	static JPanel     realWidthPanel;
	static JPanel     realHeightPanel;
	static JPanel     effectPanel;
	/**
	 * Controls are created once at class load and reused by every show, so the listeners added in
	 * the constructor must be removed in closeDialog or they would pile up across openings.
	 */
	static JSlider    virtualWidthSlider = new JSlider();
	static JSlider    realWidthSlider    = new JSlider();
	static JSlider    realHeightSlider   = new JSlider();
	static JSlider    effectSlider       = new JSlider();
	static JTextField virtualWidthField  = new JTextField();
	static JTextField realWidthField     = new JTextField();
	static JTextField realHeightField    = new JTextField();
	static JTextField effectField        = new JTextField();


	Preview() {
		// The key chosen here is used for every later load, save, delete and write of presets in
		// this class.
		settingsKey = PresetDialog.getPresetFile(1); 
		PresetDialog.loadPresets(baseValues, settingsKey);

		// Each row holds a slider, a field and a unit label in a panel returned by
		// PresetDialog.addSettingsPanel. Ranges are 20 to 5000 for both widths, 20 to 6000 for
		// height and 10 to 300 for effect; the commit methods clamp to the same bounds by reading
		// these slider limits.
		widthPanel = PresetDialog.addSettingsPanel(new JPanel());
		virtualWidthSlider.setPaintTicks(true);
		virtualWidthSlider.setMinorTickSpacing(100);
		virtualWidthSlider.setMinimum(20);
		virtualWidthSlider.setMaximum(5000);
		widthPanel.add(virtualWidthSlider);
		virtualWidthField.setHorizontalAlignment(SwingConstants.RIGHT);
		virtualWidthField.setColumns(6);
		widthPanel.add(virtualWidthField);
		widthPanel.add(new JLabel("cm virtual basewidth"));

		realWidthPanel = PresetDialog.addSettingsPanel(new JPanel());
		realWidthSlider.setPaintTicks(true);
		realWidthSlider.setMinorTickSpacing(100);
		realWidthSlider.setMinimum(20);
		realWidthSlider.setMaximum(5000);
		realWidthPanel.add(realWidthSlider);
		realWidthField.setHorizontalAlignment(SwingConstants.RIGHT);
		realWidthField.setColumns(6);
		realWidthPanel.add(realWidthField);
		realWidthPanel.add(new JLabel("cm real basewidth"));

		realHeightPanel = PresetDialog.addSettingsPanel(new JPanel());
		realHeightSlider.setPaintTicks(true);
		realHeightSlider.setMinorTickSpacing(200);
		realHeightSlider.setMinimum(20);
		realHeightSlider.setMaximum(6000);
		realHeightPanel.add(realHeightSlider);
		realHeightField.setHorizontalAlignment(SwingConstants.RIGHT);
		realHeightField.setColumns(6);
		realHeightPanel.add(realHeightField);
		realHeightPanel.add(new JLabel("cm real baseheight"));

		effectPanel = PresetDialog.addSettingsPanel(new JPanel());
		effectSlider.setPaintTicks(true);
		effectSlider.setMinorTickSpacing(20);
		effectSlider.setMinimum(10);
		effectSlider.setMaximum(300);
		effectPanel.add(effectSlider);
		effectField.setHorizontalAlignment(SwingConstants.RIGHT);
		effectField.setColumns(6);
		effectPanel.add(effectField);
		effectPanel.add(new JLabel("% effect strength"));

		// One ActionHandler serves the four dialog buttons and the four fields, telling them apart
		// by event source.
		PresetDialog.okButton.addActionListener(actionListener);
		PresetDialog.cancelButton.addActionListener(actionListener);
		PresetDialog.addButton.addActionListener(actionListener);
		PresetDialog.deleteButton.addActionListener(actionListener);

		// Fields commit on Enter through the action listener and on leaving through the focus
		// listener, so typed text takes effect either way.
		virtualWidthField.addActionListener(actionListener);
		virtualWidthField.addFocusListener(focusListener);
		realWidthField.addActionListener(actionListener);
		realWidthField.addFocusListener(focusListener);
		realHeightField.addActionListener(actionListener);
		realHeightField.addFocusListener(focusListener);
		effectField.addActionListener(actionListener);
		effectField.addFocusListener(focusListener);

		frame.presetList.addMouseListener(mouseListener);

		virtualWidthSlider.addChangeListener(sliderListener);
		realWidthSlider.addChangeListener(sliderListener);
		realHeightSlider.addChangeListener(sliderListener);
		effectSlider.addChangeListener(sliderListener);

		frame.addWindowListener(windowListener);
	}

	/**
	 * A slider setValue that changes the value notifies sliderListener, which stores the slider's
	 * value and calls this method again. The nested call sets the same values, so no slider fires
	 * and the chain stops. A value outside a slider's range is clamped by the slider, and when
	 * that moves the slider, the clamped value is written back into baseValues.
	 */
	static void refreshFields() {
		virtualWidthSlider.setValue(baseValues[0]);
		virtualWidthField.setText(String.valueOf(baseValues[0]));
		realWidthSlider.setValue(baseValues[1]);
		realWidthField.setText(String.valueOf(baseValues[1]));
		realHeightSlider.setValue(baseValues[2]);
		realHeightField.setText(String.valueOf(baseValues[2]));
		effectSlider.setValue(baseValues[3]);
		effectField.setText(String.valueOf(baseValues[3]));
	}

	public static void show() {
		// The dialog must exist before the Preview is built, since the constructor reads frame.
		frame = new PresetDialog(TITLE, 4);
		instance = new Preview();
		// These defaults form the array handed to loadPreset for slot 0, the same slot closeDialog
		// writes when saving.
		baseValues[0] = 500;
		baseValues[1] = 250;
		baseValues[2] = 380;
		baseValues[3] = 90;
		baseValues = PresetDialog.loadPreset(0, baseValues, settingsKey);
		refreshFields();
		frame.setVisible(true);
	}

	/**
	 * Teardown mirrors the constructor: each listener added there is removed here through
	 * instance, then the settings panels and list panel contents are cleared and the dialog is
	 * disposed. With save false nothing is written, though baseValues still holds the last edits
	 * in memory.
	 */
	static void closeDialog(boolean save) {
		virtualWidthSlider.removeChangeListener(instance.sliderListener);
		realWidthSlider.removeChangeListener(instance.sliderListener);
		realHeightSlider.removeChangeListener(instance.sliderListener);
		effectSlider.removeChangeListener(instance.sliderListener);

		virtualWidthField.removeActionListener(instance.actionListener);
		realWidthField.removeActionListener(instance.actionListener);
		realHeightField.removeActionListener(instance.actionListener);
		effectField.removeActionListener(instance.actionListener);

		virtualWidthField.removeFocusListener(instance.focusListener);
		realWidthField.removeFocusListener(instance.focusListener);
		realHeightField.removeFocusListener(instance.focusListener);
		effectField.removeFocusListener(instance.focusListener);

		PresetDialog.addButton.removeActionListener(instance.actionListener);
		PresetDialog.deleteButton.removeActionListener(instance.actionListener);
		PresetDialog.okButton.removeActionListener(instance.actionListener);
		PresetDialog.cancelButton.removeActionListener(instance.actionListener);

		PresetDialog.removeSettingsPanel(widthPanel, frame);
		PresetDialog.removeSettingsPanel(realWidthPanel, frame);
		PresetDialog.removeSettingsPanel(realHeightPanel, frame);
		PresetDialog.removeSettingsPanel(effectPanel, frame);
		PresetDialog.listPanel.removeAll();

		frame.presetList.removeMouseListener(instance.mouseListener);
		frame.removeWindowListener(instance.windowListener);
		frame.dispose();
		// The main window is repainted whether or not the values were saved.
		MainFrame.instance.repaint();
		if (save) {
			UndoRedo.setEditName(Preview.TITLE);
			PresetDialog.writePreset(0, baseValues, "", settingsKey);
		}
	    accepted = save;
	}

	/**
	 * Text that is not a plain decimal int (empty, "12.5", surrounding spaces, or too large for
	 * int) throws NumberFormatException and leaves the previous value in place. The result is then
	 * clamped to the slider range, so 9000 becomes 5000 and 3 becomes 20. refreshFields then
	 * rewrites the field, so rejected text is replaced by the number that was kept.
	 */
	static void commitVirtualWidth() {
	    try {
			baseValues[0] = Integer.valueOf(virtualWidthField.getText()).intValue();
	    }
	    catch (NumberFormatException e) {}
	    if (baseValues[0] > virtualWidthSlider.getMaximum()) baseValues[0] = virtualWidthSlider.getMaximum();
	    if (baseValues[0] < virtualWidthSlider.getMinimum()) baseValues[0] = virtualWidthSlider.getMinimum();
	    refreshFields();
	}

	/**
	 * Same parse, keep-on-error and clamp as commitVirtualWidth, for index 1 within 20 to 5000.
	 */
	static void commitRealWidth() {
	    try {
			baseValues[1] = Integer.valueOf(realWidthField.getText()).intValue();
	    }
	    catch (NumberFormatException e) {}
	    if (baseValues[1] > realWidthSlider.getMaximum()) baseValues[1] = realWidthSlider.getMaximum();
	    if (baseValues[1] < realWidthSlider.getMinimum()) baseValues[1] = realWidthSlider.getMinimum();
	    refreshFields();
	}

	/**
	 * Same parse, keep-on-error and clamp, for index 2 within 20 to 6000, so 7000 becomes 6000.
	 */
	static void commitRealHeight() {
	    try {
			baseValues[2] = Integer.valueOf(realHeightField.getText()).intValue();
	    }
	    catch (NumberFormatException e) {}
        if (baseValues[2] > realHeightSlider.getMaximum()) baseValues[2] = realHeightSlider.getMaximum();
        if (baseValues[2] < realHeightSlider.getMinimum()) baseValues[2] = realHeightSlider.getMinimum();
        refreshFields();
	}

	/**
	 * Same parse, keep-on-error and clamp, for index 3 within 10 to 300, so 500 becomes 300 and 0
	 * becomes 10.
	 */
	static void commitEffect() {
	    try {
			baseValues[3] = Integer.valueOf(effectField.getText()).intValue();
	    }
	    catch (NumberFormatException e) {}
	    if (baseValues[3] > effectSlider.getMaximum()) baseValues[3] = effectSlider.getMaximum();
	    if (baseValues[3] < effectSlider.getMinimum()) baseValues[3] = effectSlider.getMinimum();
	    refreshFields();
	}

	/**
	 * Kept as instance fields so closeDialog can remove exactly the objects the constructor added.
	 */
	ActionHandler   actionListener = new ActionHandler();
	SliderChangeListener   sliderListener = new SliderChangeListener();
	ListDoubleClickListener mouseListener = new ListDoubleClickListener();
	FocusLostHandler focusListener = new FocusLostHandler();
	CloseListener windowListener = new CloseListener();

	class CloseListener extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			// Closing the dialog window counts as cancel, so nothing is written.
			if (e.getSource() == frame) closeDialog(false);
		}
	}

	/**
	 * Dragging a slider copies its value into the matching slot, then resyncs every slider and
	 * field.
	 */
	class SliderChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			Object src = e.getSource();
			if (src == virtualWidthSlider) {
				baseValues[0] = virtualWidthSlider.getValue();
				refreshFields();
			} else if (src == realWidthSlider) {
				baseValues[1] = realWidthSlider.getValue();
				refreshFields();
			} else if (src == realHeightSlider) {
				baseValues[2] = realHeightSlider.getValue();
				refreshFields();
			} else if (src == effectSlider) {
				baseValues[3] = effectSlider.getValue();
				refreshFields();
			}
		}
	}

	/**
	 * Add hands the current values to savePreset. Delete passes the list's selected index, which
	 * JList reports as -1 when nothing is selected.
	 */
	class ActionHandler implements ActionListener {
	    public void actionPerformed(ActionEvent e) {
	    	Object src = e.getSource();
	       if (src == PresetDialog.okButton) {
	           closeDialog(true);
	       } else if (src == PresetDialog.cancelButton) {
	             closeDialog(false);
	       } else if (src == PresetDialog.addButton) {
	             PresetDialog.savePreset(baseValues, settingsKey);
	       } else if (src == PresetDialog.deleteButton) {
	             PresetDialog.deletePreset(frame.presetList.getSelectedIndex(), baseValues, settingsKey);
	 	    } else if (src == virtualWidthField) {
	 	    	commitVirtualWidth();
	 	    } else if (src == realWidthField) {
	 	         commitRealWidth();
	 	    } else if (src == realHeightField) {
	 	         commitRealHeight();
	 	    } else if (src == effectField) {
	 	         commitEffect();
	       }
	    }
	}

	/**
	 * Commits a field when it loses focus, so a value typed and then left by clicking elsewhere is
	 * still stored and clamped.
	 */
	class FocusLostHandler extends FocusAdapter {
	    public void focusLost(FocusEvent e) {
	    	Object src = e.getSource();
	        if (src == virtualWidthField) {
	        	commitVirtualWidth();
	        } else if (src == realWidthField) {
	            commitRealWidth();
	        } else if (src == realHeightField) {
	            commitRealHeight();
	        } else if (src == effectField) {
	            commitEffect();
	        }
	    }
	}

	/**
	 * Only a double-click loads a preset; single clicks just select. With no selection
	 * getSelectedIndex returns -1, which the check skips.
	 */
	class ListDoubleClickListener extends MouseAdapter {
	    public void mouseClicked(MouseEvent e) {
	    	if (e.getSource() == frame.presetList) {
	    		if (e.getClickCount() == 2) {
	   			        int selection = frame.presetList.getSelectedIndex();
		 		        if (selection >= 0) {
		 		        	baseValues = PresetDialog.loadPreset(selection, baseValues, settingsKey);
		 		        	refreshFields();
		 		        }
	               }	 		
	            }
	    }
	}
}
