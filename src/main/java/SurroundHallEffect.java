/*
 * Drives the Surround Hall settings dialog, where five slider and text-field pairs on a
 * PresetDialog window edit a shared static values array that is finally sent to the core. The
 * slots are 0 for variation percent, 1 for delay msec, 2 for initial delay msec, 3 for hall
 * calculations and 5 for amplitude as a percentage of 24-bit full scale; slot 4 has no control and
 * is only set to 0 in open. Every edit path (slider, Enter in a field, focus loss, preset
 * double-click) writes into values and then calls updateControls, so the widgets are always
 * redrawn from the array. open must create frame before the constructor runs. closeWindow must
 * undo each listener registration, because the controls and PresetDialog's buttons are static and
 * shared.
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

public class SurroundHallEffect
{

  static SurroundHallEffect instance;
  static PresetDialog frame;
  static String settingsKey;

  /**
   * open and the mouse handler reassign this field from loadPreset's result, so code must read it
   * through the field rather than keep an old reference.
   */
  static int[] values = new int[6];

  static JPanel variationPanel;
  static JPanel delayPanel;
  static JPanel hallCalcPanel;
  static JPanel amplitudePanel;
  static JPanel initialDelayPanel;

  static JSlider delaySlider = new JSlider();
  static JSlider hallCalcSlider = new JSlider();
  static JSlider amplitudeSlider = new JSlider();
  static JSlider variationSlider = new JSlider();
  static JSlider initialDelaySlider = new JSlider();

  static JTextField delayField = new JTextField();
  static JTextField hallCalcField = new JTextField();
  static JTextField amplitudeField = new JTextField();
  static JTextField variationField = new JTextField();
  static JTextField initialDelayField = new JTextField();

  ActionHandler actionHandler = new ActionHandler();
  SliderHandler sliderListener = new SliderHandler();
  MouseHandler mouseHandler = new MouseHandler();
  FocusHandler focusHandler = new FocusHandler();
  WindowHandler windowHandler = new WindowHandler();

  public SurroundHallEffect()
  {
    settingsKey = PresetDialog.getPresetFile(1);
    // Any numbers loadPresets leaves in values are overwritten by the defaults that open assigns
    // right after the constructor returns.
    PresetDialog.loadPresets(values,settingsKey);
    // Panels are added top to bottom in this order: initial delay, delay, variation, hall
    // calculations, amplitude. The slider ranges set here are also the clamp limits used by the
    // read methods.
    initialDelayPanel = PresetDialog.addSettingsPanel(new JPanel());
    initialDelaySlider.setPaintTicks(true);
    initialDelaySlider.setMinorTickSpacing(100);
    initialDelaySlider.setMinimum(1);
    initialDelaySlider.setMaximum(1000);
    initialDelayPanel.add(initialDelaySlider);
    initialDelayField.setHorizontalAlignment(JTextField.RIGHT);
    initialDelayField.setColumns(6);
    initialDelayPanel.add(initialDelayField);
    initialDelayPanel.add(new JLabel("msec initial delay"));
    delayPanel = PresetDialog.addSettingsPanel(new JPanel());
    delaySlider.setPaintTicks(true);
    delaySlider.setMinorTickSpacing(100);
    delaySlider.setMinimum(1);
    delaySlider.setMaximum(1000);
    delayPanel.add(delaySlider);
    delayField.setHorizontalAlignment(JTextField.RIGHT);
    delayField.setColumns(6);
    delayPanel.add(delayField);
    delayPanel.add(new JLabel("msec delay"));
    variationPanel = PresetDialog.addSettingsPanel(new JPanel());
    variationSlider.setPaintTicks(true);
    variationSlider.setMinorTickSpacing(5);
    variationSlider.setMinimum(0);
    variationSlider.setMaximum(50);
    variationPanel.add(variationSlider);
    variationField.setHorizontalAlignment(JTextField.RIGHT);
    variationField.setColumns(6);
    variationPanel.add(variationField);
    variationPanel.add(new JLabel("% delay variation"));
    hallCalcPanel = PresetDialog.addSettingsPanel(new JPanel());
    hallCalcSlider.setPaintTicks(true);
    hallCalcSlider.setMinorTickSpacing(4);
    hallCalcSlider.setMinimum(1);
    hallCalcSlider.setMaximum(20);
    hallCalcPanel.add(hallCalcSlider);
    hallCalcField.setHorizontalAlignment(JTextField.RIGHT);
    hallCalcField.setColumns(6);
    hallCalcPanel.add(hallCalcField);
    hallCalcPanel.add(new JLabel("hall-calculations"));
    amplitudePanel = PresetDialog.addSettingsPanel(new JPanel());
    amplitudeSlider.setPaintTicks(true);
    amplitudeSlider.setMinorTickSpacing(20);
    amplitudeSlider.setMinimum(1);
    // The amplitude slider works in percent of full scale, from 1 to 500, not in the level unit
    // shown in the field.
    amplitudeSlider.setMaximum(500);
    amplitudePanel.add(amplitudeSlider);
    amplitudeField.setHorizontalAlignment(JTextField.RIGHT);
    amplitudeField.setColumns(6);
    amplitudePanel.add(amplitudeField);
    amplitudePanel.add(new JLabel(Units.getLevelUnit()+" hall-amplitude"));
    // Listeners are attached only after every control is built. The handler instances are kept in
    // fields so that closeWindow can remove exactly these.
    PresetDialog.okButton.addActionListener(actionHandler);
    PresetDialog.cancelButton.addActionListener(actionHandler);
    PresetDialog.addButton.addActionListener(actionHandler);
    PresetDialog.deleteButton.addActionListener(actionHandler);
    variationField.addActionListener(actionHandler);
    variationField.addFocusListener(focusHandler);
    delayField.addActionListener(actionHandler);
    delayField.addFocusListener(focusHandler);
    initialDelayField.addActionListener(actionHandler);
    initialDelayField.addFocusListener(focusHandler);
    hallCalcField.addActionListener(actionHandler);
    hallCalcField.addFocusListener(focusHandler);
    amplitudeField.addActionListener(actionHandler);
    amplitudeField.addFocusListener(focusHandler);
    // Double-clicking a preset name loads it; single clicks only select it.
    frame.presetList.addMouseListener(mouseHandler);
    variationSlider.addChangeListener(sliderListener);
    delaySlider.addChangeListener(sliderListener);
    initialDelaySlider.addChangeListener(sliderListener);
    hallCalcSlider.addChangeListener(sliderListener);
    amplitudeSlider.addChangeListener(sliderListener);
    frame.addWindowListener(windowHandler);
  }

  /**
   * Each slider's setValue can fire SliderHandler, which copies the value back and re-enters this
   * method; the re-entry sets identical values, so the chain stops after one nested pass.
   */
  static void updateControls()
  {
    variationSlider.setValue(values[0]);
    variationField.setText(String.valueOf(values[0]));
    delaySlider.setValue(values[1]);
    delayField.setText(String.valueOf(values[1]));
    initialDelaySlider.setValue(values[2]);
    initialDelayField.setText(String.valueOf(values[2]));
    hallCalcSlider.setValue(values[3]);
    hallCalcField.setText(String.valueOf(values[3]));
    amplitudeSlider.setValue(values[5]);
    // amplitude is stored in percent of the 24-bit full scale (2^23)
    amplitudeField.setText(Units.formatLevel((int)(values[5]/100.0*8388608)));
  }

  public static void open()
  {
    frame = new PresetDialog("Surround Hall",5);
    instance = new SurroundHallEffect();
    // Defaults are 15 % variation, 300 msec delay, 600 msec initial delay, 4 hall calculations,
    // slot 4 at 0 and amplitude at 80 %.
    values[0] = 15;
    values[1] = 300;
    values[2] = 600;
    values[3] = 4;
    values[4] = 0;
    values[5] = 80;
    // Preset slot 0 is the same slot that closeWindow writes on OK. loadPreset receives the
    // defaults, and its result replaces the array.
    values = PresetDialog.loadPreset(0,values,settingsKey);
    updateControls();
    frame.setVisible(true);
  }

  static void closeWindow(boolean apply)
  {
    // Every registration made in the constructor is undone here. PresetDialog's OK, Cancel, Add
    // and Delete buttons are static and also used by ScaleDialog, so a stale handler would react
    // to their clicks.
    variationSlider.removeChangeListener(instance.sliderListener);
    delaySlider.removeChangeListener(instance.sliderListener);
    initialDelaySlider.removeChangeListener(instance.sliderListener);
    hallCalcSlider.removeChangeListener(instance.sliderListener);
    amplitudeSlider.removeChangeListener(instance.sliderListener);
    variationField.removeActionListener(instance.actionHandler);
    delayField.removeActionListener(instance.actionHandler);
    initialDelayField.removeActionListener(instance.actionHandler);
    hallCalcField.removeActionListener(instance.actionHandler);
    amplitudeField.removeActionListener(instance.actionHandler);
    variationField.removeFocusListener(instance.focusHandler);
    delayField.removeFocusListener(instance.focusHandler);
    initialDelayField.removeFocusListener(instance.focusHandler);
    hallCalcField.removeFocusListener(instance.focusHandler);
    amplitudeField.removeFocusListener(instance.focusHandler);
    PresetDialog.addButton.removeActionListener(instance.actionHandler);
    PresetDialog.deleteButton.removeActionListener(instance.actionHandler);
    PresetDialog.okButton.removeActionListener(instance.actionHandler);
    PresetDialog.cancelButton.removeActionListener(instance.actionHandler);
    PresetDialog.removeSettingsPanel(variationPanel,frame);
    PresetDialog.removeSettingsPanel(delayPanel,frame);
    PresetDialog.removeSettingsPanel(initialDelayPanel,frame);
    PresetDialog.removeSettingsPanel(hallCalcPanel,frame);
    PresetDialog.removeSettingsPanel(amplitudePanel,frame);
    PresetDialog.listPanel.removeAll();
    frame.presetList.removeMouseListener(instance.mouseHandler);
    frame.removeWindowListener(instance.windowHandler);
    frame.dispose();
    MainFrame.instance.repaint();
    if (apply)
      {
        // On OK the current settings are stored in preset slot 0 with an empty name, then sent to
        // the core.
        PresetDialog.writePreset(0,values,"",settingsKey);
        CoreLink.applyEffect(167772174,values,true);
      }
  }

  /**
   * Parses the variation field as a whole number; text that is not an integer keeps the previous
   * value. The result is then clamped to the slider's 0 to 50 and written back to both controls,
   * so an entry of 75 becomes 50.
   */
  public static void readVariation()
  {
    try {
      values[0] = Integer.valueOf(variationField.getText()).intValue();
    } catch (NumberFormatException e) {
    }
    if (values[0] > variationSlider.getMaximum())
      values[0] = variationSlider.getMaximum();
    if (values[0] < variationSlider.getMinimum())
      values[0] = variationSlider.getMinimum();
    updateControls();
  }

  /**
   * Uses the same parse-and-clamp as readVariation, limited to 1 to 1000 msec; an entry of 2500 is
   * stored as 1000.
   */
  public static void readDelay()
  {
    try {
      values[1] = Integer.valueOf(delayField.getText()).intValue();
    } catch (NumberFormatException e) {
    }
    if (values[1] > delaySlider.getMaximum())
      values[1] = delaySlider.getMaximum();
    if (values[1] < delaySlider.getMinimum())
      values[1] = delaySlider.getMinimum();
    updateControls();
  }

  /**
   * Initial delay follows the same rule, also limited to 1 to 1000 msec.
   */
  public static void readInitialDelay()
  {
    try {
      values[2] = Integer.valueOf(initialDelayField.getText()).intValue();
    } catch (NumberFormatException e) {
    }
    if (values[2] > initialDelaySlider.getMaximum())
      values[2] = initialDelaySlider.getMaximum();
    if (values[2] < initialDelaySlider.getMinimum())
      values[2] = initialDelaySlider.getMinimum();
    updateControls();
  }

  /**
   * Hall calculations are clamped to 1 to 20. A decimal such as 4.5 fails integer parsing and
   * restores the previous count.
   */
  public static void readHallCalcs()
  {
    try {
      values[3] = Integer.valueOf(hallCalcField.getText()).intValue();
    } catch (NumberFormatException e) {
    }
    if (values[3] > hallCalcSlider.getMaximum())
      values[3] = hallCalcSlider.getMaximum();
    if (values[3] < hallCalcSlider.getMinimum())
      values[3] = hallCalcSlider.getMinimum();
    updateControls();
  }

  /**
   * Converts the typed level to a raw sample value, then to a percentage of 8388608, rounding
   * rather than truncating so that a display round trip returns the stored percent. In percent
   * format, 80 displays as 79.9999 because formatLevel truncates; reading that back gives raw
   * 6710878, and 6710878*100/8388608 rounds back to 80.
   */
  public static void readAmplitude()
  {
    try {
      double level = Double.valueOf(amplitudeField.getText()).doubleValue();
      values[5] = (int)Math.round(Units.toRawLevel(level)*100.0/8388608);
    } catch (NumberFormatException e) {
    }
    if (values[5] > amplitudeSlider.getMaximum())
      values[5] = amplitudeSlider.getMaximum();
    if (values[5] < amplitudeSlider.getMinimum())
      values[5] = amplitudeSlider.getMinimum();
    updateControls();
  }

  class WindowHandler extends WindowAdapter
  {
    public void windowClosing(WindowEvent event)
    {
      if (event.getSource() == frame)
        SurroundHallEffect.closeWindow(false);
    }
  }

  class SliderHandler implements ChangeListener
  {
    public void stateChanged(ChangeEvent event)
    {
      Object object = event.getSource();
      // Values come straight from the slider, so they are already in range; slot 4 is never
      // touched here.
      if (object == variationSlider)
        {
          values[0] = variationSlider.getValue();
          updateControls();
        }
      else if (object == delaySlider)
        {
          values[1] = delaySlider.getValue();
          updateControls();
        }
      else if (object == initialDelaySlider)
        {
          values[2] = initialDelaySlider.getValue();
          updateControls();
        }
      else if (object == hallCalcSlider)
        {
          values[3] = hallCalcSlider.getValue();
          updateControls();
        }
      else if (object == amplitudeSlider)
        {
          values[5] = amplitudeSlider.getValue();
          updateControls();
        }
    }
  }

  class ActionHandler implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      Object source = event.getSource();
      // One handler serves the four shared buttons and all five fields. Add saves the current
      // values as a new preset, and Delete passes the list's selected index. Enter in a field
      // reads and clamps it just as losing focus does.
      if (source == PresetDialog.okButton)
        closeWindow(true);
      else if (source == PresetDialog.cancelButton)
        closeWindow(false);
      else if (source == PresetDialog.addButton)
        PresetDialog.savePreset(values,settingsKey);
      else if (source == PresetDialog.deleteButton)
        PresetDialog.deletePreset(frame.presetList.getSelectedIndex(),values,settingsKey);
      else if (source == variationField)
        readVariation();
      else if (source == delayField)
        readDelay();
      else if (source == initialDelayField)
        readInitialDelay();
      else if (source == hallCalcField)
        readHallCalcs();
      else if (source == amplitudeField)
        readAmplitude();
    }
  }

  class FocusHandler extends FocusAdapter
  {
    public void focusLost(FocusEvent event)
    {
      Object source = event.getSource();
      if (source == variationField)
        readVariation();
      else if (source == delayField)
        readDelay();
      else if (source == initialDelayField)
        readInitialDelay();
      else if (source == hallCalcField)
        readHallCalcs();
      else if (source == amplitudeField)
        readAmplitude();
    }
  }

  class MouseHandler extends MouseAdapter
  {
    public void mouseClicked(MouseEvent event)
    {
      if (event.getSource() == frame.presetList)
        {
          if (event.getClickCount() == 2)
            {
              // getSelectedIndex returns -1 when nothing is selected, so the guard skips loading
              // in that case.
              int index = frame.presetList.getSelectedIndex();
              if (index >= 0)
                {
                  // loadPreset's return value replaces the array before the controls are redrawn
                  // from it.
                  values = PresetDialog.loadPreset(index,values,settingsKey);
                  updateControls();
                }
            }
        }
    }
  }
}
