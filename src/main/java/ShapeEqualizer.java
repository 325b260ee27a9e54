import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

public class ShapeEqualizer
{
  /**
   * default directory for shape files
   */
  static final String DEFAULT_DIRECTORY = "FSHAPE";

  /** 
   * how many point for the spectrum curve 
   */
  static final int POINT_COUNT = 29524;
  
  /**
   * upper limit for the multiples field
   */
  static final int MAX_MULTIPLES = 10;

  /**
   * the one and only instance of the shape editor
   */
  static ShapeEqualizer INSTANCE;
  
  static PresetDialog frame;
  
  /**
   * 0 - width, 1 - multiples, 2 - mode
   */
  static int[] settings = new int[4];

  /**
   * indicates where we store the settings
   */
  static String settingsPath;

  /** 
   * master 
   */
  int[] levels = new int[POINT_COUNT];

  /** 
   * main panel
   */
  static JPanel mainPanel = new JPanel();

  /** 
   * controls panel
   */
  static JPanel controlsPanel = new JPanel();

  /** 
   * button panel 
   */
  static JPanel buttonPanel = new JPanel();

  /**
   *  zoom panel 
   */
  static JPanel zoomPanel = new JPanel();

  /** 
   * mode panel 
   */
  static JPanel modePanel = new JPanel();

  static JPanel rangePanel = new JPanel();

  static JPanel bottomPanel = new JPanel();

  static JTextField multiplesField = new JTextField();
  
  static JTextField widthField = new JTextField();

  static JLabel multiplesLabel = new JLabel("Multiples:");

  static JLabel widthLabel = new JLabel("Influenced width: +-");

  /** 
   * reset button
   */
  static JButton newShapeButton = new JButton("New Shape");

  /** 
   * subtract a shape loaded from file
   */
  static JButton removeShapeButton = new JButton("- Shape");

  /**
   * load pattern/shape from file
   */
  static JButton loadShapeButton = new JButton("Load Shape");

  /** 
   * save
   */
  static JButton saveShapeButton = new JButton("Save Shape");

  /** 
   * get the current spectrum curve
   */
  static JButton getShapeButton = new JButton("Get Shape");

  /** 
   * zoom x-axis in
   */
  static JButton zoomXInButton = new JButton("+");

  /**  
   * zoom x-axis out
   */
  static JButton zoomXOutButton = new JButton("-");

  /** 
   * zoom y-axis in
   */
  static JButton zoomYInButton = new JButton("+");

  /** 
   * zoom y-axis out
   */
  static JButton zoomYOutButton = new JButton("-");
  
  static JRadioButton drawShapeRadio = new JRadioButton("Draw Shape");

  static JRadioButton drawLinesRadio = new JRadioButton("Draw Lines");

  static JRadioButton dragAllRadio = new JRadioButton("Drag All");
  
  SpectrumPanel graph = new SpectrumPanel();

  /** 
   * main scroll pane
   */
  static JScrollPane scrollPane = new JScrollPane();

  /**
   * shows the cursor coordinates
   */
  JLabel infoLabel = new JLabel();

  /** 
   * zoom x-factor
   */
  double zoomX = 1;

  /** 
   * zoom y-factor
   */
  double zoomY = 1;

  /** 
   * last directory 
   */
  String directory = DEFAULT_DIRECTORY;

  String fileName,filePath,loadFileName,loadFilePath;

  /** 
   * the one and only action handler 
   */
  ActionHandler actionHandler = new ActionHandler();

  /** 
   * drag handler
   */
  MouseDragHandler  mouseDragHandler = new MouseDragHandler(this);

  /** 
   * press handler
   */
  MousePressHandler mousePressHandler = new MousePressHandler(this);

  FocusChangeHandler focusHandler = new FocusChangeHandler();

  /** 
   * handles the window close event
   */
  WindowCloseHandler windowHandler = new WindowCloseHandler();

  /**
   * x position of the last mouse move
   */
  int mouseX;

  /**
   * curve index where a line drag starts
   */
  int dragStartIndex;

