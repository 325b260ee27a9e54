import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.beans.PropertyVetoException;
import java.net.MalformedURLException;

import javax.swing.JFrame;
import javax.swing.JWindow;

// splash window that shows the start graphic while the main frame starts up.
public class AudioCutter extends JWindow 
{
	static AudioCutter instance;
	ImagePanel imagePanel = new ImagePanel();

	public AudioCutter(JFrame parent)    
	{
		super(parent);
		setVisible(false);

		try { imagePanel.setImageUrl(ResourceLoader.toUrl("images/start.gif")); }
		catch (PropertyVetoException e) {}
		catch (MalformedURLException e) {}

		try { imagePanel.setMode(ImagePanel.MODE_CENTER); }	
		catch (PropertyVetoException e) {}

		imagePanel.setLayout(null);
		getContentPane().setLayout(new BorderLayout(0, 0));

		// place the window near the middle of the screen
		Dimension ds = new Dimension(Toolkit.getDefaultToolkit().getScreenSize());
		setBounds((ds.width - 550) / 2, (ds.height - 350) / 2, 550, 300);
		getContentPane().add(imagePanel);
		imagePanel.repaint();
	}                  

	public static void main(String[] args) 
	{
		// create the splash window
		instance = new AudioCutter(null);

		instance.setVisible(true);
		instance.toFront();

		instance.setBackground(Color.pink);

		MainFrame.main(args);
		instance.dispose();
	}
}
