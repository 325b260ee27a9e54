/*
 * Shows a single-setting dialog on a PresetDialog window where the user picks a length with a
 * slider and a text field, then hands it to the core as an effect. open builds the frame first
 * because the constructor reads frame. The constructor sets the slider range from the marked span,
 * or from MainFrame.maxSampleLength when nothing is marked. The slider, the field and the shared
 * OK and Cancel buttons all write into the static values array and call updateControls to mirror
 * it. closeWindow detaches every listener the constructor added, since those controls are static
 * and outlive each opening.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ScaleDialog
{

  final static String TITLE = "Scale";
  static ScaleDialog instance;
  static PresetDialog frame;
  static String settingsKey;

  static int[] values = new int[1];
  static int scaleSpan;
  static JPanel panel;
  static JSlider scaleSlider = new JSlider();
  static JTextField scaleField = new JTextField();

  ActionHandler actionHandler = new ActionHandler();
  SliderHandler sliderHandler = new SliderHandler();
  FocusHandler focusHandler = new FocusHandler(this);
  WindowHandler windowHandler = new WindowHandler();

  public ScaleDialog()
  {
    settingsKey = PresetDialog.getPresetFile(0);
    panel = PresetDialog.addSettingsPanel(new JPanel());
    // With no marked range (start below 0 or end at or below 0), MainFrame.maxSampleLength is used
    // as the span.
    if ((MainFrame.waveformView.startPos < 0) || (MainFrame.waveformView.endPos <= 0))
      scaleSpan = MainFrame.maxSampleLength;
    else
      scaleSpan = (int)(MainFrame.waveformView.endPos-MainFrame.waveformView.startPos);
    scaleSlider.setPaintTicks(true);
    // The slider runs from 100 up to five times the span; for a span of 1000 that is 100 to 5000,
    // with minor ticks every 333.
    scaleSlider.setMinorTickSpacing(scaleSpan/3);
    scaleSlider.setMinimum(100);
    scaleSlider.setMaximum(scaleSpan*5);
    panel.add(scaleSlider);
    scaleField.setHorizontalAlignment(JTextField.RIGHT);
    scaleField.setColumns(6);
    panel.add(scaleField);
    panel.add(new JLabel(Units.getTimeUnit()));
    PresetDialog.okButton.addActionListener(actionHandler);
    PresetDialog.cancelButton.addActionListener(actionHandler);
    scaleField.addActionListener(actionHandler);
    scaleField.addFocusListener(focusHandler);
    // The preset list stays disabled here, because this dialog registers no mouse handler and
    // never loads or saves presets.
    frame.presetList.setEnabled(false);
    scaleSlider.addChangeListener(sliderHandler);
    frame.addWindowListener(windowHandler);
  }

  static void updateControls()
  {
    // Setting the slider fires SliderHandler when the value changes, which stores it back and
    // calls this method again; the second pass sets the same value, so no further event follows.
    scaleSlider.setValue(values[0]);
    scaleField.setText(Units.formatDisplayTime(values[0]));
  }

  public static void open()
  {
    frame = new PresetDialog("Scale",1);
    instance = new ScaleDialog();
    values[0] = scaleSpan;
    updateControls();
    frame.setVisible(true);
  }

  static void closeWindow(boolean apply)
  {
    scaleSlider.removeChangeListener(instance.sliderHandler);
    scaleField.removeActionListener(instance.actionHandler);
    scaleField.removeFocusListener(instance.focusHandler);
    PresetDialog.okButton.removeActionListener(instance.actionHandler);
    PresetDialog.cancelButton.removeActionListener(instance.actionHandler);
    PresetDialog.removeSettingsPanel(panel,frame);
    PresetDialog.listPanel.removeAll();
    frame.removeWindowListener(instance.windowHandler);
    frame.dispose();
    MainFrame.instance.repaint();
    if (apply)
      {
        UndoRedo.resetUndoLabel();
        // Sends values[0], a raw sample count, to the core only after the window is disposed and
        // the undo label is reset.
        CoreLink.applyEffect(167772171,values,true);
      }
  }

  public void readScaleField()
  {
    try {
      // The field holds display units. Text that does not parse leaves values[0] at its previous
      // value, and the clamp below keeps the value inside the slider range; with a span of 1000,
      // an entry worth 7000 samples becomes 5000.
      double time = Double.valueOf(scaleField.getText()).doubleValue();
      values[0] = Units.toRawTime(time);
    } catch (NumberFormatException e) {
    }
    if (values[0] > scaleSlider.getMaximum())
      values[0] = scaleSlider.getMaximum();
    if (values[0] < scaleSlider.getMinimum())
      values[0] = scaleSlider.getMinimum();
    updateControls();
  }

  class WindowHandler extends WindowAdapter
  {
    public void windowClosing(WindowEvent event)
    {
      // Closing from the title bar counts as Cancel.
      if (event.getSource() == frame)
        ScaleDialog.closeWindow(false);
    }
  }

  class SliderHandler implements ChangeListener
  {
    public void stateChanged(ChangeEvent event)
    {
      if (event.getSource() == scaleSlider)
        {
          values[0] = scaleSlider.getValue();
          updateControls();
        }
    }
  }

  class ActionHandler implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      Object source = event.getSource();
      if (source == PresetDialog.okButton)
        closeWindow(true);
      else if (source == PresetDialog.cancelButton)
        closeWindow(false);
      else if (source == scaleField)
        readScaleField();
    }
  }

  static class FocusHandler extends FocusAdapter
  {

    private final ScaleDialog dialog;

    /**
     * As a static nested class it has no enclosing instance, so it is handed the dialog whose
     * field it reads.
     */
    FocusHandler(ScaleDialog d)
    {
      dialog = d;
    }

    public void focusLost(FocusEvent event)
    {
      if (event.getSource() == scaleField)
        {
          dialog.readScaleField();
        }
    }
  }
}