  /**
   * level where a line drag starts
   */
  int startDb;

  /**
   * curve index where a line drag ends
   */
  int endIndex;

  /**
   * level where a line drag ends
   */
  int endDb;

  /** 
   * curve indices of the multiples under the cursor
   */
  int[] bandIndices = new int[MAX_MULTIPLES+1];

  /**
   * amplitude at the cursor index
   */
  double baseGain;

  /**
   * amplitude the curve is dragged to
   */
  double targetGain;

  /**
   * last cursor level
   */
  double lastLevel = 0;

  /**
   * current cursor level while dragging all
   */
  double currentLevel;

  /**
   * copy of the curve taken when a line drag starts
   */
  double[] savedCurve = new double[POINT_COUNT];

  /**
   * constructor
   */
  public ShapeEqualizer()
  {
    settingsPath = PresetDialog.getPresetFile(0);
    frame.requestFocus();
    PresetDialog.okButton.addActionListener(actionHandler);
    PresetDialog.cancelButton.addActionListener(actionHandler);
    widthField.addActionListener(actionHandler);
    widthField.addFocusListener(focusHandler);
    multiplesField.addActionListener(actionHandler);
    multiplesField.addFocusListener(focusHandler);
    drawShapeRadio.addActionListener(actionHandler);
    drawLinesRadio.addActionListener(actionHandler);
    dragAllRadio.addActionListener(actionHandler);
    zoomXInButton.addActionListener(actionHandler);
    zoomXOutButton.addActionListener(actionHandler);
    zoomYInButton.addActionListener(actionHandler);
    zoomYOutButton.addActionListener(actionHandler);
    loadShapeButton.addActionListener(actionHandler);
    saveShapeButton.addActionListener(actionHandler);
    removeShapeButton.addActionListener(actionHandler);
    newShapeButton.addActionListener(actionHandler);
    getShapeButton.addActionListener(actionHandler);
    frame.addWindowListener(windowHandler);
  }

  /**
   * converts a dB value into an amplitude in percent
   */
  double attenuate(double db)
  {
    return 100 / Math.pow(10, db / 20.0);
  }

  /**
   * converts an amplitude in percent back into dB
   */
  double toDecibels(double value)
  {
    return 20 * Units.log10(100 / value);
  }

  /**
   * sets the default curve
   */
  void resetCurve()
  {
    for (int i = 0; i < POINT_COUNT; i++)
    {
      INSTANCE.graph.spectrum[i] = 0;
    }
    INSTANCE.graph.spectrum[0] = 40;
    INSTANCE.graph.spectrum[1] = 35;
    INSTANCE.graph.spectrum[2] = 30;
    INSTANCE.graph.spectrum[3] = 25;
    INSTANCE.graph.spectrum[4] = 20;
    INSTANCE.graph.spectrum[5] = 15;
    INSTANCE.graph.spectrum[6] = 10;
    INSTANCE.graph.spectrum[7] = 5;
  }

  /**
   * shows the settings in the controls
   */
  static void updateControls()
  {
    widthField.setText(String.valueOf(settings[0]));
    multiplesField.setText(String.valueOf(settings[1]));
    multiplesField.setEnabled(false);
    multiplesLabel.setEnabled(false);
    widthField.setEnabled(false);
    widthLabel.setEnabled(false);

    if ((settings[2]&0x01) == 1)
    {
      // do all draw stuff
      drawShapeRadio.setSelected(true);
      drawLinesRadio.setSelected(false);
      dragAllRadio.setSelected(false);
      multiplesField.setEnabled(true);
      multiplesLabel.setEnabled(true);
      widthField.setEnabled(true);
      widthLabel.setEnabled(true);
    }
    else
    if (((settings[2]&0x02) == 2))
    {
      // do all drag lines stuff
      drawShapeRadio.setSelected(false);
      drawLinesRadio.setSelected(true);
      dragAllRadio.setSelected(false);
    }
    else
    if (((settings[2]&0x04) == 4))
    {
      // do all drag all stuff
      drawShapeRadio.setSelected(false);
      drawLinesRadio.setSelected(false);
      dragAllRadio.setSelected(true);
    }
  }

