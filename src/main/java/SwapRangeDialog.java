/*
 * Runs a modal settings dialog for one range-size parameter. The parameter is kept in values[0]
 * within the slider bounds of 4..2000 and edited through a linked slider and text field. show()
 * must build the shared PresetDialog before this object, whose constructor picks the preset file
 * from the dialog title, lists the presets and attaches handlers to the static buttons. Preview
 * regenerates the CoreLink preview only while dirty is set, and OK saves values as preset 0 and
 * applies the effect. close() detaches every handler again, so the next dialog built on the same
 * static controls starts without them.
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

public class SwapRangeDialog {

   static final String effectName = "Swap Range";

   static SwapRangeDialog instance;
   static PresetDialog dialog;
   static String presetFile;

   /**
    * One-element parameter array, filled in place by loadPreset and stored as the ints of each
    * preset entry.
    */
   static int[] values = new int[1];

   /**
    * Set on every change of the range size, so the next Preview regenerates instead of replaying.
    */
   boolean dirty = true;

   static JPanel settingsPanel;
   static JSlider rangeSlider = new JSlider();
   static JTextField rangeField = new JTextField();
   
   ActionHandler actionHandler = new ActionHandler();
   SliderListener sliderListener = new SliderListener();
   MouseHandler mouseHandler = new MouseHandler(this);
   FocusHandler focusHandler = new FocusHandler();
   WindowCloseListener windowHandler = new WindowCloseListener();

   /**
    * Needs dialog assigned beforehand: dialog.presetList is used below, and getPresetFile reads
    * the title set by the PresetDialog constructor.
    */
   public SwapRangeDialog() { 

      // enable preset buttons and preview
      presetFile = PresetDialog.getPresetFile(3);
      PresetDialog.loadPresets(values, presetFile);

      // create settings panel
      settingsPanel = PresetDialog.addSettingsPanel(new JPanel());

      rangeSlider.setPaintTicks(true);
      // Minor ticks every 100 across the 4..2000 range.
      rangeSlider.setMinorTickSpacing(100);
      rangeSlider.setMinimum(4);
      rangeSlider.setMaximum(2000);
      settingsPanel.add(rangeSlider);

      rangeField.setHorizontalAlignment(JTextField.RIGHT);
      rangeField.setColumns(6);
      settingsPanel.add(rangeField);
      settingsPanel.add(new JLabel("range size"));

      // install listeners
      PresetDialog.addButton.addActionListener(actionHandler);
      // The buttons are static and shared with other effect dialogs; close() removes exactly these
      // listener objects.
      PresetDialog.okButton.addActionListener(actionHandler);
      PresetDialog.cancelButton.addActionListener(actionHandler);
      PresetDialog.previewButton.addActionListener(actionHandler);
      PresetDialog.deleteButton.addActionListener(actionHandler);
      rangeField.addActionListener(actionHandler);
      rangeField.addFocusListener(focusHandler);
      dialog.presetList.addMouseListener(mouseHandler);
      rangeSlider.addChangeListener(sliderListener);
      dialog.addWindowListener(windowHandler);
      
   }    
     
   /**
    * setValue notifies the slider listener only when the value changes, and it writes the same
    * number back, so the update settles.
    */
   static void refreshControls() {

      rangeSlider.setValue(values[0]);
      rangeField.setText(String.valueOf(values[0]));

   }

   public static void show() {

      dialog = new PresetDialog(effectName, 1);
      instance = new SwapRangeDialog();

      // Fallback size, kept and written as both built-in setups when the preset file cannot be
      // opened.
      values[0] = 25;

      // Entry 0 holds the values stored by the last OK and overrides the fallback.
      values = PresetDialog.loadPreset(0, values, presetFile);
      refreshControls();
      dialog.setVisible(true);
 
   }
   
   /**
    * Only OK passes true; Cancel and the window close box leave the stored preset alone and apply
    * nothing.
    */
   static void close(boolean write) {

      // remove listeners
      rangeSlider.removeChangeListener(instance.sliderListener);
      rangeField.removeActionListener(instance.actionHandler);
      rangeField.removeFocusListener(instance.focusHandler);
      PresetDialog.addButton.removeActionListener(instance.actionHandler);
      PresetDialog.previewButton.removeActionListener(instance.actionHandler);
      PresetDialog.deleteButton.removeActionListener(instance.actionHandler);
      PresetDialog.okButton.removeActionListener(instance.actionHandler);
      PresetDialog.cancelButton.removeActionListener(instance.actionHandler);

      // clear dialog
      PresetDialog.removeSettingsPanel(settingsPanel, dialog);
      // Each PresetDialog constructor refills the static listPanel, so it is emptied before the
      // next dialog.
      PresetDialog.listPanel.removeAll();

      dialog.presetList.removeMouseListener(instance.mouseHandler);
      dialog.removeWindowListener(instance.windowHandler);
      dialog.dispose();
      MainFrame.instance.repaint();

      // store preset
      if (write) {
         UndoRedo.setEditName(effectName);
         // Entry 0 has no name, so the empty name is not written; the next show() reopens with
         // these values.
         PresetDialog.writePreset(0, values, "", presetFile);

         // apply effect
         CoreLink.applyEffect(402653187, values, true); 
      }

   }

   public void applySwap() {

      // With no pending change, rc stays 1 and the last preview is replayed without regenerating.
      int rc = 1;

      PresetDialog.setButtonsEnabled(false);


      if (dirty) {
         rc = CoreLink.generatePreview(402653187, 
				       values);
      }
      
      // Other return codes skip playback and keep dirty set, so the next Preview tries again.
      if (rc == 1) {
	 
         // draw effect
         CoreLink.playPreview();
         
         dirty = false;   
      }

      PresetDialog.setButtonsEnabled(true);

   }

   /**
    * Static and uses instance, so it may only run after show() has created the dialog object;
    * non-numeric text keeps the old value, and numbers are clamped, e.g. "5000" to 2000 and "1" to
    * 4.
    */
   public static void commitRange() {

      try {
	values[0] = Integer.valueOf(rangeField.getText()).intValue(); 
      } catch(NumberFormatException e) { };

      if (values[0] > rangeSlider.getMaximum()) {
         values[0] = rangeSlider.getMaximum();
      } else if (values[0] < rangeSlider.getMinimum()) {
         values[0] = rangeSlider.getMinimum();
      }

      refreshControls();
      instance.dirty = true;

   }

   class ActionHandler implements ActionListener { 
      public void actionPerformed(ActionEvent event) {

         Object source = event.getSource();
         
         if (source == PresetDialog.previewButton) {
            applySwap();
         } else if (source == PresetDialog.okButton) {
            close(true);
         } else if (source == PresetDialog.cancelButton) {
            close(false);
         } else if (source == PresetDialog.addButton) {
            PresetDialog.savePreset(values, presetFile);
         } else if (source == PresetDialog.deleteButton) {
            PresetDialog.deletePreset(dialog.presetList.getSelectedIndex(),
					 values, presetFile);
         } else if (source == rangeField) {
            commitRange();
         }

      } 
   }

   class FocusHandler extends FocusAdapter {

     public void focusLost(FocusEvent e) {

       if (e.getSource() == rangeField) {
	 // Commits on focus loss, so a typed size counts even without pressing Enter.
	 commitRange();
       }

     }
   }
 

   class SliderListener implements ChangeListener {
      
      public void stateChanged(ChangeEvent event) {

         Object source = event.getSource();

         if (source == rangeSlider) {
            // Moving the slider copies its value and marks the preview stale.
            values[0] = rangeSlider.getValue();
            refreshControls();
            dirty = true;
         } 

      }

   }

   /**
    * Static, so it holds the dialog object whose dirty flag it sets.
    */
   static class MouseHandler extends MouseAdapter {

     private final SwapRangeDialog owner;

     MouseHandler(SwapRangeDialog owner) {
       this.owner = owner;
     }

      public void mouseClicked(MouseEvent evt) {

         if (evt.getSource() == dialog.presetList && 
	     evt.getClickCount() == 2) {
            
            // A double click loads the selected entry, whose list index equals its position in the
            // preset file.
            int index = dialog.presetList.getSelectedIndex();

            if (index >= 0) {
               values = PresetDialog.loadPreset(index, values, presetFile);
               refreshControls();
            }            

            // Set on every double click on the list, even when nothing is selected and no preset
            // was loaded.
            owner.dirty = true;
         }

      }

   }

   class WindowCloseListener extends WindowAdapter {
      
      public void windowClosing(WindowEvent event) {
         Object source = event.getSource();
         
         // With DO_NOTHING_ON_CLOSE on the dialog, the close box closes only through this cancel
         // path.
         if (source == dialog) {
            close(false);
         }

      }

   }   

}
