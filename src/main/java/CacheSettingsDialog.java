/*
 * Builds and runs a modal settings dialog for the playback device's rate, resolution, channel
 * encoding and internal rate options, the display formats and the cache directory, and saves and
 * loads all of these, plus other windows' state, in one binary config file. showConfigDialog
 * copies AudioSettings.selectedDevice into selectedDevice and constructs the dialog, whose
 * constructor and refreshDeviceOptions fill the controls from the static fields and the
 * AudioSettings bit masks. ActionHandler and FocusHandler keep the radio groups exclusive, refuse
 * devices without capabilities and clamp typed numbers while the dialog is open. closeDialog
 * either discards everything or packs the controls back into AudioSettings and the static fields,
 * checks the cache directory and calls saveConfig. In every case it then removes the listeners and
 * disposes the dialog. saveConfig and loadConfig read and write the same untagged sequence of
 * values, so their orders must stay identical.
 */
import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class CacheSettingsDialog extends JDialog {

 /**
  * Set by showConfigDialog and cleared by closeDialog; WindowCloseHandler only reacts to closing
  * events whose source is this current dialog.
  */
 static CacheSettingsDialog instance = null;

 static final String CONFIG_FILE = "AC.config";

 /**
  * Directory prefix for the cache test file; verifyCacheDirectory appends "0.cdat" to it directly,
  * so it needs a trailing separator for the file to land inside the directory, as the default
  * built there has.
  */
 static String cachePath = "";

 /**
  * Holds one of the DISPLAY_ codes; minus one it indexes the display format combo, so 1 shows
  * "Samples" and 3 shows "Frames".
  */
 public static byte sampleTimeFormat = 1;
 public static double sampleTimeValue = 25.0;
 public static int presetDialogX = 30;
 public static int presetDialogY = 30;
 /**
  * Kept between 2 and 2100 by clampCacheThreshold whenever the field is confirmed or loses focus.
  */
 public static int cacheThresholdMB = 30;
 /**
  * Bit 0 is the internal caching switch that the constructor and the checkbox handler read and
  * change; the other bits pass through untouched.
  */
 public static int cacheFlags = 0;
 /**
  * One-based index into the wave graph combo; closeDialog resets the drawing state of every track
  * buffer only when this value changes.
  */
 public static int waveGraphStyle = 1;

 /**
  * Working device index of the open dialog; it indexes hwCapsMask, hwSettings, userCapsMask and
  * userSettings, and reaches AudioSettings.selectedDevice only through OK.
  */
 public static int selectedDevice = 0;

 public final static byte DISPLAY_SAMPLES = 1;
 public final static byte DISPLAY_SECONDS = 2;
 public final static byte DISPLAY_FRAMES  = 3;

 /**
  * Holds one of the VALUE_ codes; minus one it indexes the vertical scale combo, so the default 4
  * selects "Decibel".
  */
 public static byte valueFormat = 4;

 public final static byte VALUE_SAMPLES    = 1;
 public final static byte VALUE_NORMALIZED = 2;
 public final static byte VALUE_PERCENT    = 3;
 public final static byte VALUE_DECIBEL    = 4;

 JPanel devicePanel = new JPanel();
 JPanel optionsPanel = new JPanel();
 JPanel columnsPanel = new JPanel();
 JPanel audioPanel = new JPanel();
 TitledBorder audioBorder = new TitledBorder("Audio Settings");

 JComboBox deviceCombo = new JComboBox();
 StringComboModel deviceModel = new StringComboModel();

 JPanel sampleRatePanel = new JPanel();
 TitledBorder sampleRateBorder = new TitledBorder("Samplefreq");

 JPanel resolutionPanel = new JPanel();
 TitledBorder resolutionBorder = new TitledBorder("Resolution");

 JRadioButton rate22050 = new JRadioButton("22050 Hz");
 JRadioButton bits8     = new JRadioButton("8 Bit");

 /**
  * The static buttons, fields and combos outlive each dialog and are reused by the next one, so
  * their enabled and selected states carry over unless the constructor or refreshDeviceOptions
  * sets them again.
  */
 static JRadioButton rate44100 = new JRadioButton("44100 Hz");
 static JRadioButton bits16    = new JRadioButton("16 Bit   ");
 static JRadioButton rate48000 = new JRadioButton("48000 Hz");
 static JRadioButton bits24    = new JRadioButton("24 Bit");
 static JRadioButton rate96000 = new JRadioButton("96000 Hz   ");
 static JRadioButton bits32    = new JRadioButton("32 Bit");

 JPanel encodingPanel = new JPanel();
 TitledBorder encodingBorder = new TitledBorder("Encoding / Output Channels");

 static JRadioButton mono         = new JRadioButton("1.0 Mono");
 static JRadioButton stereo       = new JRadioButton("2.0 Stereo");
 static JRadioButton surround20   = new JRadioButton("2.0 Surround");
 static JRadioButton quadro       = new JRadioButton("4.0 Quadro");
 static JRadioButton surround50   = new JRadioButton("5.0 Surround");
 static JRadioButton surround51   = new JRadioButton("5.1 Surround");
 static JRadioButton surround60   = new JRadioButton("6.0 Surround");
 static JRadioButton surround61   = new JRadioButton("6.1 Surround   ");

 JPanel internalRatePanel = new JPanel();
 TitledBorder internalRateBorder = new TitledBorder("Int. Samplefreq");

 static JRadioButton factor1 = new JRadioButton();
 static JRadioButton factor2 = new JRadioButton();
 static JRadioButton internal96000 = new JRadioButton();

 JPanel displayPanel = new JPanel();
 TitledBorder displayBorder = new TitledBorder("Display-Settings");

 static JTextField sampleValueField = new JTextField();
 static JComboBox displayFormatCombo  = new JComboBox();
 StringComboModel displayFormatModel = new StringComboModel();
 JLabel framesLabel = new JLabel("Frames/Second", SwingConstants.RIGHT);

 static JComboBox valueFormatCombo = new JComboBox();
 StringComboModel valueFormatModel = new StringComboModel();

 static JComboBox waveGraphCombo = new JComboBox();
 StringComboModel waveGraphModel = new StringComboModel();

 JPanel cachePanel = new JPanel();
 TitledBorder cacheBorder = new TitledBorder("Cache Settings");
 JCheckBox internalCacheBox = new JCheckBox("use internal caching");
 JPanel cacheDirPanel = new JPanel();
 JPanel cacheThresholdPanel = new JPanel();
 static JTextField cachePathField = new JTextField();
 static JButton setPathButton = new JButton("Set");
 static JTextField cacheThresholdField = new JTextField();

 JPanel buttonsArea = new JPanel();
 JPanel buttonPanel = new JPanel();
 static JButton okButton = new JButton();
 static JButton cancelButton = new JButton();

 CacheSettingsDialog.ActionHandler actionHandler = new CacheSettingsDialog.ActionHandler();
 CacheSettingsDialog.FocusHandler focusHandler = new CacheSettingsDialog.FocusHandler();
 CacheSettingsDialog.WindowCloseHandler windowHandler = new CacheSettingsDialog.WindowCloseHandler(this);

/**
 * True only after the OK path of closeDialog has run; Cancel and the window close button leave it
 * false.
 */
static boolean accepted;
 // The checkbox sets this copy; OK alone stores it in cacheFlags.
 int newCacheFlags = cacheFlags;

 /**
  * Listeners are attached only at the end, so the combo selections made while filling the controls
  * fire no handler.
  */
 public CacheSettingsDialog(Frame frame) {
  super(frame);
  // Being modal, setVisible in showConfigDialog blocks until closeDialog disposes the dialog.
  setModal(true);
  setTitle("AudioCutter Cinema Mark I - Config");
  // The close button is routed through WindowCloseHandler to closeDialog(false), so closing the
  // window also removes the listeners and beeps like Cancel.
  setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

  getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
  setResizable(false);

  audioPanel.setBorder(audioBorder);
  audioPanel.setLayout(new BorderLayout());
  getContentPane().add(audioPanel);

  // One row of three cells, which take the display panel, the cache panel and the button area in
  // the order they are added below.
  columnsPanel.setLayout(new GridLayout(1, 3, 2, 2));
  getContentPane().add(columnsPanel);

  audioPanel.setToolTipText("Settings for audio-output (internal calculation values)");

  audioPanel.add("North", devicePanel);
  audioPanel.add("Center", optionsPanel);

  devicePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
  optionsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));

  deviceCombo.setModel(deviceModel);
  // The device list comes from AudioSettings.playbackDeviceNames, and selectedDevice must be a
  // valid index into it and into the AudioSettings mask arrays.
  deviceModel.setItems(AudioSettings.playbackDeviceNames);
  deviceCombo.setSelectedIndex(selectedDevice);
  devicePanel.add(new JLabel("Playback device: "));
  devicePanel.add(deviceCombo);

  optionsPanel.add(sampleRatePanel);
  sampleRatePanel.setLayout(new GridLayout(4, 1, 2, 2));
  sampleRatePanel.setBorder(sampleRateBorder);
  sampleRatePanel.setToolTipText("Sample frequency: frequency of sampledata sent to the audio device");
  sampleRatePanel.add(rate22050);
  sampleRatePanel.add(rate44100);
  sampleRatePanel.add(rate48000);
  sampleRatePanel.add(rate96000);

  optionsPanel.add(resolutionPanel);
  resolutionPanel.setLayout(new GridLayout(4, 1, 2, 2));
  resolutionPanel.setBorder(resolutionBorder);
  resolutionPanel.setToolTipText("Sample resolution: bit-depth of sampledata sent to the audio device");
  resolutionPanel.add(bits8);
  resolutionPanel.add(bits16);
  resolutionPanel.add(bits24);
  resolutionPanel.add(bits32);

  optionsPanel.add(encodingPanel);
  encodingPanel.setLayout(new GridLayout(4, 2, 2, 2));
  encodingPanel.setBorder(encodingBorder);
  encodingPanel.setToolTipText("Encoding: encoding-method for the replayed sample");
  surround20.setToolTipText("compatible with: Dolby Surround®, Circle Surround®");
  quadro.setToolTipText("compatible with: Environmental Audio®, Q-Sound®, Aureal 3D®");
  surround50.setToolTipText("compatible with: dts®, Dolby Digital®");
  surround51.setToolTipText(surround50.getToolTipText());
  surround60.setToolTipText("compatible with: Dolby Surround EX®");
  surround61.setToolTipText(surround60.getToolTipText());
  encodingPanel.add(mono);
  encodingPanel.add(surround50);
  encodingPanel.add(stereo);
  encodingPanel.add(surround51);
  encodingPanel.add(surround20);
  encodingPanel.add(surround60);
  // The 6.0 and 6.1 buttons stay disabled, get no listener and are not touched by
  // refreshDeviceOptions or closeDialog.
  surround60.setEnabled(false);
  encodingPanel.add(quadro);
  encodingPanel.add(surround61);
  surround61.setEnabled(false);
  // Called only after every rate, resolution and encoding button exists, since it sets their
  // enabled and selected state from the device's masks.
  refreshDeviceOptions();

  optionsPanel.add(internalRatePanel);
  internalRatePanel.setLayout(new GridLayout(4, 1, 2, 2));
  internalRatePanel.setToolTipText("Internal Samplefrequency: frequency of the internal calculation");
  internalRatePanel.setBorder(internalRateBorder);
  factor1.setText("Factor 1");
  internalRatePanel.add(factor1);
  // Same rule as in refreshDeviceOptions: a clear capability bit disables the button and a set
  // settings bit selects it; these three buttons are not cleared first, and refreshDeviceOptions
  // does not touch them when the device changes.
  if((AudioSettings.hwCapsMask[selectedDevice] & 0x1000) == 0)
   factor1.setEnabled(false);
  if((AudioSettings.hwSettings[selectedDevice] & 0x1000) != 0)
   factor1.setSelected(true);
  factor2.setText("Factor 2");
  internalRatePanel.add(factor2);
  if((AudioSettings.hwCapsMask[selectedDevice] & 0x2000) == 0)
   factor2.setEnabled(false);
  if((AudioSettings.hwSettings[selectedDevice] & 0x2000) != 0)
   factor2.setSelected(true);
  internal96000.setText("96000 Hz   ");
  internalRatePanel.add(internal96000);
  if((AudioSettings.hwCapsMask[selectedDevice] & 0x4000) == 0)
   internal96000.setEnabled(false);
  if((AudioSettings.hwSettings[selectedDevice] & 0x4000) != 0)
   internal96000.setSelected(true);
  internalRatePanel.add(new Spacer());

  displayPanel.setBorder(displayBorder);
  // Eight rows of control-and-label pairs; each control is added just before its label so the
  // label sits in the right-hand column.
  displayPanel.setLayout(new GridLayout(8, 2, 5, 5));
  columnsPanel.add(displayPanel);
  displayPanel.setToolTipText("Specify the different settings for the displayed Sample");

  displayFormatCombo.setModel(displayFormatModel);
  displayFormatModel.setItems(new String[] {"Samples", "Seconds", "Frames"});
  displayFormatModel.setSelectedItem(displayFormatModel.getElementAt(sampleTimeFormat-1));
  displayPanel.add(displayFormatCombo);
  displayPanel.add(new JLabel("Sample Time Format", SwingConstants.RIGHT));

  sampleValueField.setText(String.valueOf(sampleTimeValue));
  sampleValueField.setHorizontalAlignment(SwingConstants.RIGHT);
  sampleValueField.setToolTipText("Set the value for the specified display-method");
  // The value field only applies to the Frames format; with the default format 1 the field and its
  // label start disabled.
  if(sampleTimeFormat != DISPLAY_FRAMES) {
   sampleValueField.setEnabled(false);
   framesLabel.setEnabled(false);
  }
  displayPanel.add(sampleValueField);
  displayPanel.add(framesLabel);

  valueFormatCombo.setModel(valueFormatModel);
  valueFormatModel.setItems(new String[] {"Sample Values", "Normalized", "Percent", "Decibel"});
  valueFormatModel.setSelectedItem(valueFormatModel.getElementAt(valueFormat-1));
  displayPanel.add(valueFormatCombo);
  displayPanel.add(new JLabel("Vertical Scale Format", SwingConstants.RIGHT));

  waveGraphCombo.setModel(waveGraphModel);
  displayPanel.add(waveGraphCombo);
  displayPanel.add(new JLabel("wave graph", SwingConstants.RIGHT));
  waveGraphModel.setItems(new String[] {"lines", "lines / solid"});
  // waveGraphStyle 2 selects "lines / solid"; 1 selects "lines".
  waveGraphModel.setSelectedItem(waveGraphModel.getElementAt(CacheSettingsDialog.waveGraphStyle-1));

  cachePanel.setBorder(cacheBorder);
  cachePanel.setLayout(new GridLayout(8, 1, 5, 5));
  // The cache fields are shared by every Config dialog, so they take the state of the flag
  // again here: a box toggled and then cancelled leaves them as it set them.
  if((CacheSettingsDialog.cacheFlags & 1) == 1) {
   internalCacheBox.setSelected(true);
   cachePathField.setEnabled(true);
   setPathButton.setEnabled(true);
   cacheThresholdField.setEnabled(true);
  } else {
   cachePathField.setEnabled(false);
   setPathButton.setEnabled(false);
   cacheThresholdField.setEnabled(false);
  }
  cachePanel.add(internalCacheBox);
  columnsPanel.add(cachePanel);
  cachePanel.setToolTipText("Different important settings");

  cacheDirPanel.setLayout(new BorderLayout());
  // The tooltip text is reused for the Set button.
  cachePathField.setToolTipText("Changes in cache-path will be performed only after next program start");
  setPathButton.setToolTipText(cachePathField.getToolTipText());
  setPathButton.setMargin(new Insets(1, 3, 1, 3));
  if(cachePath == "")
   cachePath = "T"+File.separator;
  cachePathField.setText(cachePath);
  cacheDirPanel.add("Center", cachePathField);
  cacheDirPanel.add("East", setPathButton);
  cachePanel.add(cacheDirPanel);
  cachePanel.add(new JLabel("Cache-Directory", SwingConstants.RIGHT));

  cacheThresholdPanel.setLayout(new BorderLayout());
  cacheThresholdField.setText(String.valueOf(cacheThresholdMB));
  cacheThresholdField.setHorizontalAlignment(SwingConstants.RIGHT);
  cacheThresholdField.setToolTipText("Don't use internal cache up to this amount of memory");
  cacheThresholdPanel.add("Center", cacheThresholdField);
  cacheThresholdPanel.add("East", new JLabel("MByte cache thresh."));
  cachePanel.add(cacheThresholdPanel);

  buttonsArea.setLayout(new BorderLayout(5, 5));
  columnsPanel.add(buttonsArea);

  buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
  buttonsArea.add("South", buttonPanel);
  cancelButton.setText("Cancel");
  buttonPanel.add(cancelButton);
  okButton.setText("OK");
  buttonPanel.add(okButton);

  // This registration list must match the removal list in closeDialog one for one, because many of
  // these components are static and would otherwise keep handlers of disposed dialogs.
  deviceCombo.addActionListener(actionHandler);
  rate22050.addActionListener(actionHandler);
  rate44100.addActionListener(actionHandler);
  rate48000.addActionListener(actionHandler);
  rate96000.addActionListener(actionHandler);
  bits8.addActionListener(actionHandler);
  bits16.addActionListener(actionHandler);
  bits24.addActionListener(actionHandler);
  bits32.addActionListener(actionHandler);
  mono.addActionListener(actionHandler);
  stereo.addActionListener(actionHandler);
  surround20.addActionListener(actionHandler);
  quadro.addActionListener(actionHandler);
  surround50.addActionListener(actionHandler);
  surround51.addActionListener(actionHandler);
  factor1.addActionListener(actionHandler);
  factor2.addActionListener(actionHandler);
  internal96000.addActionListener(actionHandler);
  sampleValueField.addActionListener(actionHandler);
  sampleValueField.addFocusListener(focusHandler);
  displayFormatCombo.addActionListener(actionHandler);
  internalCacheBox.addActionListener(actionHandler);
  setPathButton.addActionListener(actionHandler);
  cacheThresholdField.addActionListener(actionHandler);
  cacheThresholdField.addFocusListener(focusHandler);
  okButton.addActionListener(actionHandler);
  cancelButton.addActionListener(actionHandler);
  addWindowListener(windowHandler);
 }

 // Flag bits: 0x1-0x8 sample rate, 0x100-0x800 resolution, 0x1000-0x4000 internal rate
 void refreshDeviceOptions() {
  // Every rate and resolution button is first enabled and cleared so the previous device's state
  // does not linger; then a clear bit in hwCapsMask disables a button and a set bit in hwSettings
  // selects it.
  rate22050.setEnabled(true);
  rate22050.setSelected(false);
  rate44100.setEnabled(true);
  rate44100.setSelected(false);
  rate48000.setEnabled(true);
  rate48000.setSelected(false);
  rate96000.setEnabled(true);
  rate96000.setSelected(false);
  bits8.setEnabled(true);
  bits8.setSelected(false);
  bits16.setEnabled(true);
  bits16.setSelected(false);
  bits24.setEnabled(true);
  bits24.setSelected(false);
  bits32.setEnabled(true);
  bits32.setSelected(false);
  // Example: hwCapsMask 0x206 and hwSettings 0x202 leave 44100 Hz and 48000 Hz enabled with 44100
  // Hz selected, and 16 Bit as the only enabled resolution, also selected.
  if((AudioSettings.hwCapsMask[selectedDevice] & 0x01) == 0)
   rate22050.setEnabled(false);
  if((AudioSettings.hwSettings[selectedDevice] & 0x01) != 0)
   rate22050.setSelected(true);
  if((AudioSettings.hwCapsMask[selectedDevice] & 0x100) == 0)
   bits8.setEnabled(false);
  if((AudioSettings.hwSettings[selectedDevice] & 0x100) != 0)
   bits8.setSelected(true);
  if((AudioSettings.hwCapsMask[selectedDevice] & 0x02) == 0)
   rate44100.setEnabled(false);
  if((AudioSettings.hwSettings[selectedDevice] & 0x02) != 0)
   rate44100.setSelected(true);
  if((AudioSettings.hwCapsMask[selectedDevice] & 0x200) == 0)
   bits16.setEnabled(false);
  if((AudioSettings.hwSettings[selectedDevice] & 0x200) != 0)
   bits16.setSelected(true);
  if((AudioSettings.hwCapsMask[selectedDevice] & 0x04) == 0)
   rate48000.setEnabled(false);
  if((AudioSettings.hwSettings[selectedDevice] & 0x04) != 0)
   rate48000.setSelected(true);
  if((AudioSettings.hwCapsMask[selectedDevice] & 0x400) == 0)
   bits24.setEnabled(false);
  if((AudioSettings.hwSettings[selectedDevice] & 0x400) != 0)
   bits24.setSelected(true);
  if((AudioSettings.hwCapsMask[selectedDevice] & 0x08) == 0)
   rate96000.setEnabled(false);
  if((AudioSettings.hwSettings[selectedDevice] & 0x08) != 0)
   rate96000.setSelected(true);
  if((AudioSettings.hwCapsMask[selectedDevice] & 0x800) == 0)
   bits32.setEnabled(false);
  if((AudioSettings.hwSettings[selectedDevice] & 0x800) != 0)
   bits32.setSelected(true);
  mono.setEnabled(true);
  mono.setSelected(false);
  stereo.setEnabled(true);
  stereo.setSelected(false);
  surround20.setEnabled(true);
  surround20.setSelected(false);
  quadro.setEnabled(true);
  quadro.setSelected(false);
  surround50.setEnabled(true);
  surround50.setSelected(false);
  surround51.setEnabled(true);
  surround51.setSelected(false);
  // Encoding capabilities use bits 0x01 to 0x20 of userCapsMask for mono, stereo, 2.0 surround,
  // quadro, 5.0 and 5.1 in that order.
  if((AudioSettings.userCapsMask[selectedDevice] & 0x01) == 0)
   mono.setEnabled(false);
  if((AudioSettings.userCapsMask[selectedDevice] & 0x02) == 0)
   stereo.setEnabled(false);
  if((AudioSettings.userCapsMask[selectedDevice] & 0x04) == 0)
   surround20.setEnabled(false);
  if((AudioSettings.userCapsMask[selectedDevice] & 0x08) == 0)
   quadro.setEnabled(false);
  if((AudioSettings.userCapsMask[selectedDevice] & 0x10) == 0)
   surround50.setEnabled(false);
  if((AudioSettings.userCapsMask[selectedDevice] & 0x20) == 0)
   surround51.setEnabled(false);
  // userSettings holds a single value compared for equality, not a mask; any value other than 1,
  // 2, 4, 8 or 16, including 0, selects 5.1.
  if(AudioSettings.userSettings[selectedDevice] == 0x01)
   mono.setSelected(true);
  else
  if(AudioSettings.userSettings[selectedDevice] == 0x02)
   stereo.setSelected(true);
  else
  if(AudioSettings.userSettings[selectedDevice] == 0x04)
   surround20.setSelected(true);
  else
  if(AudioSettings.userSettings[selectedDevice] == 0x08)
   quadro.setSelected(true);
  else
  if(AudioSettings.userSettings[selectedDevice] == 0x10)
   surround50.setSelected(true);
  else
   surround51.setSelected(true);
 }

 /**
  * Keeps its own reference to the dialog, so closing calls closeDialog on the dialog that
  * registered it.
  */
 static class WindowCloseHandler extends WindowAdapter {
  private final CacheSettingsDialog dialog;
  WindowCloseHandler(CacheSettingsDialog cachesettingsdialog) {
   dialog = cachesettingsdialog;
  }
  /**
   * An event from a window that is no longer the current instance is ignored.
   */
  public void windowClosing(WindowEvent windowevent) {
   if(windowevent.getSource() == CacheSettingsDialog.instance)
    dialog.closeDialog(false);
  }
 }

 class ActionHandler implements ActionListener {
  /**
   * Dispatches on the event source; the radio buttons are in no ButtonGroup, so each group is made
   * exclusive here by clearing the others and selecting the clicked one again, which also keeps a
   * clicked button selected instead of toggling it off.
   */
  public void actionPerformed(ActionEvent actionevent) {
   Object obj = actionevent.getSource();
   if(obj == okButton)
    closeDialog(true);
   else if(obj == cancelButton)
    closeDialog(false);
   else
   if(obj == deviceCombo) {
    // A device whose user or hardware capability mask is zero is refused by reverting the combo to
    // the previous index; an accepted device becomes selectedDevice and its options are reloaded.
    int index = deviceCombo.getSelectedIndex();
    if(AudioSettings.userCapsMask[index] == 0 || AudioSettings.hwCapsMask[index] == 0)
     deviceCombo.setSelectedIndex(selectedDevice);
    else {
     selectedDevice = index;
     refreshDeviceOptions();
    }
   } else
   if(obj == bits8 || obj == bits16 || obj == bits24 || obj == bits32) {
    // Example: clicking 24 Bit clears 8, 16 and 32 Bit and leaves 24 Bit selected even if it had
    // just toggled itself off.
    if(obj != bits8)
     bits8.setSelected(false);
    if(obj != bits16)
     bits16.setSelected(false);
    if(obj != bits24)
     bits24.setSelected(false);
    if(obj != bits32)
     bits32.setSelected(false);
    if(obj == bits8)
     bits8.setSelected(true);
    if(obj == bits16)
     bits16.setSelected(true);
    if(obj == bits24)
     bits24.setSelected(true);
    if(obj == bits32)
     bits32.setSelected(true);
   } else
   if(obj == mono || obj == stereo || obj == surround20 || obj == quadro || obj == surround50 || obj == surround51) {
    if(obj != mono)
     mono.setSelected(false);
    if(obj != stereo)
     stereo.setSelected(false);
    if(obj != surround20)
     surround20.setSelected(false);
    if(obj != quadro)
     quadro.setSelected(false);
    if(obj != surround50)
     surround50.setSelected(false);
    if(obj != surround51)
     surround51.setSelected(false);
    if(obj == mono)
     mono.setSelected(true);
    if(obj == stereo)
     stereo.setSelected(true);
    if(obj == surround20)
     surround20.setSelected(true);
    if(obj == quadro)
     quadro.setSelected(true);
    if(obj == surround50)
     surround50.setSelected(true);
    if(obj == surround51)
     surround51.setSelected(true);
   } else
   if(obj == rate22050 || obj == rate44100 || obj == rate48000 || obj == rate96000) {
    if(obj != rate22050)
     rate22050.setSelected(false);
    if(obj != rate44100)
     rate44100.setSelected(false);
    if(obj != rate48000)
     rate48000.setSelected(false);
    if(obj != rate96000)
     rate96000.setSelected(false);
    if(obj == rate22050)
     rate22050.setSelected(true);
    if(obj == rate44100)
     rate44100.setSelected(true);
    if(obj == rate48000)
     rate48000.setSelected(true);
    if(obj == rate96000)
     rate96000.setSelected(true);
   } else
   if(obj == factor1 || obj == factor2 || obj == internal96000) {
    if(obj != factor1)
     factor1.setSelected(false);
    if(obj != factor2)
     factor2.setSelected(false);
    if(obj != internal96000)
     internal96000.setSelected(false);
    if(obj == factor1)
     factor1.setSelected(true);
    if(obj == factor2)
     factor2.setSelected(true);
    if(obj == internal96000)
     internal96000.setSelected(true);
   } else
   if(obj == displayFormatCombo) {
    // The third entry, index 2, plus one equals DISPLAY_FRAMES, so only Frames enables the value
    // field and its label.
    if(displayFormatCombo.getSelectedIndex()+1 == DISPLAY_FRAMES) {
     sampleValueField.setEnabled(true);
     framesLabel.setEnabled(true);
     framesLabel.repaint();
    } else {
     sampleValueField.setEnabled(false);
     framesLabel.setEnabled(false);
     framesLabel.repaint();
    }
   } else
   if(obj == sampleValueField)
    clampSampleValue();
   else
   if(obj == internalCacheBox) {
    // Setting bit 0 and then decrementing when unchecked leaves bit 0 equal to the box state
    // without touching other bits; example 0x4 unchecked becomes 0x5 and then 0x4.
    newCacheFlags |= 1;
    if(internalCacheBox.isSelected()) {
     cachePathField.setEnabled(true);
     setPathButton.setEnabled(true);
     cacheThresholdField.setEnabled(true);
    } else {
     newCacheFlags--;
     cachePathField.setEnabled(false);
     setPathButton.setEnabled(false);
     cacheThresholdField.setEnabled(false);
    }
   } else
   if(obj == cacheThresholdField)
    clampCacheThreshold();
   else
   if(obj == setPathButton) {
    // The chooser updates cachePath at once, the field then shows it, and verifyCacheDirectory
    // keeps asking until a test file can be written there.
    chooseCacheDirectory(false);
    cachePathField.setText(cachePath);
    verifyCacheDirectory();
   }
  }
 }

 class FocusHandler extends FocusAdapter {
  /**
   * Leaving either number field clamps it just as pressing Enter does.
   */
  public void focusLost(FocusEvent focusevent) {
   Object obj = focusevent.getSource();
   if(obj == sampleValueField)
    clampSampleValue();
   else
   if(obj == cacheThresholdField)
    clampCacheThreshold();
  }
 }

 /**
  * With invalid true an error box naming the rejected path comes first; a cancelled chooser
  * returns a null directory and leaves cachePath unchanged.
  */
 public static void chooseCacheDirectory(boolean invalid) {
  if(invalid)
   JOptionPane.showConfirmDialog(MainFrame.instance,
   "\""+cachePath+"\"\n"+
   "A valid cache-directory for write-access is required to store data!\n"+
   "Please specify an path to a directory for temporary data.",
   "AudioCutter Cinema Mark I",
   JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
  // A save dialog with a preset file name lets the user pick a directory by choosing where that
  // file would go; only the directory part of the answer is kept.
  FileDialog filedialog = new FileDialog(MainFrame.instance, "Temporary Cache Directory", FileDialog.SAVE);
  // Placed 10 pixels right of and below the main frame's corner, 350 by 450 pixels.
  filedialog.setBounds(MainFrame.instance.getBounds().x+10,
                       MainFrame.instance.getBounds().y+10,
                       350,
                       450);
  filedialog.setDirectory(cachePath);
  filedialog.setFile("0.cdat");
  filedialog.setVisible(true);
  if(filedialog.getDirectory() != null)
   cachePath = filedialog.getDirectory();
 }

 /**
  * Returns only after one byte has been written to cachePath plus "0.cdat"; each failure prompts
  * for a new directory, and cancelling that prompt leaves the path as it was, so the test repeats.
  */
 public static void verifyCacheDirectory() {
  boolean writable = false;
  // An empty path is replaced by a relative default directory name ending in the separator before
  // the first test.
  if(cachePath.equals(""))
   cachePath = "T"+File.separator;
  for(; !writable; ) {
   FileOutputStream fileoutputstream = null;
   try {
    // Opening the stream creates or truncates the test file, so a successful write proves the
    // directory accepts new files.
    fileoutputstream = new FileOutputStream(cachePath+"0.cdat");
    fileoutputstream.write(0);
    fileoutputstream.close();
    writable = true;
   } catch(IOException ioexception) {
    try {
     // The stream is closed on failure too; an error from that close is ignored because a new
     // directory is chosen anyway.
     if(fileoutputstream != null)
      fileoutputstream.close();
    } catch(IOException ioexception1) { }
    chooseCacheDirectory(true);
   }
  }
 }

 public static void showConfigDialog() {
  // The dialog starts on the device currently in use; edits work on this copy until OK.
  selectedDevice = AudioSettings.selectedDevice;
  instance = new CacheSettingsDialog(MainFrame.instance);
  // The location is fixed at 30, 30 and pack sizes the dialog before it is shown.
  instance.setLocation(30, 30);
  instance.pack();
  instance.setVisible(true);
 }

 /**
  * Closes the partly written stream, ignoring a close error, and then tells the user the file is
  * incomplete.
  */
 public static void reportSaveError(DataOutputStream dataoutputstream) {
  try {
   if(dataoutputstream != null)
    dataoutputstream.close();
  } catch(IOException ioexception) { }
  JOptionPane.showConfirmDialog(MainFrame.instance,
   "An error occured trying to save configuration!\n"+
   "\"AC.config\" couldn't be saved completely.",
   "AudioCutter Cinema Mark I",
   JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
 }

 /**
  * Reads a string stored as an int length followed by that many UTF-16 chars; example "ab" takes 4
  * bytes of length and 4 bytes of chars.
  */
 public static String readString(DataInputStream datainputstream) {
  String s = "";
  try {
   // A zero or negative length yields an empty string, and an I/O error returns whatever
   // characters were read before it.
   int length = datainputstream.readInt();
   for(int i = 0; i < length; i++)
    s = s+datainputstream.readChar();
  } catch(IOException ioexception) { }
  return s;
 }

 /**
  * Writes the length and chars that readString expects; s must not be null, as s.length() would
  * throw a NullPointerException that this catch does not take.
  */
 public static void writeString(DataOutputStream dataoutputstream, String s) {
  try {
   dataoutputstream.writeInt(s.length());
   if(s.length() > 0)
    dataoutputstream.writeChars(s);
  } catch(IOException ioexception) { }
 }

 /**
  * Writes a header int, the device settings and then every value in a fixed order with no tags, so
  * any change must be mirrored in loadConfig at the same position.
  */
 public static void saveConfig() {
  DataOutputStream dataoutputstream = null;
  try {
   dataoutputstream = new DataOutputStream(new FileOutputStream(CONFIG_FILE));
   // loadConfig reads the remaining fields only when this first int is 3.
   dataoutputstream.writeInt(3);
   // Stores the first seven entries of hwSettings and userSettings interleaved, so both arrays
   // need at least seven elements.
   for(int i = 0; i < 7; i++) {
    dataoutputstream.writeInt(AudioSettings.hwSettings[i]);
    dataoutputstream.writeInt(AudioSettings.userSettings[i]);
   }
   dataoutputstream.writeInt(AudioSettings.selectedDevice);
   dataoutputstream.writeInt(AudioSettings.recordResolution);
   dataoutputstream.writeInt(AudioSettings.sampleRate);
   dataoutputstream.writeInt(AudioSettings.selectedRecordDevice);
   dataoutputstream.writeInt(sampleTimeFormat);
   dataoutputstream.writeDouble(sampleTimeValue);
   dataoutputstream.writeInt(valueFormat);
   dataoutputstream.writeInt(waveGraphStyle);
   // The main frame bounds go out as x, y, width, height, the order in which loadConfig passes
   // them to setBounds.
   dataoutputstream.writeInt(MainFrame.instance.getBounds().x);
   dataoutputstream.writeInt(MainFrame.instance.getBounds().y);
   dataoutputstream.writeInt(MainFrame.instance.getBounds().width);
   dataoutputstream.writeInt(MainFrame.instance.getBounds().height);
   writeString(dataoutputstream, cachePath);
   dataoutputstream.writeInt(cacheThresholdMB);
   dataoutputstream.writeInt(cacheFlags);
   dataoutputstream.writeInt(MainFrame.fileOptionFlags);
   dataoutputstream.writeInt(BorderStyles.formatFlags);
   dataoutputstream.writeInt(BorderStyles.sampleRate);
   dataoutputstream.writeInt(BorderStyles.channelCount);
   writeString(dataoutputstream, FileDialogs.loadDirectory);
   if(FileDialogs.loadDirectory == "")
    FileDialogs.loadDirectory = "SAMPLES";
   writeString(dataoutputstream, FileDialogs.loadFile);
   writeString(dataoutputstream, FileDialogs.saveDirectory);
   if(FileDialogs.saveDirectory == "")
    FileDialogs.saveDirectory = "SAMPLES";
   writeString(dataoutputstream, FileDialogs.saveFile);
   dataoutputstream.writeInt(SaveDefinitionsDialog.savedFlags);
   dataoutputstream.writeInt(SaveDefinitionsDialog.sampleRate);
   dataoutputstream.writeInt(presetDialogX);
   dataoutputstream.writeInt(presetDialogY);
   dataoutputstream.writeInt(AreaDialog.lastX);
   dataoutputstream.writeInt(AreaDialog.lastY);
   dataoutputstream.writeInt(LayerRefresher.defaultWidth);
   dataoutputstream.writeInt(LayerRefresher.defaultHeight);
   dataoutputstream.writeInt(Config.dialogX);
   dataoutputstream.writeInt(Config.dialogY);
   dataoutputstream.writeInt(Config.savedOffsetX);
   dataoutputstream.writeInt(Config.savedOffsetY);
   dataoutputstream.writeInt(Config.viewMode);
   dataoutputstream.writeInt(RecordWindow.windowX);
   dataoutputstream.writeInt(RecordWindow.windowY);
   dataoutputstream.writeInt(RecordWindow.recordTime);
   dataoutputstream.writeInt(FftDialog.windowX);
   dataoutputstream.writeInt(FftDialog.windowY);
   dataoutputstream.writeInt(FftDialog.windowWidth);
   dataoutputstream.writeInt(FftDialog.windowHeight);
   // On an IOException the stream stays open until reportSaveError closes it; values already
   // written remain in the file.
   dataoutputstream.close();
  } catch(IOException ioexception) {
   reportSaveError(dataoutputstream);
  }
 }

 /**
  * Reads the same sequence saveConfig writes; a missing file throws FileNotFoundException, an
  * IOException, and is ignored, so every default stays in place.
  */
 public static void loadConfig() {
  DataInputStream datainputstream = null;
  try {
   datainputstream = new DataInputStream(new FileInputStream(CONFIG_FILE));
   // A file with any other first int is closed without changing anything.
   if(datainputstream.readInt() == 3) {
    for(int i = 0; i < 7; i++) {
     AudioSettings.hwSettings[i] = datainputstream.readInt();
     AudioSettings.userSettings[i] = datainputstream.readInt();
    }
    AudioSettings.selectedDevice = datainputstream.readInt();
    AudioSettings.recordResolution = datainputstream.readInt();
    AudioSettings.sampleRate = datainputstream.readInt();
    AudioSettings.selectedRecordDevice = datainputstream.readInt();
    // Values saved as ints are narrowed back to bytes here; a value outside the byte range would
    // wrap.
    sampleTimeFormat = (byte)datainputstream.readInt();
    sampleTimeValue = datainputstream.readDouble();
    valueFormat = (byte)datainputstream.readInt();
    waveGraphStyle = datainputstream.readInt();
    // Java evaluates the four reads left to right, so they arrive as x, y, width and height, as
    // saved.
    MainFrame.instance.setBounds(datainputstream.readInt(), datainputstream.readInt(),
                                 datainputstream.readInt(), datainputstream.readInt());
    // Bounds that are too small or too far right or down are replaced; example a saved y of 900
    // gives 20, 20, 620, 400.
    if(MainFrame.instance.getSize().height < 50 || MainFrame.instance.getSize().width < 100 ||
       MainFrame.instance.getBounds().x > 800 || MainFrame.instance.getBounds().y > 800)
     MainFrame.instance.setBounds(20, 20, 620, 400);
    // readString swallows its own errors, so a short file can end inside a string and then fail at
    // the next int read.
    cachePath = readString(datainputstream);
    cacheThresholdMB = datainputstream.readInt();
    cacheFlags = datainputstream.readInt();
    MainFrame.fileOptionFlags = datainputstream.readInt();
    BorderStyles.formatFlags = datainputstream.readInt();
    BorderStyles.sampleRate = datainputstream.readInt();
    BorderStyles.channelCount = datainputstream.readInt();
    FileDialogs.loadDirectory = readString(datainputstream);
    FileDialogs.loadFile = readString(datainputstream);
    FileDialogs.saveDirectory = readString(datainputstream);
    FileDialogs.saveFile = readString(datainputstream);
    SaveDefinitionsDialog.savedFlags = datainputstream.readInt();
    SaveDefinitionsDialog.sampleRate = datainputstream.readInt();
    presetDialogX = datainputstream.readInt();
    presetDialogY = datainputstream.readInt();
    AreaDialog.lastX = datainputstream.readInt();
    AreaDialog.lastY = datainputstream.readInt();
    LayerRefresher.defaultWidth = datainputstream.readInt();
    LayerRefresher.defaultHeight = datainputstream.readInt();
    Config.dialogX = datainputstream.readInt();
    Config.dialogY = datainputstream.readInt();
    Config.savedOffsetX = datainputstream.readInt();
    Config.savedOffsetY = datainputstream.readInt();
    Config.viewMode = datainputstream.readInt();
    RecordWindow.windowX = datainputstream.readInt();
    RecordWindow.windowY = datainputstream.readInt();
    RecordWindow.recordTime = datainputstream.readInt();
    FftDialog.windowX = datainputstream.readInt();
    FftDialog.windowY = datainputstream.readInt();
    FftDialog.windowWidth = datainputstream.readInt();
    FftDialog.windowHeight = datainputstream.readInt();
   }
   // A file that ends early throws EOFException partway through; fields read before that point
   // keep their loaded values and the rest keep their defaults.
   datainputstream.close();
  } catch(IOException ioexception) {
   try {
    if(datainputstream != null)
     datainputstream.close();
   } catch(IOException ioexception1) { }
   return;
  }
 }

 void closeDialog(boolean accept) {
  // Starts false so only the OK path below can leave it true.
  accepted = false;
  if(!accept)
   Toolkit.getDefaultToolkit().beep();
  else {
   accepted = true;
   AudioSettings.selectedDevice = selectedDevice;
   // The hardware word is rebuilt from zero; each group adds at most one bit, the first selected
   // button in its order.
   AudioSettings.hwSettings[selectedDevice] = 0;
   if(bits8.isSelected())
    AudioSettings.hwSettings[selectedDevice] |= 0x100;
   else
   if(bits16.isSelected())
    AudioSettings.hwSettings[selectedDevice] |= 0x200;
   else
   if(bits24.isSelected())
    AudioSettings.hwSettings[selectedDevice] |= 0x400;
   else
   if(bits32.isSelected())
    AudioSettings.hwSettings[selectedDevice] |= 0x800;
   // Example: 16 Bit, 48000 Hz and Factor 2 give 0x200 | 0x04 | 0x2000 = 0x2204.
   if(rate22050.isSelected())
    AudioSettings.hwSettings[selectedDevice] |= 0x01;
   else
   if(rate44100.isSelected())
    AudioSettings.hwSettings[selectedDevice] |= 0x02;
   else
   if(rate48000.isSelected())
    AudioSettings.hwSettings[selectedDevice] |= 0x04;
   else
   if(rate96000.isSelected())
    AudioSettings.hwSettings[selectedDevice] |= 0x08;
   if(factor1.isSelected())
    AudioSettings.hwSettings[selectedDevice] |= 0x1000;
   else
   if(factor2.isSelected())
    AudioSettings.hwSettings[selectedDevice] |= 0x2000;
   else
   if(internal96000.isSelected())
    AudioSettings.hwSettings[selectedDevice] |= 0x4000;
   try {
    // Text that does not parse keeps the previous sampleTimeValue.
    sampleTimeValue = (new Double(sampleValueField.getText())).doubleValue();
   } catch(NumberFormatException _ex) { }
   // If no encoding button is selected, userSettings keeps its previous value.
   if(mono.isSelected())
    AudioSettings.userSettings[selectedDevice] = 1;
   else
   if(stereo.isSelected())
    AudioSettings.userSettings[selectedDevice] = 2;
   else
   if(surround20.isSelected())
    AudioSettings.userSettings[selectedDevice] = 4;
   else
   if(quadro.isSelected())
    AudioSettings.userSettings[selectedDevice] = 8;
   else
   if(surround50.isSelected())
    AudioSettings.userSettings[selectedDevice] = 16;
   else
   if(surround51.isSelected())
    AudioSettings.userSettings[selectedDevice] = 32;
   // Combo indices are zero-based while the stored codes start at 1.
   sampleTimeFormat = (byte)(displayFormatCombo.getSelectedIndex()+1);
   valueFormat = (byte)(valueFormatCombo.getSelectedIndex()+1);
   // Only a changed style walks the track list from MainFrame.trackListHead through next until
   // null and resets each buffer's fetched, used, viewStart and fetchedZoom.
   if(waveGraphStyle != waveGraphCombo.getSelectedIndex()+1) {
    waveGraphStyle = waveGraphCombo.getSelectedIndex()+1;
    for(LinkedBuffer linkedbuffer = MainFrame.trackListHead; linkedbuffer != null; linkedbuffer = linkedbuffer.next) {
     linkedbuffer.fetched = false;
     linkedbuffer.used = 0;
     linkedbuffer.viewStart = 0;
     linkedbuffer.fetchedZoom = 0;
    }

   }
   // The checkbox edits reach the shared flags only here, so Cancel discards them.
   cacheFlags = newCacheFlags;
   cachePath = cachePathField.getText();
   // The path is tested before saving, so saveConfig only stores a cache directory that accepted a
   // write.
   verifyCacheDirectory();
   // Everything set above is written at once; a save error is reported but does not stop the
   // dialog from closing.
   saveConfig();
  }
  // These removals mirror the constructor's registrations one for one, for both OK and Cancel.
  deviceCombo.removeActionListener(actionHandler);
  rate22050.removeActionListener(actionHandler);
  rate44100.removeActionListener(actionHandler);
  rate48000.removeActionListener(actionHandler);
  rate96000.removeActionListener(actionHandler);
  bits8.removeActionListener(actionHandler);
  bits16.removeActionListener(actionHandler);
  bits24.removeActionListener(actionHandler);
  bits32.removeActionListener(actionHandler);
  mono.removeActionListener(actionHandler);
  stereo.removeActionListener(actionHandler);
  surround20.removeActionListener(actionHandler);
  quadro.removeActionListener(actionHandler);
  surround50.removeActionListener(actionHandler);
  surround51.removeActionListener(actionHandler);
  factor1.removeActionListener(actionHandler);
  factor2.removeActionListener(actionHandler);
  internal96000.removeActionListener(actionHandler);
  sampleValueField.removeActionListener(actionHandler);
  sampleValueField.removeFocusListener(focusHandler);
  displayFormatCombo.removeActionListener(actionHandler);
  internalCacheBox.removeActionListener(actionHandler);
  setPathButton.removeActionListener(actionHandler);
  cacheThresholdField.removeActionListener(actionHandler);
  cacheThresholdField.removeFocusListener(focusHandler);
  okButton.removeActionListener(actionHandler);
  cancelButton.removeActionListener(actionHandler);
  removeWindowListener(windowHandler);
  dispose();
  // Cleared after dispose so WindowCloseHandler ignores late events from this window and the next
  // showConfigDialog starts fresh.
  instance = null;
 }

 /**
  * Parses the field into sampleTimeValue, keeps the old value if the text does not parse, clamps
  * it to 5 through 200 and writes the result back.
  */
 static void clampSampleValue() {
  try {
   sampleTimeValue = (new Double(sampleValueField.getText())).doubleValue();
  } catch(NumberFormatException _ex) { }
  if(sampleTimeValue > 200)
   sampleTimeValue = 200;
  else
  if(sampleTimeValue < 5)
   sampleTimeValue = 5;
  // The field is rewritten in Double form; example "300" becomes "200.0" and "abc" shows the
  // previous value again.
  sampleValueField.setText(String.valueOf(sampleTimeValue));
 }

 /**
  * Parses the field as an int, keeps the old value on a parse error, clamps it to 2 through 2100
  * and shows the result.
  */
 static void clampCacheThreshold() {
  try {
   // Text such as "12.5" throws NumberFormatException here, so the previous threshold stays.
   cacheThresholdMB = (new Integer(cacheThresholdField.getText())).intValue();
  } catch(NumberFormatException _ex) { }
  // Example: "1" becomes 2 and "5000" becomes 2100; values in range are kept unchanged.
  if(cacheThresholdMB < 2)
   cacheThresholdMB = 2;
  else
  if(cacheThresholdMB > 2100)
   cacheThresholdMB = 2100;
  cacheThresholdField.setText(String.valueOf(cacheThresholdMB));
 }

}