  /**
   * builds and shows the editor window
   */
  public static void buildGui()
  {
    frame = new PresetDialog("Graphic Equalizer",0);

    INSTANCE = new ShapeEqualizer();
    INSTANCE.resetCurve();
    settings[0] = 0;
    settings[1] = 0;
    settings[2] = 1;
    // load the stored settings
    settings = PresetDialog.loadPreset(0,settings,settingsPath);
    updateControls();

    // do the layout...
    mainPanel.setLayout(new BorderLayout(5,5));
    mainPanel.add("Center",scrollPane);
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    scrollPane.getViewport().add(INSTANCE.graph);
    INSTANCE.graph.setBackground(AudioSettings.accentColor);
    INSTANCE.graph.addMouseMotionListener(INSTANCE.mouseDragHandler);
    INSTANCE.graph.addMouseListener(INSTANCE.mousePressHandler);
    mainPanel.add("South",bottomPanel);
    bottomPanel.setLayout(new BorderLayout(2,2));
    bottomPanel.add("Center",controlsPanel);
    controlsPanel.setLayout(new BoxLayout(controlsPanel,BoxLayout.Y_AXIS));
    controlsPanel.setBorder(new EtchedBorder());
    controlsPanel.add(buttonPanel);
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT,5,5));
    buttonPanel.add(newShapeButton);
    buttonPanel.add(getShapeButton);
    buttonPanel.add(new Spacer());
    buttonPanel.add(saveShapeButton);
    buttonPanel.add(loadShapeButton);
    buttonPanel.add(removeShapeButton);

    controlsPanel.add(rangePanel);
    rangePanel.setLayout(new FlowLayout(FlowLayout.RIGHT,5,5));
    rangePanel.add(multiplesLabel);
    rangePanel.add(multiplesField);
    multiplesField.setColumns(4);
    multiplesField.setHorizontalAlignment(JTextField.RIGHT);
    rangePanel.add(widthLabel);
    rangePanel.add(widthField);
    widthField.setColumns(4);
    widthField.setHorizontalAlignment(JTextField.RIGHT);
    rangePanel.add(new JLabel("Hz"));

    controlsPanel.add(zoomPanel);
    zoomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT,5,5));
    zoomPanel.add(INSTANCE.infoLabel);
    zoomPanel.add(new Spacer());
    zoomPanel.add(new JLabel(" Zoom X: "));
    zoomPanel.add(zoomXInButton);
    zoomXInButton.setEnabled(true);
    zoomPanel.add(zoomXOutButton);
    zoomXOutButton.setEnabled(false);
    zoomPanel.add(new JLabel(" Zoom Y: "));
    zoomYInButton.setEnabled(true);
    zoomPanel.add(zoomYInButton);
    zoomYOutButton.setEnabled(false);
    zoomPanel.add(zoomYOutButton);
    bottomPanel.add("West",modePanel);
    modePanel.setBorder(new EtchedBorder());
    modePanel.setLayout(new BoxLayout(modePanel,BoxLayout.Y_AXIS));
    modePanel.add(drawShapeRadio);
    modePanel.add(drawLinesRadio);
    modePanel.add(dragAllRadio);

    frame.getContentPane().remove(PresetDialog.getSettingsPanel());
    frame.getContentPane().add("Center",mainPanel);
    INSTANCE.graph.setDisplayMode(SpectrumPanel.MODE_RANGE);
    INSTANCE.graph.sampleCount = POINT_COUNT;
    Dimension size = frame.getSize();
    size.height = 520;
    frame.setSize(size);
    frame.repaint();
    // show 
    frame.setVisible(true);
  }

  /**
   * closes the editor and applies the shape if requested
   */
  static void closeEditor(boolean apply)
  {
    // remove the one and only action handler
    PresetDialog.okButton.removeActionListener(INSTANCE.actionHandler);
    PresetDialog.cancelButton.removeActionListener(INSTANCE.actionHandler);
    drawShapeRadio.removeActionListener(INSTANCE.actionHandler);
    drawLinesRadio.removeActionListener(INSTANCE.actionHandler);
    dragAllRadio.removeActionListener(INSTANCE.actionHandler);
    zoomXInButton.removeActionListener(INSTANCE.actionHandler);
    zoomXOutButton.removeActionListener(INSTANCE.actionHandler);
    zoomYInButton.removeActionListener(INSTANCE.actionHandler);
    zoomYOutButton.removeActionListener(INSTANCE.actionHandler);
    newShapeButton.removeActionListener(INSTANCE.actionHandler);
    getShapeButton.removeActionListener(INSTANCE.actionHandler);
    loadShapeButton.removeActionListener(INSTANCE.actionHandler);
    saveShapeButton.removeActionListener(INSTANCE.actionHandler);
    removeShapeButton.removeActionListener(INSTANCE.actionHandler);
    widthField.removeActionListener(INSTANCE.actionHandler);
    widthField.removeFocusListener(INSTANCE.focusHandler);
    multiplesField.removeActionListener(INSTANCE.actionHandler);
    multiplesField.removeFocusListener(INSTANCE.focusHandler);
    // clear
    buttonPanel.removeAll();
    zoomPanel.removeAll();
    modePanel.removeAll();
    rangePanel.removeAll();
    PresetDialog.listPanel.removeAll();
    // remove the handler
    frame.presetList.removeMouseListener(INSTANCE.mousePressHandler);
    // remove handler
    frame.removeWindowListener(INSTANCE.windowHandler);
    frame.dispose();
    // repaint the main window
    MainFrame.instance.repaint();
    // apply the shape?
    if (apply)
    {
      // store the settings
      PresetDialog.writePreset(0,settings,"",settingsPath);
      for (int i = 0; i < POINT_COUNT; i++)
      {
        // convert into percent, limited to 1..100
        INSTANCE.levels[i] = (int)INSTANCE.attenuate(INSTANCE.graph.spectrum[i]);
        if (INSTANCE.levels[i] < 1)
          INSTANCE.levels[i] = 1;
        else
        if (INSTANCE.levels[i] > 100)
          INSTANCE.levels[i] = 100;
      }
      CoreLink.applyEffect(402653200,INSTANCE.levels,false);
      CoreLink.applyEffectToAllTracks(268435459,true);
      // at last execute
      MainFrame.refreshView();
      UndoRedo.resetUndoLabel();
    }
  }

  /**
   * update dB / frequency readout
   */
  public void updateInfo(int screenX, int screenY)
  {
    String value = "";
    INSTANCE.graph.updateCursor(screenX,screenY);
    if (INSTANCE.graph != null)
    {
      if ((INSTANCE.graph.cursorFreq >= 0) && (INSTANCE.graph.cursorValue >= 0))
      {
        value += INSTANCE.graph.cursorFreq + " Hz  " + (INSTANCE.graph.cursorValue / 100.0) + " dB";
      }
      else
      {
        // ambigous
        return;
      }
    }
    infoLabel.setText(value);
  }

  /**
   * asks for a file name and saves the curve
   */
  public static void saveShape()
  {
    try
    {
      FileDialog dialog = new FileDialog(MainFrame.instance,"SAVE Shape",FileDialog.SAVE);
      dialog.setBounds(MainFrame.instance.getBounds().x+10,MainFrame.instance.getBounds().y+10,350,450);
      dialog.setDirectory(INSTANCE.directory);
      dialog.setFile(INSTANCE.fileName);
      dialog.setVisible(true);
      if (dialog.getFile() == null)
        return;
      INSTANCE.directory = dialog.getDirectory();
      INSTANCE.fileName = dialog.getFile();
      if (!INSTANCE.fileName.endsWith(".fshape"))
        INSTANCE.fileName += ".fshape";
      INSTANCE.filePath = INSTANCE.directory+INSTANCE.fileName;

      // create the file
      try 
      {
        DataOutputStream outStream = new DataOutputStream(new FileOutputStream(INSTANCE.filePath));
        try 
        {
          outStream.writeBytes("FSHP");
          // version 
          outStream.writeInt(1);
          // we use a hardcoded length here !
          outStream.writeInt(POINT_COUNT);
          for (int i = 0; i < POINT_COUNT; i++)
          {
            outStream.writeDouble(INSTANCE.graph.spectrum[i]);
            if ((i % 295) == 0)
            {
              // update progress bar
              ProgressDialog.updateProgress("Loading...",(100 * i) / POINT_COUNT);
            }
          }
          ProgressDialog.hideProgress();
        }
        catch (IOException exception)
        {
          // hide the progress, close the file and tell of the failure below
          ProgressDialog.hideProgress();
          outStream.close();
          throw exception;
        }
        // close file
        outStream.close();
      }
      catch (IOException e)
      {
        JOptionPane.showConfirmDialog(frame,
                                      "The shape could not be saved!\nOperation failed.","AudioCutter Cinema Mark I",JOptionPane.CLOSED_OPTION,JOptionPane.ERROR_MESSAGE);
      }
    }
    catch (Exception e)
    {
      Toolkit.getDefaultToolkit().beep();
    }
  }

  /**
   * reads a shape file; mode 0 replaces the curve, mode 1 subtracts the shape from it
   */
  public static void loadShapeFile(String filePath, int mode)
  {
    try 
    {
      int ix,length;
      DataInputStream inputStream = new DataInputStream(new FileInputStream(filePath));
      try
      {
        // "FSHP" signature
        if (inputStream.readInt() == 1179863120)
        {
          // Lets see the version...
          if (inputStream.readInt() == 1)
          {
            // read in 
            length = inputStream.readInt();
            if (mode == 0)
            {
              for (int i = 0; i < POINT_COUNT; i++)
              {
                INSTANCE.graph.spectrum[i] = 0;
              }
            }
            if (length > POINT_COUNT)
              length = POINT_COUNT;
            for (ix = 0; ix < length; ix++)
            {
              if (mode == 0)
              {
                INSTANCE.graph.spectrum[ix] = inputStream.readDouble();
              }
              else
              {
                INSTANCE.graph.spectrum[ix] += 145.0-inputStream.readDouble();
              }
              if ((ix % 295) == 0)
              {
                // update progress bar
                ProgressDialog.updateProgress("Loading...",(100 * ix) / POINT_COUNT);
              }
            }
          }
          else
          {
            JOptionPane.showConfirmDialog(frame,
                                          "File contains a invalid version signature!\n"+
                                          "May be it is damaged or it was saved using a newer version.\n"+
                                          "Operation failed.","AudioCutter Cinema Mark I",JOptionPane.CLOSED_OPTION,JOptionPane.ERROR_MESSAGE);
          }
        }
        else
        {
          JOptionPane.showConfirmDialog(frame,
                                        "File isn't a valid FrequencyShape data file!\nOperation failed.","AudioCutter Cinema Mark I",JOptionPane.CLOSED_OPTION,JOptionPane.ERROR_MESSAGE);
        }
      }
      catch (IOException e)
      {
        // close the file and tell of the failure below
        inputStream.close();
        throw e;
      }
      inputStream.close();
    }
    catch (IOException e)
    {
      JOptionPane.showConfirmDialog(frame,
                                    "The shape could not be read!\nOperation failed.","AudioCutter Cinema Mark I",JOptionPane.CLOSED_OPTION,JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * asks for the shape file to load; false when none was chosen
   */
  public static boolean chooseLoadFile()
  {
    try
    {
      FileDialog dialog = new FileDialog(MainFrame.instance,"LOAD Shape",FileDialog.LOAD);
      dialog.setBounds(MainFrame.instance.getBounds().x+10,MainFrame.instance.getBounds().y+10,350,450);
      dialog.setDirectory(INSTANCE.directory);
      dialog.setFile(INSTANCE.loadFileName);
      dialog.setVisible(true);
      if (dialog.getFile() == null)
        return false;
      INSTANCE.directory = dialog.getDirectory();
      INSTANCE.loadFileName = dialog.getFile();
      INSTANCE.loadFilePath = INSTANCE.directory+INSTANCE.loadFileName;
      return true;
    }
    catch (Exception exception)
    {
      Toolkit.getDefaultToolkit().beep();
      return false;
    }
  }

  /**
   * reads the multiples field into the settings
   */
  public static void readMultiples()
  {
    try {
      settings[1] = Integer.valueOf(multiplesField.getText()).intValue();
    } catch (NumberFormatException e) {
      // Don't write anything in the buffer
    }
    // check range ...
    if (settings[1] > MAX_MULTIPLES)
      settings[1] = MAX_MULTIPLES;
    if (settings[1] < 0)
      settings[1] = 0;
  }

  /**
   * reads the width field into the settings
   */
  public static void readWidth()
  {
    try {
      settings[0] = Integer.valueOf(widthField.getText()).intValue();
    } catch (NumberFormatException e) {
      // Don't write anything into the buffer
    }
    // check range ...
    if (settings[0] > 500)
      settings[0] = 500;
    if (settings[0] < 0)
      settings[0] = 0;
  }

  //------------------------------------------------------------------------------
  // handles 'window close' event
  //------------------------------------------------------------------------------
  class WindowCloseHandler extends WindowAdapter
  {
    public void windowClosing(WindowEvent e)
    {
      if (e.getSource() == frame)
        closeEditor(false);
    }
  }

  //------------------------------------------------------------------------------
  // handles button and field actions
  //------------------------------------------------------------------------------
  class ActionHandler implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      Object obj = e.getSource();
      if (obj == PresetDialog.okButton)
      {
        closeEditor(true);
      }
      else
      if (obj == newShapeButton)
      {
        // reset the curve to its default
        resetCurve();
        // and draw
        INSTANCE.graph.paintImmediately(INSTANCE.graph.getBounds());
      }
      else
      if (obj == getShapeButton)
      {
        // get the current curve
        FftDialog.loadFftData(SpectrumPanel.MODE_RANGE,POINT_COUNT*2,INSTANCE.graph);
        // and draw
        INSTANCE.graph.paintImmediately(INSTANCE.graph.getBounds());
      }
      else
      if (obj == saveShapeButton)
      {
        // save a shape to file
        saveShape();
      }
      else
      if ((obj == loadShapeButton) || (obj == removeShapeButton))
      {
        // load a shape curve, or subtract it from the current one; nothing when the file dialog is cancelled
        if (!chooseLoadFile())
          return;
        if (obj == loadShapeButton)
          loadShapeFile(INSTANCE.loadFilePath,0);
        else
          loadShapeFile(INSTANCE.loadFilePath,1);
        // and draw
        INSTANCE.graph.paintImmediately(INSTANCE.graph.getBounds());
        ProgressDialog.hideProgress();
      }
      else
      if (obj == drawShapeRadio)
      {
        // select the mode
        settings[2] = (settings[2]&0xf8)|0x01;
      }
      else
      if (obj == drawLinesRadio)
      {
        // select the mode
        settings[2] = (settings[2]&0xf8)|0x02;
      }
      else
      if (obj == dragAllRadio)
      {
        // select the mode
        settings[2] = (settings[2]&0xf8)|0x04;
      }
      else
      if (obj == PresetDialog.cancelButton)
      {
        closeEditor(false);
      }
      else
      if ((obj == zoomXInButton) || (obj == zoomXOutButton))
      {
        if (obj == zoomXInButton)
          zoomX = INSTANCE.graph.zoomWidth(zoomX,1);
        else
          zoomX = INSTANCE.graph.zoomWidth(zoomX,-1);
        zoomXInButton.setEnabled(true);
        zoomXOutButton.setEnabled(true);
        if (zoomX <= 1)
          zoomXOutButton.setEnabled(false);
        else
        if (zoomX >= 15)
          zoomXInButton.setEnabled(false);
        frame.validate();
      }
      else
      if ((obj == zoomYInButton) || (obj == zoomYOutButton))
      {
        if (obj == zoomYInButton)
          zoomY = INSTANCE.graph.zoomHeight(zoomY,1);
        else
          zoomY = INSTANCE.graph.zoomHeight(zoomY,-1);
        zoomYInButton.setEnabled(true);
        zoomYOutButton.setEnabled(true);
        if (zoomY <= 1)
          zoomYOutButton.setEnabled(false);
        else
        if (zoomY >= 8)
          zoomYInButton.setEnabled(false);
        frame.validate();
      }
      else
      if (obj == multiplesField)
      {
        readMultiples();
      }
      else
      if (obj == widthField)
      {
        readWidth();
      }
      // show changes because of disabled state
      updateControls();
    }
  }

  /**
   * reads the fields when they lose the focus
   */
  class FocusChangeHandler extends FocusAdapter
  {
    public void focusLost(FocusEvent e)
    {
      Object obj = e.getSource();
      if (obj == multiplesField)
      {
        readMultiples();
      }
      else
      if (obj == widthField)
      {
        readWidth();
      }
      // show changes because of disabled state
      updateControls();
    }
  }

  /**
   * handles mouse presses on the curve
   */
  static class MousePressHandler extends MouseAdapter
  {
    private final ShapeEqualizer owner;

    MousePressHandler(ShapeEqualizer owner)
    {
      this.owner = owner;
    }

    public void mousePressed(MouseEvent e)
    {
      if ((settings[2]&0x02) == 0x02)
      {
        // remember the curve
        System.arraycopy(INSTANCE.graph.spectrum,0,owner.savedCurve,0,POINT_COUNT);
      }
      // update info
      owner.updateInfo(e.getX(),e.getY());
      owner.lastLevel = INSTANCE.graph.cursorValue;
    }
  }

  /**
   * handles mouse moves and drags on the curve
   */
  static class MouseDragHandler extends MouseMotionAdapter
  {
    private final ShapeEqualizer owner;

    MouseDragHandler(ShapeEqualizer owner)
    {
      this.owner = owner;
    }

    public void mouseMoved(MouseEvent e)
    {
      // catch mouse X screen coordinate
      owner.mouseX = e.getX();

      // calculate the indices used for multiple drag
      for (int i = 0; i <= settings[1]; i++)
      {
        // get the array index
        owner.bandIndices[i] = (int)(((double)POINT_COUNT / INSTANCE.graph.plotWidth) * (owner.mouseX-45)) * (i+1);
      }
      if ((owner.bandIndices[0] >= 0) && (owner.bandIndices[0] < POINT_COUNT))
      {
        // calculate base level
        owner.baseGain = owner.attenuate(INSTANCE.graph.spectrum[owner.bandIndices[0]]);
      }

      // update frequency / dB read out field
      owner.updateInfo(owner.mouseX,e.getY());
      owner.dragStartIndex = (int)((INSTANCE.graph.cursorFreq / 25000.0) * POINT_COUNT);
      owner.startDb = INSTANCE.graph.cursorValue / 100;
    }

    public void mouseDragged(MouseEvent e)
    {
      if ((settings[2]&0x01) == 0x01)
      {
        // update cursor position & read out
        owner.updateInfo(owner.mouseX,e.getY());

        // check border...
        if ((INSTANCE.graph.cursorValue > 0) && (INSTANCE.graph.cursorValue < 4000))
        {
          // only drag when base is valid ...
          if ((owner.bandIndices[0] >= 0) && (owner.bandIndices[0] < POINT_COUNT))
          {
            // convert from db to percent (amplitude)
            for (int i = 0; i < POINT_COUNT; i++)
            {
              // attenuate
              INSTANCE.graph.spectrum[i] = owner.attenuate(INSTANCE.graph.spectrum[i]);
            }
            owner.targetGain = owner.attenuate(INSTANCE.graph.cursorValue / 100.0);

            // calculate multiples instances
            for (int i = 0; i <= settings[1]; i++)
            {
              // do the center first
              for (int j = 0; j <= settings[0]; j++)
              {
                // check boundaries
                if (((owner.bandIndices[i]+j) >= 0) && ((owner.bandIndices[i]+j) < POINT_COUNT))
                {
                  INSTANCE.graph.spectrum[owner.bandIndices[i]+j] += ((owner.targetGain - owner.baseGain) / (settings[1] + 1)) *
                    (settings[1] - i + 1) / (settings[0] + 1) * (settings[0] - j + 1);
                }
              }
              if (settings[0] > 0)
              {
                // now the width parts
                for (int j = 1; j <= settings[0]; j++)
                {
                  // check boundaries
                  if (((owner.bandIndices[i]-j) >= 0) && ((owner.bandIndices[i]-j) < POINT_COUNT))
                  {
                    INSTANCE.graph.spectrum[owner.bandIndices[i]-j] += ((owner.targetGain - owner.baseGain) / (settings[1] + 1)) *
                      (settings[1] - i + 1) / (settings[0] + 1) * (settings[0] - j + 1);
                  }
                }
              }
            }
            // find next base
            owner.baseGain = INSTANCE.graph.spectrum[owner.bandIndices[0]];
            // catch lower level
            for (int i = 0; i < POINT_COUNT; i++)
            {
              // check this to avoid infinite values returned by the next method
              if (INSTANCE.graph.spectrum[i] <= 0.00001)
              {
                INSTANCE.graph.spectrum[i] = 0.00001;
              }
              // back into db now
              INSTANCE.graph.spectrum[i] = owner.toDecibels(INSTANCE.graph.spectrum[i]);
            }
          }
        }
      }
      else
      if ((settings[2]&0x02) == 0x02)
      {
        // read out location
        owner.updateInfo(e.getX(),e.getY());
        // only when inside curve range
        if (INSTANCE.graph.cursorValue > 0)
        {
          // end index same as drag start ?
          owner.endIndex = (int)((INSTANCE.graph.cursorFreq / 25000.0) * POINT_COUNT);
          if ((owner.endIndex != owner.dragStartIndex))
          {
            // restore the curve saved on press
            System.arraycopy(owner.savedCurve,0,INSTANCE.graph.spectrum,0,POINT_COUNT);
            // draw the line
            double amount = owner.startDb;
            owner.endDb = INSTANCE.graph.cursorValue / 100;
            double step;
            int incr = 1;
            if (owner.dragStartIndex > owner.endIndex)
            {
              // reverse
              incr = -1;
              step = (double)(owner.startDb-owner.endDb) / (owner.endIndex-owner.dragStartIndex);
            }
            else
            {
              // normal/standard case
              step = (double)(owner.endDb-owner.startDb) / (owner.endIndex-owner.dragStartIndex);
            }
            for (int i = owner.dragStartIndex; i != owner.endIndex; i = i+incr)
            {
              // set it directly
              INSTANCE.graph.spectrum[i] = amount;
              // and increment too
              amount += step;
            }
          }
        }
      }
      else
      if ((settings[2]&0x04) == 0x04)
      {
        // read out location
        owner.updateInfo(owner.mouseX,e.getY());
        // only when inside curve range
        if (INSTANCE.graph.cursorValue > 0)
        {
          owner.currentLevel = INSTANCE.graph.cursorValue;
          // shift the whole curve by the difference
          for (int i = 0; i < POINT_COUNT; i++)
          {
            // add or subtract
            INSTANCE.graph.spectrum[i] -= (owner.lastLevel-owner.currentLevel)/100.0;
          }
          // remember the level for the next drag step
          owner.lastLevel = owner.currentLevel;
        }
      }
      // redraw...
      INSTANCE.graph.paintImmediately(INSTANCE.graph.getBounds());
    }
  }
}
