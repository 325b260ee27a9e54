/*
 * Small black dialog laid out as a 3-by-3 grid. Three buttons with a front image run across the
 * top, spacers flank an empty middle panel in the centre row, and two buttons with a rear image
 * sit in the bottom corners. The constructors chain down to the Frame one, setVisible places the
 * dialog at (50, 50) each time it is shown, and a window listener disposes it on close.
 */
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class ChannelDialog extends JDialog
{
	JButton firstButton = new JButton();
	JButton secondButton = new JButton();
	JButton thirdButton = new JButton();
	JPanel middlePanel = new JPanel();
	JButton fourthButton = new JButton();
	JButton fifthButton = new JButton();
	ImageLoaderIcon frontImage = new ImageLoaderIcon();
	ImageLoaderIcon rearImage = new ImageLoaderIcon();

	public ChannelDialog(Frame frame)
	{
		super(frame);
		// Grid cells fill in add order, row by row, so the sequence of add calls below fixes each
		// component's cell.
		getContentPane().setLayout( new GridLayout(3, 3, 25, 25) );
		getContentPane().setBackground(Color.black);
		setSize(170, 190);
		setVisible(false);
		// The three top buttons share the one frontImage object and the two bottom buttons share
		// rearImage; the URLs are set on these shared objects only after they are attached.
		firstButton.setIcon(frontImage);
		getContentPane().add(firstButton);
		firstButton.setBackground(Color.black);
		secondButton.setIcon(frontImage);
		getContentPane().add(secondButton);
		secondButton.setBackground(Color.black);
		thirdButton.setIcon(frontImage);
		getContentPane().add(thirdButton);
		thirdButton.setBackground(Color.black);
		getContentPane().add(new Spacer());
		middlePanel.setLayout( new GridLayout(1, 0, 0, 0) );
		getContentPane().add(middlePanel);
		middlePanel.setBackground(Color.black);
		getContentPane().add(new Spacer());
		fourthButton.setIcon(rearImage);
		getContentPane().add(fourthButton);
		fourthButton.setBackground(Color.black);
		getContentPane().add(new Spacer());
		fifthButton.setIcon(rearImage);
		getContentPane().add(fifthButton);
		fifthButton.setBackground(Color.black);
		// A MalformedURLException from ResourceLoader.toUrl is swallowed, leaving that icon
		// without a URL.
		try { frontImage.setURL(ResourceLoader.toUrl("images/LPFront.gif")); } catch (MalformedURLException e) {}
		try { rearImage.setURL (ResourceLoader.toUrl("images/LPRear.gif")); } catch (MalformedURLException e) {}

		setTitle("ChannelWin");
		addWindowListener(new CloseListener(this));
	}

	public ChannelDialog(String title)
	{
		// Goes through the no-argument constructor, which passes a null owner frame, then replaces
		// the default "ChannelWin" title.
		this();
		setTitle(title);
	}

	public ChannelDialog()
	{
		this((Frame)null);
	}

	public static void main(String[] args)
	{
		(new ChannelDialog()).setVisible(true);
	}

	public void setVisible(boolean b)
	{
		if (b)
			setLocation(50, 50);
		super.setVisible(b);
	}

	void handleClose(WindowEvent we)
	{
		dispose();
	}

// ---------------------- window listener classes ------------------------

	static class CloseListener extends WindowAdapter
	{
		private final ChannelDialog owner;

		CloseListener(ChannelDialog owner)
		{
			this.owner = owner;
		}

		public void windowClosing(WindowEvent we)
		{
			// Only closing events whose source is the owning dialog lead to disposal.
			if (we.getSource() == owner)
				owner.handleClose(we);
		}
	}

}
