/*
 * Asks for a start and end frame in a small modal dialog. show() clamps the remembered range into
 * [min, max], builds the dialog and blocks in setVisible until closeDialog disposes it; callers
 * then read getStartFrame and getEndFrame. The range and the fields live in static state, so the
 * last chosen range is offered again next time. Each field is checked when Enter is pressed or
 * focus leaves it, keeping start before end where the bounds allow.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class FrameRangeDialog extends JDialog
{
	/**
	 * -1 marks a value not chosen yet; show() replaces it with min for the start and max for the
	 * end.
	 */
	public static int startFrame = -1;
	public static int endFrame = -1;
	static int minFrame,maxFrame;
	static FrameRangeDialog instance;
	
	FocusHandler focusHandler = new FocusHandler();
	ActionHandler actionHandler = new ActionHandler();
	WindowHandler windowHandler = new WindowHandler();

	JPanel topPanel = new JPanel();
	JPanel centerPanel = new JPanel();
	static JTextField startField = new JTextField();
	static JTextField endField = new JTextField();
	JPanel bottomPanel = new JPanel();
	static JButton okButton = new JButton("OK");
	
	public FrameRangeDialog(Frame parent,String title,int min,int max)
	{
		super(parent);
		this.setVisible(false);

		this.setTitle(title);
		this.setResizable(false);
		this.getContentPane().setLayout(new BorderLayout(0,0));

		// Placed from the main frame's size only, not its screen location: an 800x600 frame gives
		// x 300 and y 240, which centres the 200x120 dialog on a frame sitting at the origin.
		this.setBounds(MainFrame.instance.getSize().width / 2 - 100,MainFrame.instance.getSize().height / 2 - 60,200,120);
		// Closing by the window button goes through WindowHandler, so closeDialog still detaches
		// the listeners.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.setModal(true);
		
		topPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,5));
		this.getContentPane().add(BorderLayout.NORTH,topPanel);
		topPanel.add(new JLabel("Framerange (" + min + " - " + max + "):"));
		centerPanel.setLayout(new FlowLayout(FlowLayout.CENTER,5,5));
		this.getContentPane().add(BorderLayout.CENTER,centerPanel);
		startField.setColumns(6);
		centerPanel.add(startField);
		// Shows the range already clamped by show(), which runs before this constructor.
		startField.setText(String.valueOf(startFrame));
		startField.setHorizontalAlignment(JTextField.RIGHT);
		centerPanel.add(new JLabel(" - "));
		endField.setColumns(6);
		centerPanel.add(endField);
		endField.setText(String.valueOf(endFrame));
		endField.setHorizontalAlignment(JTextField.RIGHT);
		bottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT,5,5));
		this.getContentPane().add(BorderLayout.SOUTH,bottomPanel);
		bottomPanel.add(okButton);
		
		// The fields and OK button are static and shared by every instance, so closeDialog must
		// remove these listeners or the next dialog would handle each event twice.
		startField.addFocusListener(focusHandler);
		endField.addFocusListener(focusHandler);
		startField.addActionListener(actionHandler);
		endField.addActionListener(actionHandler);
		okButton.addActionListener(actionHandler);
		this.addWindowListener(windowHandler);
	}

	class WindowHandler extends WindowAdapter
	{
		public void windowClosing(WindowEvent event)
		{
			if (event.getSource() == instance)
			{
				FrameRangeDialog.closeDialog();
			}
		}
	}
	
	public static int getStartFrame()
	{
		return(startFrame);
	}
	
	public static int getEndFrame()
	{
		return(endFrame);
	}
	
	public static void show(int min,int max,String title)
	{
		if (startFrame == -1) { startFrame = min; }
		if (endFrame == -1) { endFrame = max; }
		minFrame = min;
		maxFrame = max;
		// Clamp into the new bounds: a remembered 500..900 with bounds 0..600 becomes 500..600.
		if (startFrame < min) { startFrame = min; }
		if (startFrame > max) { startFrame = max; }
		if (endFrame > max) { endFrame = max; }
		if (endFrame < min) { endFrame = min; }
		instance = new FrameRangeDialog(MainFrame.instance,title,min,max);
		// The dialog is modal, so this call returns only after closeDialog disposes it.
		instance.setVisible(true);
	}

	
	static void closeDialog()
	{
		startField.removeFocusListener(instance.focusHandler);
		endField.removeFocusListener(instance.focusHandler);
		startField.removeActionListener(instance.actionHandler);
		endField.removeActionListener(instance.actionHandler);
		okButton.removeActionListener(instance.actionHandler);
		instance.removeWindowListener(instance.windowHandler);
		instance.dispose();
	}

	static void commitStartField()
	{
		try
		{ 
			startFrame = Integer.valueOf(startField.getText()).intValue(); 
		}
		catch (NumberFormatException e) { }
		
		// Text that does not parse keeps the old start. A start past the end moves to one frame
		// before it, then the lower bound wins: with end 50, typing 80 gives 49, but with min 0
		// and end 0 the result is 0.
		if (startFrame > endFrame) { startFrame = endFrame - 1; }
		if (startFrame < minFrame) { startFrame = minFrame; }
		startField.setText(String.valueOf(startFrame));
	}

	static void commitEndField()
	{
		try
		{ 
			endFrame = Integer.valueOf(endField.getText()).intValue();
		}
		catch (NumberFormatException e) { }

		// An end typed before the start becomes one frame after it, then the upper bound wins:
		// with start 30, typing 10 gives 31.
		if (startFrame > endFrame) { endFrame = startFrame + 1; }
		if (endFrame > maxFrame) { endFrame = maxFrame; }
		endField.setText(String.valueOf(endFrame));
	}
	
	class FocusHandler extends FocusAdapter
	{
		public void focusLost(FocusEvent event)
		{
			Object source = event.getSource();
			if (source == startField)
			{
				FrameRangeDialog.commitStartField();
			}
			else if (source == endField)
			{
				FrameRangeDialog.commitEndField();
			}
		}
	}
	
	class ActionHandler implements ActionListener
	{
	    public void actionPerformed(ActionEvent event)
		{
	        Object source = event.getSource();
	        if (source == startField)
			{
				FrameRangeDialog.commitStartField();
			}
	        else if (source == endField)
			{
				FrameRangeDialog.commitEndField();
			}
	        else if (source == okButton)
			{
	        	FrameRangeDialog.closeDialog();
			}
	    }
	}
}
