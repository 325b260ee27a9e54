/*
 * Runs a modal settings dialog for one step-count parameter. The parameter is kept in values[0],
 * clamped to 1..10, and edited through a linked slider and text field. show() builds the shared
 * PresetDialog first, then this object, whose constructor picks the preset file, fills the preset
 * list and attaches handlers to the dialog's static buttons. Preview regenerates the CoreLink
 * preview only while dirty is set, and OK stores values as preset 0 before applying the effect.
 * close() must detach every handler, because the buttons and panels are static and reused by later
 * dialogs.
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

public class DeNoiseDialog {

   static final String effectName = "DeNoise";

   static DeNoiseDialog instance;
   static PresetDialog dialog;
   static String presetFile;

   /**
    * One-element parameter array in the layout each preset entry stores; loadPreset fills it in
    * place and it is handed as is to CoreLink.
    */
   static int[] values = new int[1];

   /**
    * Set whenever the step count changes, so that the next Preview regenerates the preview instead
    * of replaying the last one.
    */
   boolean dirty = true;

   static JPanel settingsPanel;
   static JSlider stepsSlider = new JSlider();
   static JTextField stepsField = new JTextField();
   
   ActionHandler actionHandler = new ActionHandler();
   SliderListener sliderListener = new SliderListener();
   MouseHandler mouseHandler = new MouseHandler();
   FocusHandler focusHandler = new FocusHandler(this);
   WindowCloseListener windowHandler = new WindowCloseListener();

   /**
    * Relies on show() having assigned dialog first, since dialog.presetList is used below and
    * getPresetFile builds the file name from the title that PresetDialog's constructor set.
    */
   public DeNoiseDialog() { 

      // enable preset buttons and preview
      presetFile = PresetDialog.getPresetFile(3);
      // Runs before show() reads preset 0, so when the file does not exist yet the list holds only
      // the two built-in entries.
      PresetDialog.loadPresets(values, presetFile);

      // create settings panel
      settingsPanel = PresetDialog.addSettingsPanel(new JPanel());

      stepsSlider.setPaintTicks(true);
      stepsSlider.setMinorTickSpacing(1);
      stepsSlider.setMinimum(1);
      stepsSlider.setMaximum(10);
      settingsPanel.add(stepsSlider);

      // add value field and label
      stepsField.setHorizontalAlignment(JTextField.RIGHT);
      stepsField.setColumns(6);
      settingsPanel.add(stepsField);
      settingsPanel.add(new JLabel("DeNoising steps"));

      // install listeners
      PresetDialog.previewButton.addActionListener(actionHandler);
      // These buttons are static fields of PresetDialog shared by every effect dialog, which is
      // why close() removes these same listener objects.
      PresetDialog.okButton.addActionListener(actionHandler);
      PresetDialog.cancelButton.addActionListener(actionHandler); 
      PresetDialog.addButton.addActionListener(actionHandler);
      PresetDialog.deleteButton.addActionListener(actionHandler);
      stepsField.addActionListener(actionHandler);
      stepsField.addFocusListener(focusHandler);
      dialog.presetList.addMouseListener(mouseHandler);
      stepsSlider.addChangeListener(sliderListener);
      dialog.addWindowListener(windowHandler);
      
   }    
     
   /**
    * Pushes values[0] to both controls; setValue fires the slider's change listener only when the
    * value changes, and that listener writes the same number back, so the calls settle after one
    * round.
    */
   static void refreshControls() {

      stepsSlider.setValue(values[0]);
      stepsField.setText(String.valueOf(values[0]));

   }

   public static void show() {

      dialog = new PresetDialog(effectName, 1);
      instance = new DeNoiseDialog();

      // Fallback count: if the preset file cannot be opened, loadPreset writes this value as both
      // built-in setups and leaves it unchanged.
      values[0] = 2;

      // Entry 0 is the setup last stored by OK and replaces the fallback when the file exists.
      values = PresetDialog.loadPreset(0, values, presetFile);
      refreshControls();
      dialog.setVisible(true); 

   }
   
   /**
    * write is true only for OK; Cancel and the window close box pass false, leaving the stored
    * preset untouched and applying nothing.
    */
   static void close(boolean write) {

      // remove listeners
      stepsSlider.removeChangeListener(instance.sliderListener);
      stepsField.removeActionListener(instance.actionHandler);
      stepsField.removeFocusListener(instance.focusHandler);
      PresetDialog.previewButton.removeActionListener(instance.actionHandler);
      PresetDialog.okButton.removeActionListener(instance.actionHandler);
      PresetDialog.cancelButton.removeActionListener(instance.actionHandler);
      PresetDialog.addButton.removeActionListener(instance.actionHandler);
      PresetDialog.deleteButton.removeActionListener(instance.actionHandler);

      // clear dialog
      PresetDialog.removeSettingsPanel(settingsPanel, dialog);
      // listPanel is static and every PresetDialog constructor adds its button row and list to it
      // again, so it is emptied here.
      PresetDialog.listPanel.removeAll();

      dialog.presetList.removeMouseListener(instance.mouseHandler);
      dialog.removeWindowListener(instance.windowHandler);
      dialog.dispose();
      MainFrame.instance.repaint();

      // store preset
      if (write) {
         UndoRedo.setEditName(effectName);
         // Entry 0 carries no name, so the empty name is never written; the next show() starts
         // from these values.
         PresetDialog.writePreset(0, values, "", presetFile);

         // apply effect
         CoreLink.applyEffect(469762053,
			      values, true); 
      }

   }

   public void applyDeNoise() {
      
     // Starts at 1 so that, with no pending change, the last generated preview is simply played
     // again.
     int rc = 1;

     PresetDialog.setButtonsEnabled(false);

     if (dirty) {
	rc = CoreLink.generatePreview(469762053, 
				      values);
     }

     // Any other return code skips playback and leaves dirty set, so the next Preview generates
     // again.
     if (rc == 1) {

	// draw effect
	CoreLink.playPreview();

	dirty = false;   
     }

     PresetDialog.setButtonsEnabled(true);

  }

   /**
    * Text that is not an integer leaves values[0] as it was, and refreshControls then puts that
    * value back into the field; numbers are clamped to the slider range, e.g. "25" becomes 10 and
    * "0" becomes 1.
    */
   public void commitSteps() {

      try {
	  values[0] = Integer.valueOf(stepsField.getText()).intValue();
      } catch(NumberFormatException e) { };

      if (values[0] > stepsSlider.getMaximum()) {
         values[0] = stepsSlider.getMaximum();
      }

      if (values[0] < stepsSlider.getMinimum()) {
         values[0] = stepsSlider.getMinimum();
      }

      refreshControls();
      dirty = true;

   }

   class ActionHandler implements ActionListener { 
      public void actionPerformed(ActionEvent event) {
         Object source = event.getSource();
         
         if (source == PresetDialog.previewButton) {
            applyDeNoise();
         } else if (source == PresetDialog.okButton) {
            close(true);
         } else if (source == PresetDialog.cancelButton) {
            close(false);
         } else if (source == PresetDialog.addButton) {
            PresetDialog.savePreset(values, presetFile);
         } else if (source == PresetDialog.deleteButton) {
            PresetDialog.deletePreset(dialog.presetList.getSelectedIndex(),
					 values, presetFile);
         } else if (source == stepsField) {
            commitSteps();
         }

      } 
   }

   /**
    * Committing on focus loss makes a typed value count even when Enter was never pressed.
    */
   static class FocusHandler extends FocusAdapter {
     private final DeNoiseDialog owner;

     FocusHandler(DeNoiseDialog owner) {
       this.owner = owner;
     }

     public void focusLost(FocusEvent e) {

       if (e.getSource() == stepsField) {
	 owner.commitSteps();
       }
     }
   }
 

   class SliderListener implements ChangeListener {
      
      public void stateChanged(ChangeEvent event) {
         Object source = event.getSource();

         if (source == stepsSlider) {
            values[0] = stepsSlider.getValue();
            refreshControls();
            dirty = true;
         } 

      }

   }

   class MouseHandler extends MouseAdapter {
      
      public void mouseClicked(MouseEvent evt) {

         // Only a double click loads: the selected list index equals the entry's position in the
         // preset file.
         if (evt.getSource() == dialog.presetList && 
	     evt.getClickCount() == 2) {
            
            int index = dialog.presetList.getSelectedIndex();

            if (index >= 0) {
               // If the loaded count differs from the slider, the slider's change listener,
               // triggered through refreshControls, marks the preview stale.
               values = PresetDialog.loadPreset(index, values, presetFile);
               refreshControls();
            }            
         }

      }

   }

   class WindowCloseListener extends WindowAdapter {
      
      public void windowClosing(WindowEvent event) {
         Object source = event.getSource();
         
         // The dialog is set to DO_NOTHING_ON_CLOSE, so the close box acts only through this
         // cancel path.
         if (source == dialog) {
            close(false);
         }

      }

   }   

}
