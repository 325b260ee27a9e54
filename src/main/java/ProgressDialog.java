/*
 * Shared progress window: one static instance is created on first use, owned by MainFrame.instance
 * and positioned near its centre. showProgress shows a full, disabled bar with a message.
 * updateProgress clamps a percentage to 0-100, updates the bar, label and text, and paints at
 * once. hideProgress disposes the window but leaves instance set, so later calls reuse the same
 * dialog object.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/* generic progress dialog */
public class ProgressDialog extends JDialog
{
	public static ProgressDialog instance = null;
	JPanel contentPanel = new JPanel();
	JLabel messageLabel = new JLabel();
	JLabel percentLabel = new JLabel("0 %");
	JPanel spacerPanel = new JPanel();
	JProgressBar progressBar = new JProgressBar();

	public ProgressDialog(java.awt.Frame frame)
	{
		super(frame);

		setVisible(false); // made invisible by default
		this.setResizable(false);
		// The close button does nothing; the window is removed through hideProgress.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.setTitle("AudioCutter Cinema Mark I - progress");

		// MainFrame.instance must exist, since the bounds below read its position and size. A
		// 1000x800 frame at (0, 0) gives a 440x115 window at (300, 290).
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add("Center", contentPanel);
		contentPanel.setLayout(new GridLayout(3,1,5,5));

		// set boundaries where to draw our lonely little window
		setBounds(MainFrame.instance.getBounds().x + (MainFrame.instance.getSize().width>>1) - 200, MainFrame.instance.getBounds().y + (MainFrame.instance.getSize().height>>1) -110, 440, 115);

		messageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		messageLabel.setHorizontalAlignment( SwingConstants.CENTER );
		contentPanel.add(messageLabel);

		progressBar.setMaximum(100);
		progressBar.setMinimum(0);
		progressBar.setBounds(10,5,380,20);
		progressBar.setPreferredSize(new Dimension(380, 20));
		contentPanel.add(progressBar);
		
		percentLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		percentLabel.setHorizontalAlignment( SwingConstants.CENTER );
		contentPanel.add(percentLabel);
	}

	public static void showProgress(String text)
	{
		if(instance == null)
		  instance = new ProgressDialog(MainFrame.instance);
		instance.setVisible(true);
		instance.progressBar.setEnabled(false);
		instance.progressBar.setValue(100);
		instance.messageLabel.setText(text);
		instance.percentLabel.setText("100 %");
		instance.repaint();
		// paintImmediately paints the panel right away instead of waiting for the queued repaint.
		instance.contentPanel.paintImmediately(instance.contentPanel.getBounds());
	}

	public static void updateProgress(String text, int current)
	{
		boolean firstRun = false;
		if(instance == null)
		{
			instance = new ProgressDialog(MainFrame.instance);
			firstRun = true;
		}
		instance.progressBar.setEnabled(true);

		// Out-of-range values are clamped: 150 shows 100 % and -5 shows 0 %.
		if(current > 100)
			current = 100;
		else if(current < 0)
			current = 0;
		instance.progressBar.setValue(current);
		instance.setVisible(true);
		if(text != "")
			instance.messageLabel.setText(text);
		instance.percentLabel.setText(String.valueOf(current)+" %");
		instance.repaint();
		instance.contentPanel.paintImmediately(instance.contentPanel.getBounds());
		// A newly created dialog gets one more pass with the same arguments. That call finds
		// instance already set, so the recursion stops after one level.
		if(firstRun)
			updateProgress(text, current);
	}

	public static void hideProgress()
	{
		if(instance != null)
		  instance.dispose();
	}

}
