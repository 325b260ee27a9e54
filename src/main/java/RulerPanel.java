/*
 * Paints a time ruler: a white strip with gray ticks spaced step pixels apart, taller at each
 * fifth and tenth tick, and, when MainFrame.zoomLevel is above 0, a time label at every thirtieth
 * tick.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JPanel;

class RulerPanel extends JPanel
{
    public RulerPanel()
    {
        setDoubleBuffered(false);
    }
    
    public void paint(Graphics g)
    {
        g.setFont(new Font("",Font.PLAIN,10));
        double step;
        double val;
        g.setColor(Color.white);
        g.fillRect(0,0,getBounds().width,getBounds().height);
        // At zoom 0 the spacing is a fixed 10 pixels and no labels are drawn.
        if (MainFrame.zoomLevel == 0) { step = 10; }
        else
        {
            val = Units.toDisplayTime(MainFrame.zoomLevel * getBounds().width); 
            while (Units.toRawTime(val) > 20) { val = val / 10; }
            while (Units.toRawTime(val) < 3) { val = val * 10; }
            val = Units.toRawTime(val);
            // These loops scale only by powers of ten and end with val between 2 and 20, used as
            // the tick spacing in pixels; a raw value of 350 becomes 35 and then 3.5.
            while (val > 20) { val = val / 10; }
            while (val < 2) { val = val * 10; }
            step = val; 
        }
        g.setColor(Color.gray);
        for (double i = 0; i < getBounds().width; i += step)
        {
            int height;
            if (((int)(i / step)) % 10 == 0) { height = 6; }
            else
            {
                if (((int)(i / step)) % 5 == 0) { height = 4; }
                else { height = 2; }
            }
            g.drawLine((int)i,0,(int)i,height);
        }
        if (MainFrame.zoomLevel > 0)
        {
            g.setColor(Color.darkGray);
            g.setPaintMode();
            for (double i = 0; i < getBounds().width; i += step)
            {
                if (((int)(i / step)) % 30 == 0)
                {
                    if (CacheSettingsDialog.sampleTimeFormat != CacheSettingsDialog.DISPLAY_SECONDS)
                        g.drawString(Units.formatDisplayTime((int)(MainFrame.scrollOffset - 1 + i * MainFrame.zoomLevel)) + Units.getTimeUnit(),(int)i,getBounds().height - 1);
                    else
                    {
                        // Pixel i maps to raw position scrollOffset - 1 + i * zoomLevel. Above 240
                        // seconds the label switches to minutes, and the value is cut to two
                        // decimals, so 300 seconds prints as 5.0 min.
                        double time = Units.toDisplayTime((int)(MainFrame.scrollOffset - 1 + i * MainFrame.zoomLevel));
                        String unit = " sec";
                        if (time > 240) { time = time / 60; unit = " min"; }
                        g.drawString((int)(time * 100) / 100.0 + unit,(int)i,getBounds().height - 1);                        
                    }
                }
            }
        }
    }
}
