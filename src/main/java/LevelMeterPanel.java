import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

class LevelMeterPanel extends JPanel
{
  public boolean showPeaks = false;

  public void paint(Graphics g)
  {
    int width = getSize().width;
    int height = getSize().height;
    int count, index;
    float factor, logFactor;

    g.setColor(AudioSettings.accentColor);
    g.fillRect(0, 0, width, height);

    // at most 20 bars are drawn
    count = Config.shownNodeCount;
    if (count > 20)
      count = 20;

    factor = (float)((width - 20.0) / (count * 2));
    logFactor = (float)(Config.graphView.maxSpeed / (height - 30.0));
  // minimum sensitivity
    if (logFactor < 0.75)
      logFactor = (float)0.75;

    g.setColor(Color.white);
    g.drawLine(10, 10, 10, height - 5);
    g.drawLine(5, height - 10, width - 10, height - 10);
    g.drawLine(width / 2, height - 9, width / 2, height - 5);

    if (showPeaks)
    {
      // draw the speeds to the previous nodes in the left half
      int maxChannel = Config.shownNodeCount - 1;
      if (maxChannel > 19)
        maxChannel = 19;

      g.setColor(Color.red);
      for (index = maxChannel; index >= 0; index--)
      {
        if (Config.graphView.prevSpeeds[index] > 0)
          g.fillRect((int)((maxChannel - index) * factor + 11), (int)(height - 11 - Config.graphView.prevSpeeds[index] / logFactor),
              (int)factor - 1, (int)((Config.graphView.prevSpeeds[index]) / logFactor + 1));
      }

      // draw the speeds to the following nodes in the right half
      maxChannel = count - 1;

      g.setColor(Color.blue);
      for (index = 0; index <= maxChannel; index++)
      {
        if (Config.graphView.nextSpeeds[index] > 0)
          g.fillRect((int)(index * factor) + width / 2, (int)(height - 11 - Config.graphView.nextSpeeds[index] / logFactor),
              (int)factor - 1, (int)((Config.graphView.nextSpeeds[index]) / logFactor + 1));
      }
    }

    showPeaks = false;
  }
}
