/*
 * Draws the FFT results that FftDialog loads into its public fields. In the amplitude and range
 * modes paint draws a dB grid, a 0 to 25000 Hz axis and a line through the spectrum array. In
 * frequency mode it draws a frequency axis from half the sample rate down, a time axis over the
 * waveform selection, the color scale from FftDialog's color map and the bitmap built by
 * allocatePixels and updateImage. The plot area leaves 45 pixels on the left, 5 on the right and
 * top and 25 at the bottom, and updateCursor uses the same margins to turn mouse positions into
 * cursorFreq and cursorValue. zoomWidth and zoomHeight resize the panel by a bounded factor.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;

import javax.swing.JPanel;

class SpectrumPanel extends JPanel
{
  /**
   * FftDialog fills the first sampleCount entries with the values drawn against the dB axis.
   */
  public double [] spectrum = new double[65536];

  // ---------------------------------------------------------
  // Picture segmenting parameters
  // ---------------------------------------------------------

  // frequency contents of the picture
  public double sampleRate;

  // allocated pixels
  public int [] pixels;
  /**
   * Built by updateImage from pixels, then drawn stretched over the plot area.
   */
  public Image image;
  public ImageObserver imageObserver;

  // ---------------------------------------------------------
  // Drawing parameters and object pointers
  // ---------------------------------------------------------

  // sample count
  public int
      sampleCount,
      drawIndex,
      plotWidth,
      plotHeight,
      displayMode,
      cursorFreq,
      cursorValue,
      cursorPixelX,
      cursorPixelY,
      fftSize,
      bufferSize,
      pixelScale,
      frameCount;

  // display modes
  public final static int MODE_FREQUENCY = 1;
  public final static int MODE_AMPLITUDE = 2;
  public final static int MODE_WAVE = 3;
  public final static int MODE_RANGE = 4;

  // the dynamic range
  public final static double MAX_DB_SCALE = 145.0;

  /**
  * Constructor.
  */
  public SpectrumPanel()
  {
    super();
  }

  /**
  * Override paint() to display whatever is needed.
  *
  * @param g    graphic context
  */
  public void paint(Graphics g)
  {
    String dbString;
    double x, y, dbStep;

    paintComponent(g);
    paintBorder(g);

    plotWidth = getBounds().width - 45 - 5;
    // Plot area inside fixed margins: a 500 by 330 panel gives 450 by 300.
    plotHeight = getBounds().height - 5 - 25;

    g.setFont(new Font("", Font.PLAIN, 10));

    // ---------------------------------------------------------
    // display amplitude/linear modes
    // ---------------------------------------------------------

    if ( (displayMode == MODE_AMPLITUDE) || (displayMode == MODE_RANGE) )
    {
      // plot axis
      if (displayMode == MODE_AMPLITUDE)
        dbStep = MAX_DB_SCALE / (plotHeight / 35.0);
      else
        dbStep = 40.0 / (plotHeight / 35.0);

      // write text
      double valueDb = 0;
      g.setColor(Color.lightGray);
      for (y = 5; y < plotHeight; y += 35)
      {
        g.drawLine(40, (int)y, 45 + plotWidth, (int)y);
        dbString = (int)valueDb + " dB";
        g.drawString(dbString, 3, (int)y + 4);
        valueDb += dbStep;
      }

    // draw frequency grid
      double stepX = 25000.0 / (plotWidth / (2 * 35.0));
      // Labels every 70 pixels split 25000 Hz over the width: plotWidth 700 gives steps of 2500
      // Hz.
      double frequency = stepX;
      g.setColor(Color.lightGray);
      for (x = 45 + 2 * 35.0; x < plotWidth + 45; x += 2 * 35.0)
      {
        // write text
        g.drawLine((int)x, 5, (int)x, 5 + plotHeight + 5);
        g.drawString((int)frequency + " Hz", (int)(x - 15), 30 + plotHeight - 4);
        frequency += stepX;
      }

      // display axis
      g.setColor(Color.darkGray);
      g.drawLine(45, 5, 45, 5 + plotHeight);
      g.drawLine(45, 5 + plotHeight, 45 + plotWidth, 5 + plotHeight);

      // draw the FFT line
      x = 45 + 1.0;
      drawIndex = 0;

      g.setColor(Color.white);
      // One spectrum value per stepX pixels; the loop stops at the plot's right edge or at the
      // last value, whichever comes first.
      stepX = (double)plotWidth / sampleCount;

      double scaleY;
      if (displayMode == MODE_AMPLITUDE)
        scaleY = plotHeight / MAX_DB_SCALE;
      else
        scaleY = plotHeight / 40.0;

      // Values grow downward from the top line, matching the dB labels; range mode clamps each
      // value to 0..40.
      double prevValue, nextValue;
      nextValue = spectrum[drawIndex];
      if (displayMode == MODE_RANGE)
      {
        if (nextValue < 0)
          nextValue = 0;

        if (nextValue > 40)
          nextValue = 40;
      }

      // draw one value
      while (x < plotWidth + 45)
      {
        if (drawIndex + 1 >= sampleCount)
          break;

        prevValue = nextValue;
        nextValue = spectrum[drawIndex + 1];
        if (displayMode == MODE_RANGE)
        {
          if (nextValue < 0)
            nextValue = 0;

          if (nextValue > 40)
            nextValue = 40;
        }

        g.drawLine
            (
                (int)x, (int)(5 + prevValue * scaleY),
                (int)(x + stepX), (int)(5 + nextValue * scaleY)
            );
        x += stepX;
        drawIndex++;
      }
    }

    // ---------------------------------------------------------
    // display frequency mode
    // ---------------------------------------------------------
    else if (displayMode == MODE_FREQUENCY)
    {
      // plot axis
      double stepFreq = sampleRate / 2.0 / (plotHeight / 35.0);
      // The top label is half the sample rate and drops by stepFreq every 35 pixels; values of
      // 1000 and more show one decimal in kHz, so 22050 shows as 22.0 kHz.
      double frequency = sampleRate / 2.0;

      g.setColor(Color.lightGray);
      for (y = 5; y < 5 + plotHeight; y += 35.0)
      {
        g.drawLine(40, (int)y, 45, (int)y);

        if (frequency < 1000)
          g.drawString((int)frequency + " Hz", 3, (int)y + 4);
        else
          g.drawString((int)(frequency / 100.0) / 10.0 + " kHz", 3, (int)y + 4);

        frequency -= stepFreq;
      }

      // draw time grid
      int minTime = (int)MainFrame.waveformView.startPos;
      int maxTime = (int)MainFrame.waveformView.endPos;

      if (minTime < 0)
        minTime = 0;

      // If the selection end is not past the start, the time axis runs to maxSampleLength;
      // updateCursor applies the same rule.
      if (maxTime <= minTime)
        maxTime = MainFrame.maxSampleLength;

      double timeStep = (double)(maxTime - minTime) / (plotWidth / (2 * 35.0));
      double time = (double)minTime;

      g.setColor(Color.lightGray);
      for (x = 45; x < plotWidth + 45; x += 2 * 35.0)
      {
        // Time labels start only to the right of x = 469, past the 384-pixel color scale and its
        // labels, so the text does not overlap.
        g.drawLine((int)x, 5, (int)x, 5 + plotHeight + 5);

        // draw text
        if (x > FftDialog.BIN_COUNT + 40 + 45)
          g.drawString(Units.formatDisplayTime((int)time) + Units.getTimeUnit(),
              (int)(x - 15), 30 + plotHeight - 4);

        time += timeStep;
      }

      g.setColor(AudioSettings.accentColor);
      g.drawString("139 dB", 3, 30 + plotHeight - 2);
      g.drawString("<3 dB", FftDialog.BIN_COUNT + 45 + 3, 30 + plotHeight - 2);

      // draw the color scale
      for (drawIndex = 0; drawIndex < FftDialog.BIN_COUNT; drawIndex++)
      {
        // Reads the static dialog's map, so this mode paints only while an FftDialog exists.
        g.setColor(new Color(FftDialog.dialog.colorMap[drawIndex]));
        g.drawLine(45 + drawIndex, 30 + plotHeight - 10, 45 + drawIndex, 30 + plotHeight - 3);
      }

      // draw the bitmap
      g.drawImage(image, 45, 5, plotWidth, plotHeight, imageObserver);
    }
  }

  /**
  * Set the display mode.
  *
  * @param mode   display mode
  */
  public void setDisplayMode(int mode)
  {
    displayMode = mode;
  }

  /**
  * Get the current display mode.
  *
  * @return display mode
  */
  public int getDisplayMode()
  {
    return displayMode;
  }

  /**
  * Allocate the bitmap pixels array.
  *
  * @param width     the width of the array to be created
  *
  * @return surface width, upper limit to data points
  */
  public int allocatePixels(int width)
  {
    // The old array is released and a collection requested before width × 1024 ints are allocated;
    // 2000 columns need 2,048,000 ints.
    pixels = null;
    System.gc();

    // allocate the pixels
    pixels = new int[width * 1024];

    return width;
  }

  /**
  * Update the displayed image.
  */
  public void updateImage()
  {
    // Width sampleCount, height 1024 and scan length sampleCount match the index i + sampleCount *
    // j used when the pixels are filled.
    MemoryImageSource mi =
        new MemoryImageSource(sampleCount, 1024, pixels, 0, sampleCount);
    image = Toolkit.getDefaultToolkit().createImage(mi);
  }

  /**
  * Update panel width.
  *
  * @param factor    the factor to be used
  */
  public double zoomWidth(double factor, int direction)
  {
    Dimension dim = getSize();

    // Dividing by the current factor recovers the unzoomed width, which the new factor then
    // scales: 400 at factor 1 becomes 560 at 1.4, then 784 at 1.96; zooming out from 1.4 gives
    // 0.98, which is clamped to 1.
    dim.width /= factor;

    // apply factor
    if (direction > 0)
    {
      factor *= 1.4;
      if (factor > 15)
        factor = 15;
    }
    else
    if (direction < 0)
    {
      factor *= 0.7;
      if (factor < 1)
        factor = 1;
    }

    dim.width *= factor;

    setPreferredSize(dim);
    setSize(dim);
    return factor;
  }

  /**
  * Update panel height.
  *
  * @param factor    the factor to be used
  */
  public double zoomHeight(double factor, int direction)
  {
    Dimension dim = getSize();

    // Same scheme for the height, with steps of 1.25 and 0.8 and an upper limit of 8.
    dim.height /= factor;

    // apply factor
    if (direction > 0)
    {
      factor *= 1.25;
      if (factor > 8)
        factor = 8;
    }
    else
    if (direction < 0)
    {
      factor *= 0.8;
      if (factor < 1)
        factor = 1;
    }

    dim.height *= factor;

    setPreferredSize(dim);
    setSize(dim);
    return factor;
  }

  /**
  * @brief Update cursor position.
  */
  public void updateCursor(int x, int y)
  {
    plotWidth = getSize().width - 45 - 5;
    // Kept at 1 or more because both sizes are used as divisors below.
    if (plotWidth <= 0)
      plotWidth = 1;

    plotHeight = getSize().height - 5 - 25;
    if (plotHeight <= 0)
      plotHeight = 1;

    if ( (displayMode == MODE_AMPLITUDE) || (displayMode == MODE_RANGE) )
    {
      // determine the X/Frequency
      if ( (x >= 45) && (x <= plotWidth + 45) )
        cursorFreq = (int)((double)25000 / plotWidth * (x - 45));
      else
        cursorFreq = -1;

      // determine the Y/Amplitude
      double amplitude;
      // cursorValue is in hundredths of a dB: plotHeight 290 and y 150 give 14500 / 290 × 145 =
      // 7250, shown as 72.5 dB.
      if ( (y >= 5) && (y <= plotHeight + 5) )
      {
        if (displayMode == MODE_AMPLITUDE)
          amplitude = 14500.0 / plotHeight;
        else
          amplitude = 4000.0 / plotHeight;

        cursorValue = (int)(amplitude * (y - 5));
      }
      else
        cursorValue = -1;
    }
    else if (displayMode == MODE_FREQUENCY)
    {
      // determine the X/Time
      int minTime = (int)MainFrame.waveformView.startPos;
      int maxTime = (int)MainFrame.waveformView.endPos;

      if (minTime < 0)
        minTime = 0;

      if (maxTime <= minTime)
        maxTime = MainFrame.maxSampleLength;

      if ( (x >= 45) && (x <= plotWidth + 45) )
      {
        // In this mode cursorFreq holds a time position that rises linearly from minTime at the
        // left edge; cursorValue below is in Hz, half the sample rate at the top edge and 0 at the
        // bottom.
        cursorFreq = (int)((double)(maxTime - minTime) / plotWidth * (x - 45));
        cursorFreq += minTime;
      }
      else
        cursorFreq = -1;

      // determine the Y/Frequency
      if ( (y >= 5) && (y <= plotHeight + 5) )
        cursorValue = (int)(sampleRate / 2 / plotHeight * (plotHeight - (y - 5)));
      else
        cursorValue = -1;
    }
  }
}
