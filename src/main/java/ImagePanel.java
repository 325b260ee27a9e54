/*
 * Paints an AWT panel background from an image fetched by URL, in one of four layouts picked by
 * setMode. setImageUrl loads the image synchronously through a MediaTracker and then calls
 * repaint, and paint draws the image before any child components. With no image, the panel is
 * cleared instead.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.beans.PropertyVetoException;
import java.net.URL;

public class ImagePanel extends Panel
{
	public static final int MODE_TILE = 0;
	public static final int MODE_CENTER = 1;
	public static final int MODE_STRETCH = 2;
	public static final int MODE_ORIGIN = 3;
	
	protected int mode;
	private transient Image image;
    private URL imageUrl;	
	
	public ImagePanel()
	{
		super.setLayout(null);
		imageUrl = null;
		image = null;
		mode = MODE_TILE;
	}
	
	public void paint(Graphics g)
	{
		int imageWidth;
		int imageHeight;
		Dimension size = new Dimension(getSize());
		if(image != null)
		{
			imageWidth = image.getWidth(this);
			imageHeight = image.getHeight(this);
			switch(mode)
			{
				// Tiling is the default branch, so MODE_TILE and any mode value outside 0 to 3
				// both tile. The counts round up so that partial tiles cover the edges: a
				// 100-pixel-wide panel with a 30-pixel image gives 3 plus 1, so 4 columns.
				default:
				{
					int horizontalCount = size.width / imageWidth;
					if(size.width % imageWidth != 0)
						horizontalCount++;
					int verticalCount = size.height / imageHeight;
					if(size.height % imageHeight != 0)
						verticalCount++;
					int y = 0;
					int x;
					for(int k = 0; k < verticalCount; k++)
					{
						x = 0;
						for(int m = 0; m < horizontalCount; m++)
						{
							g.drawImage(image, x, y, imageWidth, imageHeight, this);
							x += imageWidth;
						}

						y += imageHeight;
					}

					break;
				}
				
				case MODE_CENTER:
				{
					// An image larger than the panel gets a negative offset and is cropped evenly
					// on both sides.
					g.drawImage(image, (size.width - imageWidth) / 2, (size.height - imageHeight) / 2, imageWidth, imageHeight, this);
					break;
				}
				
				case MODE_STRETCH:
				{
					g.drawImage(image, 0, 0, size.width, size.height, this);
					break;
				}
				
				case MODE_ORIGIN:
				{
					g.drawImage(image, 0, 0, this);
					break;
				}
			}
		} else
		{
			g.clearRect(0, 0, size.width, size.height);
		}
		// This runs after the background is drawn, so child components paint on top of it.
		super.paint(g);
	}
	
	public void setImageUrl(URL url) throws PropertyVetoException
	{
		if(!ObjectUtils.nullSafeEquals(imageUrl, url))
		{
			imageUrl = url;
			if(imageUrl != null)
			{
				if(image != null)
				{
					image.flush();
					image = null;
				}
				
				image = getToolkit().getImage(imageUrl);
				if(image != null)
				{
					MediaTracker tracker = new MediaTracker(this);
					try
					{
						tracker.addImage(image, 0);
						// Blocks until the image has loaded, so the width and height read in paint
						// are the real ones; an interrupt just ends the wait.
						tracker.waitForAll();
					}
					catch(InterruptedException e) { }
				}
			} else
			if(image != null)
			{
				image.flush();
				image = null;
			}
			
			repaint();
		}
		
		return;
	}
	
	public void setMode(int value) throws PropertyVetoException
	{
		if(value != mode)
		{
			mode = value;
			repaint();
		}
	}
}
