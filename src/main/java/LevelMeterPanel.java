/*
 * Draws a bar chart of node speeds from Config.graphView over white axes: speeds to previous nodes
 * as red bars in the left half, speeds to following nodes as blue bars in the right half. Bars
 * appear only on a paint where showSpeeds is true, since paint clears the flag each time.
 */
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

class LevelMeterPanel extends JPanel
{
  public boolean showSpeeds = false;

  public void paint(Graphics g)
  {
    int width = getSize().width;
    int height = getSize().height;
    int count, index;
    float barWidth, speedPerPixel;

    g.setColor(AudioSettings.accentColor);
    g.fillRect(0, 0, width, height);

    // at most 20 bars are drawn
    count = Config.shownNodeCount;
    if (count > 20)
      count = 20;

    // Each half holds count bars; a width of 220 and 10 nodes give bars 10 pixels wide.
    barWidth = (float)((width - 20.0) / (count * 2));
    // Pixels scale with maxSpeed over the plot height, but never below 0.75 speed units per pixel,
    // so small speeds are not stretched.
    speedPerPixel = (float)(Config.graphView.maxSpeed / (height - 30.0));
  // minimum sensitivity
    if (speedPerPixel < 0.75)
      speedPerPixel = (float)0.75;

    g.setColor(Color.white);
    g.drawLine(10, 10, 10, height - 5);
    g.drawLine(5, height - 10, width - 10, height - 10);
    g.drawLine(width / 2, height - 9, width / 2, height - 5);

    if (showSpeeds)
    {
      // draw the speeds to the previous nodes in the left half
      int lastBar = Config.shownNodeCount - 1;
      if (lastBar > 19)
        lastBar = 19;

      g.setColor(Color.red);
      // Walks from the last index down, so the farthest previous node is drawn leftmost.
      for (index = lastBar; index >= 0; index--)
      {
        if (Config.graphView.prevSpeeds[index] > 0)
          g.fillRect((int)((lastBar - index) * barWidth + 11), (int)(height - 11 - Config.graphView.prevSpeeds[index] / speedPerPixel),
              (int)barWidth - 1, (int)((Config.graphView.prevSpeeds[index]) / speedPerPixel + 1));
      }

      // draw the speeds to the following nodes in the right half
      lastBar = count - 1;

      g.setColor(Color.blue);
      for (index = 0; index <= lastBar; index++)
      {
        if (Config.graphView.nextSpeeds[index] > 0)
          g.fillRect((int)(index * barWidth) + width / 2, (int)(height - 11 - Config.graphView.nextSpeeds[index] / speedPerPixel),
              (int)barWidth - 1, (int)((Config.graphView.nextSpeeds[index]) / speedPerPixel + 1));
      }
    }

    showSpeeds = false;
  }
}
