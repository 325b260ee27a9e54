/*
 * Shows a modal dialog that sets the output sample rate, bit depth, channel mode and an
 * encoded-data option before a save, and keeps the choice in the static fields savedFlags and
 * sampleRate. saveOrOpenDialog is the entry point: when no mode flags are allowed it skips the
 * dialog and goes straight to a file chooser and CoreLink.transferFile; otherwise it builds the
 * dialog. The constructor disables modes missing from allowedModeFlags and preselects from the
 * previous savedFlags. ActionHandler keeps one selection per radio group and fills the rate field
 * from preset buttons. On OK it packs the selection into savedFlags, then asks for a path and
 * transfers. applyAndClose parses and clamps the rate, disposes the dialog and detaches its
 * listeners; Cancel and the close box zero savedFlags first.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class SaveDefinitionsDialog extends JDialog {

	/**
	 * Bit layout as written on OK: channel mode in the low byte (1, 2, 4, 8, 16, 64, 128), bit
	 * depth in 0x100 to 0x800, and 0x40000000 for encoded data. It is zero after Cancel, the close
	 * box or a rejected file chooser. Being static, it carries the last choice into the next
	 * dialog's preselection.
	 */
	public static int savedFlags;
	/**
	 * Static, so a rate entered once is offered again next time; applyAndClose keeps it within
	 * 1000 to 128000.
	 */
	public static int sampleRate = 44100;

	/**
	 * Copied from fileFormatMask by saveOrOpenDialog before the constructor runs, because the
	 * constructor's 65000 Hz cap check reads this field.
	 */
	static int formatMask;
	/**
	 * The dialog currently open; applyAndClose and the 8-bit check in parseSampleRateField reach
	 * the widgets through it.
	 */
	static SaveDefinitionsDialog instance;

	/**
	 * Held in a field so applyAndClose can remove the same listener object it added.
	 */
	WindowCloseListener windowListener = new WindowCloseListener ();

	/**
	 * Presets only write text into sampleRateField; sampleRate changes when that text is parsed on
	 * Enter, on focus loss or on close.
	 */
	JButton button96k = new JButton ("96000 Hz");
	JButton button48k = new JButton ("48000 Hz");
	JButton button44k = new JButton ("44100 Hz");
	JButton button22k = new JButton ("22050 Hz");
	JButton button11k = new JButton ("11025 Hz");

	JPanel bitDepthPanel = new JPanel ();
	JPanel bottomPanel = new JPanel ();
	JPanel channelPanel = new JPanel ();
	JPanel sampleRatePanel = new JPanel ();
	JPanel channelContainer = new JPanel ();
	JPanel buttonPanel = new JPanel ();
	JTextField extraField = new JTextField ();
	JTextField sampleRateField = new JTextField ();
	JLabel hideInfoLabel = new JLabel ();
	JCheckBox includeEncodedCheck = new JCheckBox ();
	JPanel filePanel = new JPanel ();
	JButton cancelButton = new JButton ();
	JButton okButton = new JButton ();
	JPanel mainPanel = new JPanel ();
	JRadioButton monoRadio = new JRadioButton ();
	JRadioButton stereoRadio = new JRadioButton ();
	JRadioButton surround20Radio = new JRadioButton ();
	JRadioButton quad40Radio = new JRadioButton ();
	JRadioButton surround50Radio = new JRadioButton ();
	JRadioButton allTracksRadio = new JRadioButton ();
	JRadioButton singleTrackRadio = new JRadioButton ("Single Trackfiles");
	JPanel rightPanel = new JPanel ();
	JRadioButton bit8Radio = new JRadioButton ();
	JRadioButton bit16Radio = new JRadioButton ();
	JRadioButton bit24Radio = new JRadioButton ();
	JRadioButton bit32Radio = new JRadioButton ();

	/**
	 * One handler for every button, radio and the rate field; it tells them apart by event source.
	 */
	ActionHandler actionHandler = new ActionHandler ();
	/**
	 * Given this dialog so focus loss parses this dialog's own rate field.
	 */
	FocusHandler focusHandler = new FocusHandler (this);

	/**
	 * Bits of allowedModeFlags enable controls: 0x01 to 0x80 for channel modes, 0x100 to 0x800 for
	 * bit depths, 0x4000000 for the encoded-data box. The dialog is modal and starts hidden; the
	 * caller's setVisible(true) blocks until applyAndClose disposes it.
	 */
	public SaveDefinitionsDialog (Frame parent, int allowedModeFlags, int fileFormatMask) {

		super (parent);
		setModal (true);
		setVisible (false);
		setTitle ("AudioCutter Cinema Mark I - Save-Definitions");
		setResizable (false);
		// Closing goes only through WindowCloseListener, so a close box click resets savedFlags
		// and cleans up like Cancel.
		setDefaultCloseOperation (DO_NOTHING_ON_CLOSE);
		// Three equal columns filled in add order: rate panel, bit depth and options, then
		// channels with the OK and Cancel buttons.
		getContentPane ().setLayout (new GridLayout (1, 3));

		mainPanel.setLayout (new BorderLayout ());
		getContentPane ().add (mainPanel);
		mainPanel.add ("North", sampleRatePanel);
		mainPanel.add ("Center", new Spacer ());
		sampleRatePanel.setBorder (BorderStyles.frequencyBorder);
		sampleRatePanel.setLayout (new BoxLayout (sampleRatePanel, BoxLayout.Y_AXIS));
		sampleRatePanel.add (sampleRateField);

		// For this exact mask the field is locked and the rate snaps to a preset at the midpoints
		// between presets. For example 32000 is not above 33075 but is above 16537, so it becomes
		// 22050.
		if (fileFormatMask == 0x20000030) {
			sampleRateField.setEnabled (false);
			if (sampleRate > 46050)
				sampleRate = 48000;
			else if (sampleRate > 33075)
				sampleRate = 44100;
			else if (sampleRate > 16537)
				sampleRate = 22050;
			else
				sampleRate = 11025;
			// Only the 96 kHz preset is disabled here; the other presets stay enabled.
			button96k.setEnabled (false);
		} else
			sampleRateField.setEnabled (true);

		sampleRatePanel.add (button96k);
		sampleRatePanel.add (button48k);
		sampleRatePanel.add (button44k);
		sampleRatePanel.add (button22k);
		sampleRatePanel.add (button11k);
		rightPanel.setLayout (new BorderLayout ());
		getContentPane ().add (rightPanel);
		bitDepthPanel.setBorder (BorderStyles.resolutionBorder);
		bitDepthPanel.setLayout (new BoxLayout (bitDepthPanel, BoxLayout.Y_AXIS));
		rightPanel.add ("Center", bitDepthPanel);
		bit8Radio.setText ("8 Bit");
		bitDepthPanel.add (bit8Radio);

		if ((allowedModeFlags & 0x100) == 0)
			bit8Radio.setEnabled (false);

		// If no remembered depth is allowed now, the lowest allowed depth bit is added. For
		// example, saved 0x100 with allowed 0x600 adds 0x200, so 16 Bit is preselected. With no
		// depth bits allowed, lowestOneBit(0) adds nothing.
		if ((savedFlags & allowedModeFlags & 0xF00) == 0)
			savedFlags |= Integer.lowestOneBit (allowedModeFlags & 0xF00);

		// A depth is preselected only when it is both remembered and allowed; each radio follows
		// the same pattern.
		if ((savedFlags & allowedModeFlags & 0x100) != 0)
			bit8Radio.setSelected (true);

		bit16Radio.setText ("16 Bit");
		bitDepthPanel.add (bit16Radio);
		if ((allowedModeFlags & 0x200) == 0)
			bit16Radio.setEnabled (false);
		if ((savedFlags & allowedModeFlags & 0x200) != 0)
			bit16Radio.setSelected (true);
		bit24Radio.setText ("24 Bit");
		bitDepthPanel.add (bit24Radio);
		if ((allowedModeFlags & 0x400) == 0)
			bit24Radio.setEnabled (false);
		if ((savedFlags & allowedModeFlags & 0x400) != 0)
			bit24Radio.setSelected (true);
		bit32Radio.setText ("32 Bit");
		bitDepthPanel.add (bit32Radio);
		if ((allowedModeFlags & 0x800) == 0)
			bit32Radio.setEnabled (false);
		if ((savedFlags & allowedModeFlags & 0x800) != 0)
			bit32Radio.setSelected (true);

		// This 65000 Hz cap for 8-bit output under this format is also applied by
		// parseSampleRateField, applyAndClose and the 8-bit radio handler.
		if ((formatMask & 0x20000032) == 0x20000032) {
			if (sampleRate > 65000 && bit8Radio.isSelected ()) sampleRate = 65000;
		}

		// Shows the rate after any snapping and capping above.
		sampleRateField.setText (String.valueOf (sampleRate));

		rightPanel.add ("South", bottomPanel);
		bottomPanel.setLayout (new BoxLayout (bottomPanel, BoxLayout.Y_AXIS));
		hideInfoLabel.setText ("Hide Information");
		bottomPanel.add (hideInfoLabel);
		includeEncodedCheck.setText ("Include Encoded Data");
		bottomPanel.add (includeEncodedCheck);
		// The box always starts unchecked; its state is recorded only on OK, as 0x40000000 in
		// savedFlags.
		if ((allowedModeFlags & 0x4000000) == 0)
			includeEncodedCheck.setEnabled (false);
		channelContainer.setLayout (new BorderLayout ());
		getContentPane ().add (channelContainer);
		channelPanel.setBorder (BorderStyles.channelsBorder);
		channelPanel.setLayout (new BoxLayout (channelPanel, BoxLayout.Y_AXIS));
		channelContainer.add ("North", channelPanel);
		monoRadio.setText ("1.0 Mono");
		channelPanel.add (monoRadio);

		if ((allowedModeFlags & 1) == 0)
			monoRadio.setEnabled (false);

		// Same default rule as for bit depth, within the low byte. For example, allowed 0x42 with
		// nothing remembered adds 2, so stereo is preselected.
		if ((savedFlags & allowedModeFlags & 0xFF) == 0)
			savedFlags |= Integer.lowestOneBit (allowedModeFlags & 0xFF);

		if ((savedFlags & allowedModeFlags & 1) != 0)
			monoRadio.setSelected (true);

		stereoRadio.setText ("2.0 Stereo");
		channelPanel.add (stereoRadio);
		if ((allowedModeFlags & 2) == 0)
			stereoRadio.setEnabled (false);
		if ((savedFlags & allowedModeFlags & 2) != 0)
			stereoRadio.setSelected (true);
		surround20Radio.setText ("2.0 Surround");
		channelPanel.add (surround20Radio);
		if ((allowedModeFlags & 4) == 0)
			surround20Radio.setEnabled (false);
		if ((savedFlags & allowedModeFlags & 4) != 0)
			surround20Radio.setSelected (true);
		quad40Radio.setText ("4.0 Quadro");
		channelPanel.add (quad40Radio);
		if ((allowedModeFlags & 8) == 0)
			quad40Radio.setEnabled (false);
		if ((savedFlags & allowedModeFlags & 8) != 0)
			quad40Radio.setSelected (true);
		surround50Radio.setText ("5.0 Surround");
		channelPanel.add (surround50Radio);
		if ((allowedModeFlags & 0x10) == 0)
			surround50Radio.setEnabled (false);
		if ((savedFlags & allowedModeFlags & 0x10) != 0)
			surround50Radio.setSelected (true);
		allTracksRadio.setText ("All Tracks");
		channelPanel.add (allTracksRadio);
		if ((allowedModeFlags & 64) == 0)
			allTracksRadio.setEnabled (false);
		if ((savedFlags & allowedModeFlags & 64) != 0)
			allTracksRadio.setSelected (true);

		channelPanel.add (singleTrackRadio);
		// Single-track output also needs the current tracks to match a layout that
		// hasValidTrackLayout accepts.
		if ((allowedModeFlags & 128) == 0 || !hasValidTrackLayout ()) singleTrackRadio.setEnabled (false);
		if ((savedFlags & allowedModeFlags & 128) != 0)
			singleTrackRadio.setSelected (true);

		channelContainer.add ("Center", new Spacer ());
		channelContainer.add ("South", buttonPanel);
		buttonPanel.setLayout (new FlowLayout (FlowLayout.RIGHT, 5, 5));
		cancelButton.setText ("Cancel");
		buttonPanel.add (cancelButton);
		okButton.setText ("OK");
		buttonPanel.add (okButton);

		sampleRateField.addActionListener (actionHandler);
		sampleRateField.addFocusListener (focusHandler);

		button96k.addActionListener (actionHandler);
		button48k.addActionListener (actionHandler);
		button44k.addActionListener (actionHandler);
		button22k.addActionListener (actionHandler);
		button11k.addActionListener (actionHandler);

		okButton.addActionListener (actionHandler);
		cancelButton.addActionListener (actionHandler);
		monoRadio.addActionListener (actionHandler);
		stereoRadio.addActionListener (actionHandler);
		surround20Radio.addActionListener (actionHandler);
		quad40Radio.addActionListener (actionHandler);
		surround50Radio.addActionListener (actionHandler);
		allTracksRadio.addActionListener (actionHandler);
		singleTrackRadio.addActionListener (actionHandler);
		bit8Radio.addActionListener (actionHandler);
		bit16Radio.addActionListener (actionHandler);
		bit24Radio.addActionListener (actionHandler);
		bit32Radio.addActionListener (actionHandler);

		setLocation (30, 30);
		// Sizes the dialog to its components' preferred sizes; it is not resizable.
		pack ();

		addWindowListener (windowListener);

	}

	/**
	 * With allowedModeFlags zero there is nothing to choose, so savedFlags and sampleRate are left
	 * as they were. In the other branch, setVisible blocks until the modal dialog is disposed.
	 */
	public static void saveOrOpenDialog (int fileFormatMask, int allowedModeFlags) {

		if (allowedModeFlags == 0) {
			FileDialogs.showSaveDialog ("Save data into file", MainFrame.instance);
			if (FileDialogs.accepted) {
				// The project is marked saved only when the chooser was accepted.
				CoreLink.transferFile (fileFormatMask, FileDialogs.savedPath);
				MainFrame.projectSaved = true;
			}
		} else {
			formatMask = fileFormatMask;
			instance = new SaveDefinitionsDialog (MainFrame.instance, allowedModeFlags, fileFormatMask);
			instance.setVisible (true);
		}

	}

	/**
	 * Walks the track list after its head, looking at tracks on layer 0 or the current layer. Each
	 * such track must have exactly one head node, whose value and group pair must be one of six
	 * known pairs; any other pair or a second node returns false at once. An empty list counts all
	 * zeros and returns false.
	 */
	public boolean hasValidTrackLayout () {

		int currentTrackType;
		int[] trackCounts = new int [6];
		for (LinkedBuffer cursor = MainFrame.trackListHead.next; cursor != null; cursor = cursor.next) {
			if (cursor.layer == 0 || cursor.layer == MainFrame.currentLayer) {
				if (cursor.head.next != null) return false;
				if (cursor.head.value == -1000 && cursor.head.group == 0) currentTrackType = 0;
				else if (cursor.head.value == 1000 && cursor.head.group == 0) currentTrackType = 1;
				else if (cursor.head.value == 0 && cursor.head.group == 0) currentTrackType = 2;
				else if (cursor.head.value == -1000 && cursor.head.group == 2000) currentTrackType = 3;
				else if (cursor.head.value == 1000 && cursor.head.group == 2000) currentTrackType = 4;
				else if (cursor.head.value == 0 && cursor.head.group == 1000) currentTrackType = 5;
				else return false;
				// Tallies each of the six pair types so the combinations can be checked below.
				trackCounts[currentTrackType]++;
			}
		}
		// Three patterns are accepted. Types 0, 1, 3 and 4 once each are always required; type 2
		// is optional; type 5 is allowed only together with type 2. For example (-1000,0),
		// (1000,0), (-1000,2000), (1000,2000) gives counts 1,1,0,1,1,0, which returns true.
		if (trackCounts[0] == 1 && trackCounts[1] == 1 && trackCounts[2] == 0 && trackCounts[3] == 1 && trackCounts[4] == 1 && trackCounts[5] == 0)
			return true;
		if (trackCounts[0] == 1 && trackCounts[1] == 1 && trackCounts[2] == 1 && trackCounts[3] == 1 && trackCounts[4] == 1 && trackCounts[5] == 0)
			return true;
		if (trackCounts[0] == 1 && trackCounts[1] == 1 && trackCounts[2] == 1 && trackCounts[3] == 1 && trackCounts[4] == 1 && trackCounts[5] == 1)
			return true;
		return false;

	}

	/**
	 * Shared by OK, Cancel and the close box.
	 */
	static void applyAndClose () {

		try {
			// Empty or non-numeric text such as "44.1k" throws and is ignored, keeping the
			// previous sampleRate.
			sampleRate = Integer.valueOf (instance.sampleRateField.getText ());
		} catch (NumberFormatException nfe) {}
		// For example 500 becomes 1000, and 200000 becomes 128000.
		if (sampleRate < 1000) sampleRate = 1000;
		else if (sampleRate > 128000) sampleRate = 128000;

		if ((formatMask & 0x20000032) == 0x20000032) {
			if (instance.bit8Radio.isSelected ()) {
				if (sampleRate > 65000) sampleRate = 65000;
			}
		}

		// After dispose the radio and check box models keep their state, which lets the OK handler
		// read the selection after this call.
		instance.removeWindowListener (instance.windowListener);
		instance.dispose ();
		instance.sampleRateField.removeActionListener (instance.actionHandler);
		instance.sampleRateField.removeFocusListener (instance.focusHandler);
		instance.button96k.removeActionListener (instance.actionHandler);
		instance.button48k.removeActionListener (instance.actionHandler);
		instance.button44k.removeActionListener (instance.actionHandler);
		instance.button22k.removeActionListener (instance.actionHandler);
		instance.button11k.removeActionListener (instance.actionHandler);
		instance.okButton.removeActionListener (instance.actionHandler);
		instance.cancelButton.removeActionListener (instance.actionHandler);
		instance.monoRadio.removeActionListener (instance.actionHandler);
		instance.stereoRadio.removeActionListener (instance.actionHandler);
		instance.surround20Radio.removeActionListener (instance.actionHandler);
		instance.quad40Radio.removeActionListener (instance.actionHandler);
		instance.surround50Radio.removeActionListener (instance.actionHandler);
		instance.allTracksRadio.removeActionListener (instance.actionHandler);
		instance.singleTrackRadio.removeActionListener (instance.actionHandler);
		instance.bit8Radio.removeActionListener (instance.actionHandler);
		instance.bit16Radio.removeActionListener (instance.actionHandler);
		instance.bit24Radio.removeActionListener (instance.actionHandler);
		instance.bit32Radio.removeActionListener (instance.actionHandler);

	}

	/**
	 * Runs on Enter or focus loss. Valid text is clamped and written back, so "300" shows as
	 * "1000". Invalid text is replaced by the current sampleRate, because setText runs outside the
	 * try.
	 */
	void parseSampleRateField () {

		try {
			sampleRate = Integer.valueOf (sampleRateField.getText ());
			if (sampleRate < 1000) sampleRate = 1000;
			else if (sampleRate > 128000) sampleRate = 128000;
			if ((formatMask & 0x20000032) == 0x20000032) {
				// Reads the widget through instance, which saveOrOpenDialog sets to this dialog
				// before showing it.
				if (instance.bit8Radio.isSelected ()) {
					if (sampleRate > 65000) sampleRate = 65000;
				}
			}
		} catch (NumberFormatException nfe) {}
		sampleRateField.setText (String.valueOf (sampleRate));

	}

	/**
	 * Treats the close box like Cancel.
	 */
	class WindowCloseListener extends WindowAdapter {

		public void windowClosing (WindowEvent closeEvent) {

			// The source check ignores events from any other window this listener might see.
			if (closeEvent.getSource () == instance) {
				savedFlags = 0;
				applyAndClose ();
			}

		}

	}

	class ActionHandler implements ActionListener {

		public void actionPerformed (ActionEvent actionEvent) {

			Object eventSource = actionEvent.getSource ();
			// The handler clears all seven channel radios and reselects the clicked one, so one
			// stays selected. Clicking the already-selected radio toggles it off, and this code
			// turns it back on.
			if (eventSource == monoRadio || eventSource == stereoRadio || eventSource == surround20Radio || eventSource == quad40Radio || eventSource == surround50Radio || eventSource == allTracksRadio || eventSource == singleTrackRadio) {
				monoRadio.setSelected (false);
				stereoRadio.setSelected (false);
				surround20Radio.setSelected (false);
				quad40Radio.setSelected (false);
				surround50Radio.setSelected (false);
				allTracksRadio.setSelected (false);
				singleTrackRadio.setSelected (false);
				if (eventSource == monoRadio)
					monoRadio.setSelected (true);
				else if (eventSource == stereoRadio)
					stereoRadio.setSelected (true);
				else if (eventSource == surround20Radio)
					surround20Radio.setSelected (true);
				else if (eventSource == quad40Radio)
					quad40Radio.setSelected (true);
				else if (eventSource == surround50Radio)
					surround50Radio.setSelected (true);
				else if (eventSource == allTracksRadio)
					allTracksRadio.setSelected (true);
				else if (eventSource == singleTrackRadio)
					singleTrackRadio.setSelected (true);
			}

			// Picking 8 Bit under this format caps an already-parsed rate. Text typed but not yet
			// parsed, such as a 96000 preset, is capped later by applyAndClose.
			if (eventSource == bit8Radio || eventSource == bit16Radio || eventSource == bit24Radio || eventSource == bit32Radio) {
				bit8Radio.setSelected (false);
				bit16Radio.setSelected (false);
				bit24Radio.setSelected (false);
				bit32Radio.setSelected (false);
				if (eventSource == bit8Radio) {
					bit8Radio.setSelected (true);
					if ((formatMask & 0x20000032) == 0x20000032) {
						if (sampleRate > 65000) {
							sampleRate = 65000;
							sampleRateField.setText ("65000");
						}
					}
				} else if (eventSource == bit16Radio)
					bit16Radio.setSelected (true);
				else if (eventSource == bit24Radio)
					bit24Radio.setSelected (true);
				else if (eventSource == bit32Radio)
					bit32Radio.setSelected (true);
			}

			// The dialog closes and the rate is stored first; then the widgets' selection is
			// packed into savedFlags.
			if (eventSource == okButton) {
				applyAndClose ();
				if (monoRadio.isSelected ())
					savedFlags = 1;
				else if (stereoRadio.isSelected ())
					savedFlags = 2;
				else if (surround20Radio.isSelected ())
					savedFlags = 4;
				else if (quad40Radio.isSelected ())
					savedFlags = 8;
				else if (surround50Radio.isSelected ())
					savedFlags = 16;
				else if (allTracksRadio.isSelected ())
					savedFlags = 64;
				else if (singleTrackRadio.isSelected ()) savedFlags = 128;
				// Depth bits are added to the channel bit. For example, stereo, 24 Bit and encoded
				// data give 2 + 1024 + 0x40000000 = 0x40000402.
				if (bit8Radio.isSelected ())
					savedFlags += 256;
				else if (bit16Radio.isSelected ())
					savedFlags += 512;
				else if (bit24Radio.isSelected ())
					savedFlags += 1024;
				else if (bit32Radio.isSelected ()) savedFlags += 2048;
				if (includeEncodedCheck.isSelected ()) savedFlags = savedFlags + 0x40000000;
				// savedFlags is already set when transferFile runs; if the chooser is rejected,
				// savedFlags drops to zero and nothing is transferred.
				FileDialogs.showSaveDialog ("Save file", MainFrame.instance);
				if (FileDialogs.accepted) {
					CoreLink.transferFile (formatMask, FileDialogs.savedPath);
					MainFrame.projectSaved = true;
				} else
					savedFlags = 0;
			}

			// Cancel still stores the typed rate, because applyAndClose parses the field. The
			// branches after it cover Enter in the field and the preset buttons, which only set
			// the field's text.
			if (eventSource == cancelButton) {
				savedFlags = 0;
				applyAndClose ();
			}

			else if (eventSource == sampleRateField) parseSampleRateField ();

			else if (eventSource == button96k)
				sampleRateField.setText ("96000");

			else if (eventSource == button48k)
				sampleRateField.setText ("48000");

			else if (eventSource == button44k)
				sampleRateField.setText ("44100");

			else if (eventSource == button22k)
				sampleRateField.setText ("22050");

			else if (eventSource == button11k) sampleRateField.setText ("11025");

		}

	}

	/**
	 * Static nested listener that holds its dialog explicitly rather than through an enclosing
	 * instance.
	 */
	static class FocusHandler extends FocusAdapter {

		private final SaveDefinitionsDialog dialog;

		FocusHandler (SaveDefinitionsDialog dialog) {
			this.dialog = dialog;
		}

		public void focusLost (FocusEvent focusEvent) {

			// Parsing on focus loss means a typed rate is clamped and shown before OK is pressed.
			if (focusEvent.getSource () == dialog.sampleRateField) dialog.parseSampleRateField ();

		}

	}

}
