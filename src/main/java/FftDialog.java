/*
 * Shows a modal analysis dialog that asks the core for FFT results over the current waveform
 * selection and hands them to a SpectrumPanel for drawing. showDialog builds the dialog into the
 * static dialog field, sets the panel's display mode, fills the color map for the spectrogram
 * mode, loads data through loadFftData and then blocks in setVisible until close runs. loadFftData
 * writes a command to CoreLink.coreOutput and reads results from CoreLink.coreInput. The amplitude
 * and range modes get one spectrum over the active tracks; the frequency mode gets a full
 * time-frequency bitmap of one track. The zoom buttons resize the panel inside the scroll pane,
 * and the mouse handler turns cursor values into status text. Window position, size and FFT choice
 * are kept in static fields, so the next dialog opens the same way.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class FftDialog extends JDialog
{
  /**
   * Single live instance: set by showDialog, read by the handlers and by SpectrumPanel when it
   * paints its color scale, and cleared by close.
   */
  static FftDialog dialog;

  /**
   * Geometry used for the next dialog; close writes the current bounds back here.
   */
  public static int windowX = 20;
  public static int windowY = 20;
  public static int windowWidth = 760;
  public static int windowHeight = 450;
  /**
   * Index into fftSizes restored on open and saved by close; 5 selects 32768.
   */
  public static int defaultFftIndex = 5;

  /**
   * Number of colors in colorMap and the width in pixels of the color scale drawn under the
   * spectrogram; loadFftData clamps each value into 0..BIN_COUNT-1 before the lookup.
   */
  public static final int BIN_COUNT = 384;

  // zoom factors
  public double zoomX = 1;
  /**
   * Both start at 1 and are held in 1..15 (X) and 1..8 (Y) by SpectrumPanel's zoom methods.
   */
  public double zoomY = 1;

  // ---------------------------------------------------------
  // data
  // ---------------------------------------------------------

  // FFT sizes
  static String [] fftSizes = new String[7];

  /**
   * Track whose handle the frequency mode sends to the core; assigned only by showDialog in that
   * mode.
   */
  static LinkedBuffer dataSource;

  // color map
  public int [] colorMap = new int[BIN_COUNT];

  // ---------------------------------------------------------
  // controls
  // ---------------------------------------------------------

  JLabel statusLabel = new JLabel();
  SpectrumPanel spectrumPanel = new SpectrumPanel();
  JPanel controlPanel = new JPanel();
  JComboBox fftCombo = new JComboBox();
  JButton okButton = new JButton("OK");
  JButton zoomXInButton = new JButton("+");
  JButton zoomXOutButton = new JButton("-");
  JButton zoomYInButton = new JButton("+");
  JButton zoomYOutButton = new JButton("-");
  /**
   * Holds fftSizes as strings; the selected entry is parsed back to an int whenever data is
   * loaded.
   */
  StringComboModel fftModel = new StringComboModel();
  JScrollPane scrollPane = new JScrollPane();

  // ---------------------------------------------------------
  // event listeners
  // ---------------------------------------------------------

  ControlActionHandler buttonListener = new ControlActionHandler();
  MouseInfoHandler mouseHandler = new MouseInfoHandler();
  /**
   * Gets the dialog so windowClosing can call close on it.
   */
  WindowCloseHandler windowListener = new WindowCloseHandler(this);

  /**
  * Constructor.
  *
  * @param dialogMode   the mode used to draw the spectrogram -
  *                     amplitude, frequency etc
  */
  public FftDialog(int dialogMode)
  {
    super(MainFrame.instance);

  // create components
    getContentPane().setLayout(new BorderLayout(5, 5));
    setBounds(windowX, windowY, windowWidth, windowHeight);
    setVisible(false);
    // Modal, so setVisible(true) in showDialog does not return until close disposes the dialog.
    setModal(true);
    // The frame's close box does nothing on its own; WindowCloseHandler calls close so the
    // geometry is saved and the listeners removed on both exit paths.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    spectrumPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
    getContentPane().add("Center", scrollPane);
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    scrollPane.getViewport().add(spectrumPanel);

    spectrumPanel.setBackground(AudioSettings.accentColor);
    controlPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
    getContentPane().add("South", controlPanel);
    controlPanel.add(statusLabel);
    controlPanel.add(new Spacer());
    controlPanel.add(new JLabel("FFT accuracy"));
    fftCombo.setModel(fftModel);
    // The spectrogram request sends no FFT size, so the size choice is disabled in that mode.
    if (dialogMode == SpectrumPanel.MODE_FREQUENCY)
      fftCombo.setEnabled(false);
    controlPanel.add(fftCombo);

    controlPanel.add(new JLabel(" Zoom X: "));
    controlPanel.add(zoomXInButton);
    zoomXInButton.setEnabled(true);
    // Both zoom factors start at their lower limit of 1, so only the zoom-in buttons start
    // enabled.
    zoomXOutButton.setEnabled(false);
    controlPanel.add(zoomXOutButton);
    zoomXOutButton.setEnabled(false);
    controlPanel.add(new JLabel(" Zoom Y: "));
    zoomYOutButton.setEnabled(false);
    controlPanel.add(zoomYInButton);
    zoomYInButton.setEnabled(true);
    zoomYOutButton.setEnabled(false);
    controlPanel.add(zoomYOutButton);
    zoomYOutButton.setEnabled(false);
    controlPanel.add(new Spacer());
    controlPanel.add(okButton);

  // initialize the FFT size list
    fftSizes[0] = "1024";
    fftSizes[1] = "2048";
    fftSizes[2] = "4096";
    fftSizes[3] = "8192";
    fftSizes[4] = "16384";
    fftSizes[5] = "32768";
    fftSizes[6] = "65536";
    fftModel.setItems(fftSizes);
    // Set before the action listener is added below, so this selection does not trigger a reload.
    fftCombo.setSelectedIndex(defaultFftIndex);

    setTitle("AudioCutter Cinema Mark I - FFT Analysis");

  // add event listeners
    spectrumPanel.addMouseMotionListener(mouseHandler);
    zoomXInButton.addActionListener(buttonListener);
    zoomXOutButton.addActionListener(buttonListener);
    zoomYInButton.addActionListener(buttonListener);
    zoomYOutButton.addActionListener(buttonListener);
    okButton.addActionListener(buttonListener);
    fftCombo.addActionListener(buttonListener);
    addWindowListener(windowListener);
  }

  /**
  * Remove all listeners for this dialog before disposing.
  */
  public void close()
  {
    // remember position and size
    Rectangle boundsRect = dialog.getBounds();
    // Saved to the static fields so the next dialog opens with this position, size and FFT choice.
    windowX = boundsRect.x;
    windowY = boundsRect.y;
    windowWidth = boundsRect.width;
    windowHeight = boundsRect.height;

    defaultFftIndex = dialog.fftCombo.getSelectedIndex();

    // remove all event listeners
    zoomXInButton.removeActionListener(buttonListener);
    zoomXOutButton.removeActionListener(buttonListener);
    zoomYInButton.removeActionListener(buttonListener);
    zoomYOutButton.removeActionListener(buttonListener);
    okButton.removeActionListener(buttonListener);
    fftCombo.removeActionListener(buttonListener);

    dialog.removeWindowListener(windowListener);
    // Disposing ends the blocking setVisible call in showDialog.
    dialog.dispose();
    dialog = null;
  }

  /**
  * Display the dialog. This call is blocking and returns
  * when the dialog is hidden.
  *
  * @param dialogMode   the mode used to draw the spectrogram -
  *                     amplitude, frequency etc
  */
  public static void showDialog(int dialogMode, LinkedBuffer sourceBuffer)
  {
    FftDialog.dialog = new FftDialog(dialogMode);

    // Must set the mode immediately
    dialog.spectrumPanel.setDisplayMode(dialogMode);

    if (dialogMode == SpectrumPanel.MODE_FREQUENCY)
    {
      // Kept statically because loadFftData reads the track handle from it, also when the FFT
      // combo triggers a reload.
      dataSource = sourceBuffer;

      // initialize color map
      int index;
      // Each ramp fills 128 opaque ARGB entries, stepping one channel by 2 per entry; here index 0
      // is 0xFF0000FF and index 127 has red 254 with blue 255.
      for (index = 0; index < 128; index++)   // blue -> magenta
        dialog.colorMap[index] =
          -16777216 + (index * 2 << 16) + 255;

      // Red stays full while blue falls from 255 at index 128 to 1 at index 255.
      for (index = 0; index < 128; index++)   // magenta -> red
        dialog.colorMap[index + 128] =
          -65536 + (255 - index * 2);

      // Green and blue rise together from 0 to 254 over full red, ending near white at index 383.
      for (index = 0; index < 128; index++)   // red -> white
        dialog.colorMap[index + 256] =
          -65536 + (index * 2 << 8) + index * 2;

      // Starting size inside the scroll pane; the zoom methods scale from the panel's current
      // size.
      dialog.spectrumPanel.setPreferredSize(new Dimension(400, 300));
      dialog.spectrumPanel.setSize(new Dimension(400, 300));
    }

    // load the visualization data
    loadFftData(dialogMode, Integer.valueOf(fftSizes[dialog.fftCombo.getSelectedIndex()]).intValue(),
            dialog.spectrumPanel);

    // show the dialog
    dialog.setVisible(true);
  }

  /**
  * Load the FFT data.
  *
  * @param dialogMode   the mode used to draw the spectrogram -
  *                     amplitude, frequency etc
  */
  public static void loadFftData(int dialogMode, int fftSize, SpectrumPanel spectrumPanel)
  {
    // scaledPercent holds the last progress value sent, so the spectrogram loop reports each whole
    // percent once.
    int result, temp, index, scaledPercent = 0;

    // compose the command
    if ( (dialogMode == SpectrumPanel.MODE_AMPLITUDE) || (dialogMode == SpectrumPanel.MODE_RANGE) )
    {
  // calculate the number of tracks
      int trackCount = 0;
      LinkedBuffer currentTrack;
      currentTrack = MainFrame.trackListHead;
      while (currentTrack != null)
      {
        // A track counts when it is active and on the current layer, or on any layer when
        // currentLayer is 0; the second loop uses the same test so the count sent matches the
        // handles that follow.
        if ( (currentTrack.layer == MainFrame.currentLayer) || (MainFrame.currentLayer == 0) )
          if (currentTrack.active)
            trackCount++;

        currentTrack = currentTrack.next;
      }
      // With no tracks nothing is sent and the method returns before hiding the progress dialog or
      // repainting.
      if (trackCount == 0)
        return;

      // Request layout: command 38, FFT size, selection start and end as ints, track count, then
      // one handle per track.
      StreamIo.writeInt(CoreLink.coreOutput, 38);
      StreamIo.writeInt(CoreLink.coreOutput, fftSize);

      // range limits
      StreamIo.writeInt(CoreLink.coreOutput, (int)MainFrame.waveformView.startPos);
      StreamIo.writeInt(CoreLink.coreOutput, (int)MainFrame.waveformView.endPos);
      StreamIo.writeInt(CoreLink.coreOutput, trackCount);

      // compose the track list
      currentTrack = MainFrame.trackListHead;
      while (currentTrack != null)
      {
        if ( (currentTrack.layer == MainFrame.currentLayer) || (MainFrame.currentLayer == 0) )
        {
          if (currentTrack.active)
          {
            StreamIo.writeInt(CoreLink.coreOutput, currentTrack.handle);
          }
        }

        currentTrack = currentTrack.next;
      }

      // flush the command buffer
      StreamIo.flushQuietly(CoreLink.coreOutput);

      // 15 reports progress and is followed by another result
      do
      {
        // Check the result
        result = StreamIo.readInt(CoreLink.coreInput);

        // Result 1 carries a count followed by that many ints, each divided by 250 into the
        // spectrum array; for example 25000 becomes 100.0.
        if (result == 1)
        {
          spectrumPanel.sampleCount = StreamIo.readInt(CoreLink.coreInput);

          for (index = 0; index < spectrumPanel.sampleCount; index++)
          {
            temp = StreamIo.readInt(CoreLink.coreInput);
            spectrumPanel.spectrum[index] = temp / 250.0;
          }
        }
        else if (result == 15)
        {
          temp = StreamIo.readInt(CoreLink.coreInput);
          // Integer division: a reported value of 5000 is shown as 50.
          ProgressDialog.updateProgress("Analyzing track(s)...", temp / 100);
        }
        else if (result == 3)
        {
          // Results 2, 3 and 4 all show the out-of-memory message; any other value except 1 and 15
          // is reported as a core error.
          CoreLink.showOutOfMemoryError();
        }
        else if ( (result != 4) && (result != 2) )
        {
          CoreLink.showCoreError("GetFFTData()", result);
        }
        else
        {
          CoreLink.showOutOfMemoryError();
        }
      }
      while (result == 15);
    }
    // Track Spectrogram
    else if (dialogMode == SpectrumPanel.MODE_FREQUENCY)
    {
      // Spectrogram request: command 39, selection start and end, then the handle of dataSource.
      StreamIo.writeInt(CoreLink.coreOutput, 39);

      // range limits
      StreamIo.writeInt(CoreLink.coreOutput, (int)MainFrame.waveformView.startPos);
      StreamIo.writeInt(CoreLink.coreOutput, (int)MainFrame.waveformView.endPos);
      StreamIo.writeInt(CoreLink.coreOutput, dataSource.handle);

      // flush the command buffer
      StreamIo.flushQuietly(CoreLink.coreOutput);

      // Check the result
      result = StreamIo.readInt(CoreLink.coreInput);

      if (result == 1)
      {
        // read SpectrogramData parameters
        spectrumPanel.sampleCount = StreamIo.readInt(CoreLink.coreInput);
        // Stored for SpectrumPanel, which labels the top of the frequency axis with half this
        // rate.
        spectrumPanel.sampleRate = StreamIo.readInt(CoreLink.coreInput);

        // allocate the picture buffer
        spectrumPanel.allocatePixels(spectrumPanel.sampleCount);

        // one column per time slice, bottom row first
        for (int i = 0; i < spectrumPanel.sampleCount; i++)
        {
          // Progress is sent only when the whole percent rises; 1000 columns give one update every
          // 10 columns.
          int percent = (int)((100.0 * i) / spectrumPanel.sampleCount);
          if (scaledPercent < percent)
          {
            scaledPercent = percent;
            ProgressDialog.updateProgress("Analyzing track...", scaledPercent);
          }

          // Each column holds 1024 values, and the first one read goes to row 1023, so a column
          // fills bottom to top.
          for (int j = 1023; j >= 0; j--)
          {
            int frequency = StreamIo.readInt(CoreLink.coreInput);
            // A value v becomes color index 384 - (int)(v / 88.4 + 3): 0 gives 381, near white,
            // while 33000 gives 376.3 and thus 8, near blue; results outside the map are clamped.
            double logFrequency = frequency / 88.4 + 3;
            int colorValue = BIN_COUNT - (int)logFrequency;

            if (colorValue < 0)
              colorValue = 0;
            else
            if (colorValue >= BIN_COUNT)
              colorValue = BIN_COUNT - 1;

            // Row-major layout matching updateImage: the pixel at column i, row j sits at i +
            // sampleCount * j.
            spectrumPanel.pixels[i + spectrumPanel.sampleCount * j] =
              dialog.colorMap[colorValue];
          }
        }

        // build the bitmap
        spectrumPanel.updateImage();
      }
      else if (result == 3)
      {
        CoreLink.showOutOfMemoryError();
      }
      else if ( (result != 4) && (result != 2) )
      {
        CoreLink.showCoreError("GetFFTData()", result);
      }
      else
      {
        CoreLink.showOutOfMemoryError();
      }
    }

    // Runs after both modes, including after error results.
    ProgressDialog.hideProgress();

  // redraw the widget if needed
    if ( (dialog != null) && (dialogMode != SpectrumPanel.MODE_RANGE) )
      spectrumPanel.paintImmediately(spectrumPanel.getBounds());
  }


  // -------------------------------------------------
  // the event handlers
  // -------------------------------------------------

  /**
  * Handle the control events.
  */
  class ControlActionHandler implements ActionListener
  {
    /**
     * Dispatches on the event source; every branch works on the static dialog.
     */
    public void actionPerformed(ActionEvent event)
    {
      Object source = event.getSource();

      if (source == okButton)
      {
        close();
      }
      else if (source == fftCombo)
      {
        // Reloads with the newly selected size, using the panel's current mode.
        loadFftData(dialog.spectrumPanel.getDisplayMode(), Integer.valueOf(fftSizes[dialog.fftCombo.getSelectedIndex()]).intValue(),
            dialog.spectrumPanel);
      }
      else if ( (source == zoomXInButton) || (source == zoomXOutButton) )
      {
        // zoomWidth returns the clamped new factor; both buttons are re-enabled, then the one at a
        // limit is disabled, 1 for out and 15 for in, matching the limits in zoomWidth.
        if (source == zoomXInButton)
          zoomX = dialog.spectrumPanel.zoomWidth(zoomX, 1);
        else
          zoomX = dialog.spectrumPanel.zoomWidth(zoomX, -1);

        // update the buttons state
        zoomXInButton.setEnabled(true);
        zoomXOutButton.setEnabled(true);
        if (zoomX <= 1)
          zoomXOutButton.setEnabled(false);
        else if (zoomX >= 15)
          zoomXInButton.setEnabled(false);

        // update the layout as well
        dialog.validate();
      }
      else if ( (source == zoomYInButton) || (source == zoomYOutButton) )
      {
        // Same pattern for height, with the limits 1 and 8 from zoomHeight.
        if (source == zoomYInButton)
          zoomY = dialog.spectrumPanel.zoomHeight(zoomY, 1);
        else
          zoomY = dialog.spectrumPanel.zoomHeight(zoomY, -1);

        // update the buttons state
        zoomYInButton.setEnabled(true);
        zoomYOutButton.setEnabled(true);
        if (zoomY <= 1)
          zoomYOutButton.setEnabled(false);
        else if (zoomY >= 8)
          zoomYInButton.setEnabled(false);

        // update the layout as well
        dialog.validate();
      }
    }
  }

  /**
  * Handle the mouse info update
  */
  class MouseInfoHandler extends MouseMotionAdapter
  {
    /**
     * Text depends on the panel mode; a negative cursor value means the pointer is outside the
     * plot, and the label keeps its previous text.
     */
    public void mouseMoved(MouseEvent event)
    {
      String statusText = "";

      // update cursor position/values
      dialog.spectrumPanel.updateCursor(event.getX(), event.getY());

      // update the status bar
      if (dialog.spectrumPanel != null)
      {
        if (dialog.spectrumPanel.getDisplayMode() == SpectrumPanel.MODE_FREQUENCY)
        {
          // show time/frequency
          if ( (dialog.spectrumPanel.cursorFreq < 0) || (dialog.spectrumPanel.cursorValue < 0) )
            return;

          // In spectrogram mode cursorFreq holds a time position and cursorValue a frequency in
          // Hz.
          statusText =
              Units.formatDisplayTime(dialog.spectrumPanel.cursorFreq) +
              " " + Units.getTimeUnit() + "  " +
              dialog.spectrumPanel.cursorValue + " Hz";

          dialog.statusLabel.setText(statusText);
          return;
        }
      }

      if (dialog.spectrumPanel != null)
      {
        // show frequency/value
        if ( (dialog.spectrumPanel.cursorFreq < 0) || (dialog.spectrumPanel.cursorValue < 0) )
          return;

        // cursorValue is in hundredths of a dB, so 7250 shows as 72.5 dB.
        statusText =
            dialog.spectrumPanel.cursorFreq +
            " Hz  " + (dialog.spectrumPanel.cursorValue / 100.0) + " dB";
      }

      dialog.statusLabel.setText(statusText);
    }
  }

  /**
  * Window close handler.
  */
  static class WindowCloseHandler extends WindowAdapter
  {
    private final FftDialog owner;

    WindowCloseHandler(FftDialog owner)
    {
      this.owner = owner;
    }

    public void windowClosing(WindowEvent event)
    {
      // Only events from the current dialog close it.
      if (event.getSource() == dialog)
        owner.close();
    }
  }
}
