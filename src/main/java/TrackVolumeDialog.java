/*
 * Asks for an amplification level for one track in a modal dialog with a slider and a text field,
 * then applies a volume effect to that track through CoreLink. open() stores the target track,
 * builds the dialog and starts at unity (0x800000). It then blocks in setVisible until close()
 * disposes the dialog. The slider, the field and values[0] stay in step through refreshControls.
 * On OK, close() converts the raw level to a percentage, fills in fixed parameters and applies the
 * effect with the view's selection briefly cleared.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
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
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// Adjust the volume of one track
public class TrackVolumeDialog extends JDialog  
{
	static TrackVolumeDialog instance;
	static final String title = "Track Volume";
	static LinkedBuffer track;

	JPanel sliderPanel = new JPanel();
	JPanel buttonPanel = new JPanel();
	JButton okButton = new JButton("OK");
	JButton cancelButton = new JButton("Cancel");

	/**
	 * Six effect parameters; only index 0 is edited by the user, and close() fills in the others
	 * before applying.
	 */
	static int values[] = new int[6];
	static JSlider volumeSlider = new JSlider();
	static JTextField volumeField = new JTextField();
	JLabel amplificationLabel = new JLabel(Units.getLevelUnit() + " amplification");
	VolumeActionHandler actionHandler = new VolumeActionHandler();
	VolumeSliderListener sliderHandler = new VolumeSliderListener();
	VolumeFocusHandler focusHandler = new VolumeFocusHandler(this);
	VolumeCloseListener closeHandler = new VolumeCloseListener();






	public TrackVolumeDialog(int x, int y, String title)
	{
		super(MainFrame.instance);
		setModal(true);
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout(0, 0));
		setBounds(x, y, 323, 78);
		setVisible(false);
		sliderPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		contentPane.add("North", sliderPanel);
		volumeSlider.setMinimum(1);
		// 0xffffff / 10 puts a tick every 1677721 raw units, and the maximum of 0x800000 * 5 =
		// 41943040 is five times unity.
		volumeSlider.setMinorTickSpacing(0xffffff / 10);
		volumeSlider.setMaximum(0x800000 * 5);
		volumeSlider.setPaintTicks(true);
		sliderPanel.add(volumeSlider);
		volumeField.setHorizontalAlignment(SwingConstants.RIGHT);
		volumeField.setColumns(6);
		sliderPanel.add(volumeField);
		sliderPanel.add(amplificationLabel);

		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		contentPane.add("South", buttonPanel);
		buttonPanel.add(cancelButton);
		buttonPanel.add(okButton);
		setTitle(TrackVolumeDialog.title + " " + title);

		pack();
		okButton.addActionListener(actionHandler);
		cancelButton.addActionListener(actionHandler);
		volumeField.addActionListener(actionHandler);
		volumeField.addFocusListener(focusHandler);
		volumeSlider.addChangeListener(sliderHandler);
		addWindowListener(closeHandler);

	}
























	static void refreshControls()
	{
		volumeSlider.setValue(values[0]);
		volumeField.setText(Units.formatLevel(values[0]));
	}
	
	
	public static void open(int x, int y, String title, LinkedBuffer track)
	{
		TrackVolumeDialog.track = track;
		// Create a dialog box
		instance = new TrackVolumeDialog(x, y, title);
		
		values[0] = 0x800000; // Unity
		refreshControls();
		instance.setVisible(true);
	}










	/**
	 * The slider and field are static and shared by every instance, so this instance's handlers
	 * must come off before disposal, or reopening would stack listeners.
	 */
	static void close(boolean apply)
	{
		// No more GUI updates
		volumeSlider.removeChangeListener(instance.sliderHandler);
		volumeField.removeActionListener(instance.actionHandler);
		volumeField.removeFocusListener(instance.focusHandler);
		instance.okButton.removeActionListener(instance.actionHandler);
		instance.cancelButton.removeActionListener(instance.actionHandler);
		instance.removeWindowListener(instance.closeHandler);
		instance.dispose();
		
// fixed parameters
		values[3] = 25000;
		values[4] = 60000;
		values[5] = 0;

		// Apply with the new settings.
		if(apply)
		{
			double oldStart = MainFrame.waveformView.startPos;
			double oldEnd = MainFrame.waveformView.endPos;
			// -1 is the value the time-shift dialog reads as no selection. The old bounds are kept
			// in locals and restored after the call, so the user's selection survives.
			MainFrame.waveformView.startPos = -1;
			MainFrame.waveformView.endPos = -1;
			UndoRedo.setEditName("Track Volume");

// Convert parameters
			values[0] = (int)(values[0] * 100.0 / 0x800000);
			values[1] = values[0];
			CoreLink.applyEffectToTrack(402653190, values, track, true);
			MainFrame.waveformView.startPos = oldStart;
			MainFrame.waveformView.endPos = oldEnd;
			MainFrame.refreshView();
		}
	}





























	public void onVolumeEdited()
	{
		try
		{
			// Text is in the unit from Units.getLevelUnit and is mapped to a raw level by
			// toRawLevel. A parse failure keeps the previous value, and the clamp holds it within
			// 1..41943040.
			double levelValue = Double.valueOf(volumeField.getText()).doubleValue();
			values[0] = Units.toRawLevel(levelValue);
		}
		catch(NumberFormatException nfe) { }
		if(values[0] > volumeSlider.getMaximum()) values[0] = volumeSlider.getMaximum();
		if(values[0] < volumeSlider.getMinimum()) values[0] = volumeSlider.getMinimum();
		refreshControls();
	}

	class VolumeCloseListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent e)
		{
			if(e.getSource() == instance)
			{
				close(false);
			}
		}
	}

	class VolumeSliderListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent e)
		{
			Object source = e.getSource();
				if(source == volumeSlider)
				{
					values[0] = volumeSlider.getValue();
					refreshControls();
				}
		}
	}

	class VolumeActionHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();

				if(source == instance.okButton)
					close(true);
				else
				if(source == instance.cancelButton)
					close(false);
				else
				if(source == volumeField)
					onVolumeEdited();
		}
	}
	
	/**
	 * Static, so it keeps an explicit owner to call the instance method onVolumeEdited when the
	 * field loses focus.
	 */
	static class VolumeFocusHandler extends FocusAdapter
	{
		private final TrackVolumeDialog owner;

		VolumeFocusHandler(TrackVolumeDialog owner)
		{
			this.owner = owner;
		}

		public void focusLost(FocusEvent e)
		{
			Object source = e.getSource();
				if(source == volumeField)
					owner.onVolumeEdited();
		}
	}
}
