/*
 * Paints a 30-segment horizontal level meter with a held peak segment, fed by setLevel; setEnabled
 * switches it to an all-grey bar.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

class LevelMeterPanel2 extends JPanel
{
	byte i;
	byte litCount = 0, holdTimer = 0, peakLevel = 0;
	int barHeight;
	int rawLevel;
	int segmentWidth;
	int barX;
	public boolean enabled = true;
	public boolean needsRedraw = true;
	
	
	public void paint(Graphics graphics)
	{
		barHeight = getBounds().height - 4;
		
		// Fits 30 equal segments and centres them: width 204 gives segments 6 wide and a left edge
		// of 12.
		segmentWidth = (int)((getBounds().width - 4) / 30.0);
		barX = (getBounds().width - segmentWidth * 30) / 2;
		
		// Maps a level from 0 to 127 onto lit segments, so 64 lights 15.
		litCount = (byte)((rawLevel / 127.0) * 30);
		
		// The peak marker resets to the top lit segment whenever the lit count passes the marker
		// index, or once 30 paints have gone by.
		if(litCount > peakLevel || holdTimer == 0)
		{
			peakLevel = (byte)(litCount - 1);
			if(peakLevel > 29)
			{
				peakLevel = 29;
			}
			holdTimer = 30;
		}
		
		--holdTimer;
		
		graphics.setColor(Color.black);
		graphics.fillRect(barX - 2, 0, segmentWidth * 30 + 3, barHeight + 4);
		
		if(needsRedraw || !enabled)
		{
			needsRedraw = false;
			
			if(!enabled)
			{
				graphics.setColor(Color.darkGray);
				
				for(i = 0; i < 30; ++i)
				{
					graphics.fillRect(barX, 2, segmentWidth - 1, barHeight);
					barX += segmentWidth;
				}
				
				return;
			}
		}
		
		if(enabled)
		{
			for(i = 0; i < 30; ++i)
			{
				if(i < litCount)
				{
					graphics.setColor(RecordWindow.levelColors[i]);
				}
				else
				{
					if(i == peakLevel)
					{
						graphics.setColor(RecordWindow.dimLevelColors[i]);
					}
					else
					{
						graphics.setColor(RecordWindow.darkLevelColors[i]);
					}
				}
				graphics.fillRect(barX, 2, segmentWidth - 1, barHeight);
				barX += segmentWidth;
			}
		}
	}
	
	
	public LevelMeterPanel2()
	{
		needsRedraw = true;
		setBackground(Color.black);
		setPreferredSize(new Dimension(200, 20));
	}
	
	
	public void setEnabled(boolean isEnabled)
	{
		enabled = isEnabled;
		needsRedraw = true;
	}
	
	
	public void setLevel(int level)
	{
		rawLevel = level;
	}
}
