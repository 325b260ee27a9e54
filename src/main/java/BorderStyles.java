/*
 * Shows a modal dialog that describes raw audio data: sample rate, sample resolution, byte order,
 * channel count and interleaving. showDialog fills defaults into any static field that is zero,
 * builds the dialog and blocks in setVisible until finish disposes it. Callers then read
 * formatFlags, sampleRate, channelCount and accepted, and these values also become the starting
 * values for the next call. The flags argument enables the four groups: bit 1 rate, bit 2
 * resolution, bit 4 byte order and bit 8 channels. The radio buttons share no ButtonGroup, so
 * ChoiceActionListener keeps each group exclusive itself, and the text fields are clamped when
 * committed on Enter or on focus loss.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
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
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class BorderStyles extends JDialog {
	/**
	 * Encodes the format as 256, 512, 1024 or 2048 for 8, 16, 24 or 32 bits, plus 1 for
	 * little-endian or 2 for big-endian, plus 16 for interleaved; 16-bit little-endian interleaved
	 * is 512 + 1 + 16 = 529.
	 */
	public static int formatFlags;
	public static int sampleRate;
	public static int channelCount;
	/**
	 * Set true only on the OK path; every call to finish first resets it to false.
	 */
	public static boolean accepted;

	JPanel ratePanel = new JPanel();
	JTextField rateField = new JTextField();
	JButton rate48kButton = new JButton();
	JButton rate44kButton = new JButton();
	JButton rate22kButton = new JButton();
	JButton rate11kButton = new JButton();
	
	JPanel formatPanel = new JPanel();
	
	JPanel bitDepthPanel = new JPanel();
	JRadioButton bits8Button = new JRadioButton();
	JRadioButton bits16Button = new JRadioButton();
	JRadioButton bits24Button = new JRadioButton();
	JRadioButton bits32Button = new JRadioButton();
	
	JPanel endianPanel = new JPanel();
	JRadioButton bigEndianButton = new JRadioButton();
	JRadioButton littleEndianButton = new JRadioButton();
	
	JPanel channelPanel = new JPanel();
	JPanel channelGroup = new JPanel();
	JRadioButton monoButton = new JRadioButton();
	JRadioButton stereoButton = new JRadioButton();
	JRadioButton surroundButton = new JRadioButton();
	JRadioButton otherChannelsButton = new JRadioButton();
	JTextField otherChannelsField = new JTextField();
	JCheckBox interleavedCheck = new JCheckBox();
	
	JPanel buttonPanel = new JPanel();
	JButton okButton = new JButton();
	JButton cancelButton = new JButton();
	
	static TitledBorder resolutionBorder = new TitledBorder("Sample Resolution");
	TitledBorder formatBorder = new TitledBorder("Data Format");
	static TitledBorder channelsBorder = new TitledBorder("Channels");
	static TitledBorder frequencyBorder = new TitledBorder("Sample Frequency");
	
	ChoiceActionListener actionListener = new ChoiceActionListener();
	FormFocusListener focusListener = new FormFocusListener(this);
	DialogCloseListener closeListener = new DialogCloseListener(this);
	// The rate and channel count as the dialog opened; the text fields commit into the static
	// fields before OK or Cancel.
	int openedSampleRate = sampleRate;
	int openedChannelCount = channelCount;
	// The flags argument, kept so that leaving 8 bit does not unlock a byte order it disabled.
	int flags;
	
	public BorderStyles(Frame frame, int flags) {
		
		super(frame);
		this.flags = flags;
		setModal(true);
		setTitle("AudioCutter Cinema Mark I - RAW-Definitions");
		setResizable(false);
		// Three columns: the rate group, then resolution above byte order, then channels above the
		// Cancel and OK buttons.
		getContentPane().setLayout(new GridLayout(1, 3));
		
		JPanel container = new JPanel();
		container.setLayout(new BorderLayout());
		getContentPane().add(container);
		
		ratePanel.setLayout(new BoxLayout(ratePanel, BoxLayout.Y_AXIS));
		container.add("North", ratePanel);
		
		// The center slot takes the leftover height, which keeps the rate group at the top.
		container.add("Center", new Spacer());
		
		ratePanel.setBorder(frequencyBorder);
		rateField.setText(String.valueOf(sampleRate));
		ratePanel.add(rateField);
		rate48kButton.setText("48000 Hz");
		ratePanel.add(rate48kButton);
		rate44kButton.setText("44100 Hz");
		ratePanel.add(rate44kButton);
		rate22kButton.setText("22050 Hz");
		ratePanel.add(rate22kButton);
		rate11kButton.setText("11025 Hz");
		ratePanel.add(rate11kButton);
		
		// The rate group is disabled when bit 1 of flags is clear, but the field still shows the
		// current rate.
		if ((flags & 1) == 0) {
			rateField.setEnabled(false);
			rate48kButton.setEnabled(false);
			rate44kButton.setEnabled(false);
			rate22kButton.setEnabled(false);
			rate11kButton.setEnabled(false);
		}
		
		formatPanel.setLayout(new BorderLayout(0, 0));
		getContentPane().add(formatPanel);
		
		bitDepthPanel.setBorder(resolutionBorder);
		bitDepthPanel.setLayout(new BoxLayout(bitDepthPanel, BoxLayout.Y_AXIS));
		formatPanel.add("Center", bitDepthPanel);

		bits8Button.setText("8 Bit");
		bitDepthPanel.add(bits8Button);
		bits16Button.setText("16 Bit");
		bitDepthPanel.add(bits16Button);
		bits24Button.setText("24 Bit");
		bitDepthPanel.add(bits24Button);
		bits32Button.setText("32 Bit");
		bitDepthPanel.add(bits32Button);
		
		// The first matching size bit wins; if none of 256, 512 or 1024 is set, 32 bit is shown.
		if ((formatFlags & 0x100) == 256) bits8Button.setSelected(true);
		else if ((formatFlags & 0x200) == 512) bits16Button.setSelected(true);
		else if ((formatFlags & 0x400) == 1024) bits24Button.setSelected(true);
		else bits32Button.setSelected(true);
		
		if ((flags & 2) == 0) {
			bits8Button.setEnabled(false);
			bits16Button.setEnabled(false);
			bits24Button.setEnabled(false);
			bits32Button.setEnabled(false);
		}
		
		endianPanel.setBorder(formatBorder);
		endianPanel.setLayout(new BoxLayout(endianPanel, BoxLayout.Y_AXIS));
		formatPanel.add("South", endianPanel);
		bigEndianButton.setText("PCM, Motorola");
		endianPanel.add(bigEndianButton);
		littleEndianButton.setText("PCM, Intel");
		endianPanel.add(littleEndianButton);
		
		if ((formatFlags & 1) == 1) littleEndianButton.setSelected(true);
		else bigEndianButton.setSelected(true);
		
		// Byte order is locked for 8-bit samples, which are single bytes, and also when bit 4 of
		// flags is clear.
		if (((formatFlags & 0x100) == 256) || ((flags & 4) == 0)) {
			littleEndianButton.setEnabled(false);
			bigEndianButton.setEnabled(false);
		}
		
		channelPanel.setLayout(new BorderLayout(0, 0));
		getContentPane().add(channelPanel);
		
		channelGroup.setBorder(channelsBorder);
		channelGroup.setLayout(new BoxLayout(channelGroup, BoxLayout.Y_AXIS));
		channelPanel.add("North", channelGroup);
		monoButton.setText("1.0 Mono");
		channelGroup.add(monoButton);
		stereoButton.setText("2.0 Stereo");
		channelGroup.add(stereoButton);
		surroundButton.setText("4.0 Surround");
		channelGroup.add(surroundButton);
		otherChannelsButton.setText("other:");
		channelGroup.add(otherChannelsButton);
		channelGroup.add(otherChannelsField);
		// Starts disabled and is enabled only while other is the current choice, either just below
		// or in ChoiceActionListener.
		otherChannelsField.setEnabled(false);
		interleavedCheck.setText("Interleaved");
		channelGroup.add(interleavedCheck);
		
		if ((formatFlags & 0x10) == 16) interleavedCheck.setSelected(true);
		// A mono count disables interleaving; any count other than 1, 2 or 4, for example 3 or 6,
		// selects other and shows the number in the field.
		if (channelCount == 1) {
			monoButton.setSelected(true);
			interleavedCheck.setEnabled(false);
		}
		else if (channelCount == 2) stereoButton.setSelected(true);
		else if (channelCount == 4) surroundButton.setSelected(true);
		else {
			otherChannelsButton.setSelected(true);
			otherChannelsField.setEnabled(true);
			otherChannelsField.setText(String.valueOf(channelCount));
		}
		// Disabling the checkbox here also keeps finish from adding the interleaved bit, because
		// finish checks isEnabled.
		if ((flags & 8) == 0) {
			monoButton.setEnabled(false);
			stereoButton.setEnabled(false);
			surroundButton.setEnabled(false);
			otherChannelsButton.setEnabled(false);
			otherChannelsField.setEnabled(false);
			interleavedCheck.setEnabled(false);
		}
		
		channelPanel.add("Center", new Spacer());
		
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		channelPanel.add("South", buttonPanel);
		cancelButton.setText("Cancel");
		buttonPanel.add(cancelButton);
		okButton.setText("OK");
		buttonPanel.add(okButton);
		
		DialogWindowListener windowListener = new DialogWindowListener(this);
		addWindowListener(windowListener);
		
		rateField.addActionListener(actionListener);
		rateField.addFocusListener(focusListener);
		rate48kButton.addActionListener(actionListener);
		rate44kButton.addActionListener(actionListener);
		rate22kButton.addActionListener(actionListener);
		rate11kButton.addActionListener(actionListener);
		bits8Button.addActionListener(actionListener);
		bits16Button.addActionListener(actionListener);
		bits24Button.addActionListener(actionListener);
		bits32Button.addActionListener(actionListener);
		bigEndianButton.addActionListener(actionListener);
		littleEndianButton.addActionListener(actionListener);
		monoButton.addActionListener(actionListener);
		stereoButton.addActionListener(actionListener);
		surroundButton.addActionListener(actionListener);
		otherChannelsButton.addActionListener(actionListener);
		otherChannelsField.addActionListener(actionListener);
		otherChannelsField.addFocusListener(focusListener);
		interleavedCheck.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);
		okButton.addActionListener(actionListener);
		
		setLocation(30, 30);
		pack();
		addWindowListener(windowListener);
	}
	
	/**
	 * The defaults apply only to fields that are zero, so values accepted in an earlier call are
	 * offered again; the first call gives 16-bit interleaved plus AudioSettings.deviceFlags, 22050
	 * Hz and stereo. Because the dialog is modal, setVisible returns only after finish disposes
	 * it.
	 */
	public static void showDialog(int flags) {
		if (formatFlags == 0) formatFlags = AudioSettings.deviceFlags + 512 + 16;
		if (sampleRate == 0) sampleRate = 22050;
		if (channelCount == 0) channelCount = 2;
		new BorderStyles(MainFrame.instance, flags).setVisible(true);
	}
	
	/**
	 * A false argument is the cancel path: it beeps and puts back the rate and channel count that
	 * the text fields may have committed, so the static fields end as they were. A true argument
	 * rebuilds formatFlags from the controls instead of editing the old value.
	 */
	void finish(boolean changed) {
		accepted = false;
		
		if (!changed) {
			Toolkit.getDefaultToolkit().beep();
			sampleRate = openedSampleRate;
			channelCount = openedChannelCount;
		}
		else {
			// Starting from 0 drops any bits that no control represents, such as the device flags
			// added by showDialog.
			formatFlags = 0;
			
			if (bits8Button.isSelected()) formatFlags = 256;
			else if (bits16Button.isSelected()) formatFlags = 512;
			else if (bits24Button.isSelected()) formatFlags = 1024;
			else if (bits32Button.isSelected()) formatFlags = 2048;
			
			if (littleEndianButton.isSelected()) formatFlags++;
			else if (bigEndianButton.isSelected()) formatFlags += 2;
			
			// Mono disables the checkbox, so a box left checked from an earlier multi-channel
			// choice adds nothing.
			if (interleavedCheck.isEnabled() && interleavedCheck.isSelected()) formatFlags += 16;
			
			if (monoButton.isSelected()) channelCount = 1;
			else if (stereoButton.isSelected()) channelCount = 2;
			else if (surroundButton.isSelected()) channelCount = 4;
			else {
				// Text that does not parse keeps the earlier channel count; this path does not
				// clamp.
				try {channelCount = Integer.valueOf(otherChannelsField.getText()).intValue();}
				catch (NumberFormatException nfe) {}
			}
			
			// Reads the field directly, so text set by a preset button counts even if the field
			// never committed; text that does not parse keeps the previous rate.
			try {sampleRate = Integer.valueOf(rateField.getText()).intValue();}
			catch (NumberFormatException nfe) {};
			
			accepted = true;
		}
		
		// Detaches the control listeners; dispose then closes the window and lets setVisible in
		// showDialog return.
		rateField.removeActionListener(actionListener);
		rateField.removeFocusListener(focusListener);
		rate48kButton.removeActionListener(actionListener);
		rate44kButton.removeActionListener(actionListener);
		rate22kButton.removeActionListener(actionListener);
		rate11kButton.removeActionListener(actionListener);
		bits8Button.removeActionListener(actionListener);
		bits16Button.removeActionListener(actionListener);
		bits24Button.removeActionListener(actionListener);
		bits32Button.removeActionListener(actionListener);
		bigEndianButton.removeActionListener(actionListener);
		littleEndianButton.removeActionListener(actionListener);
		monoButton.removeActionListener(actionListener);
		stereoButton.removeActionListener(actionListener);
		surroundButton.removeActionListener(actionListener);
		otherChannelsButton.removeActionListener(actionListener);
		otherChannelsField.removeActionListener(actionListener);
		otherChannelsField.removeFocusListener(focusListener);
		interleavedCheck.removeActionListener(actionListener);
		okButton.removeActionListener(actionListener);
		cancelButton.removeActionListener(actionListener);
		removeWindowListener(closeListener);
		
		dispose();
	}
	
	/**
	 * Clamps to 1..6, so "9" gives 6 and "0" gives 1; unparsable text keeps the old count, and the
	 * field is always rewritten with the value in use.
	 */
	void commitChannelField() {
		try {
			channelCount = Integer.valueOf(otherChannelsField.getText()).intValue();
			if (channelCount < 1) channelCount = 1;
			else if (channelCount > 6) channelCount = 6;
		}
		catch (NumberFormatException nfe) {};
		otherChannelsField.setText(String.valueOf(channelCount));
	}
	
	/**
	 * Clamps to 1000..128000, so "200000" gives 128000; bad text puts the previous rate back into
	 * the field.
	 */
	void commitRateField() {
		try {
			sampleRate = Integer.valueOf(rateField.getText()).intValue();
			if (sampleRate < 1000) sampleRate = 1000;
			else if (sampleRate > 128000) sampleRate = 128000;
		}
		catch (NumberFormatException nfe) {};
		rateField.setText(String.valueOf(sampleRate));
	}
	
	class ChoiceActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			
			// finish runs first and resets accepted, which is then set again here; none of the
			// later checks match OK or Cancel, so nothing else runs for these two buttons.
			if (src == okButton) {
				finish(true);
				accepted = true;
			}
			if (src == cancelButton) finish(false);
			
			// The preset buttons change only the field text; sampleRate itself changes when the
			// field commits or when finish reads it.
			if (src == rateField) commitRateField();
			else if (src == rate48kButton) rateField.setText("48000");
			else if (src == rate44kButton) rateField.setText("44100");
			else if (src == rate22kButton) rateField.setText("22050");
			else if (src == rate11kButton) rateField.setText("11025");
			else if ((src == bits8Button) || (src == bits16Button) || (src == bits24Button) || (src == bits32Button)) {
				// Keeps the group exclusive by hand: every other button is cleared, then the
				// source is selected again, because clicking an already selected ungrouped radio
				// button would otherwise clear it. Leaving 8 bit re-enables byte order unless bit 4
				// of flags is clear.
				if (src != bits8Button) {
					bits8Button.setSelected(false);
					bigEndianButton.setEnabled((flags & 4) != 0);
					littleEndianButton.setEnabled((flags & 4) != 0);
				}
				if (src != bits16Button) bits16Button.setSelected(false);
				if (src != bits24Button) bits24Button.setSelected(false);
				if (src != bits32Button) bits32Button.setSelected(false);
				
				// Choosing 8 bit locks byte order, matching the rule the constructor applies.
				if (src == bits8Button) {
					bits8Button.setSelected(true);
					bigEndianButton.setEnabled(false);
					littleEndianButton.setEnabled(false);
				}
				if (src == bits16Button) bits16Button.setSelected(true);
				if (src == bits24Button) bits24Button.setSelected(true);
				if (src == bits32Button) bits32Button.setSelected(true);
			}
			else if ((src == bigEndianButton) || (src == littleEndianButton)) {
				// The same clear-then-reselect pattern for the two byte orders.
				if (src != bigEndianButton) bigEndianButton.setSelected(false);
				if (src != littleEndianButton) littleEndianButton.setSelected(false);
				
				if (src == bigEndianButton) bigEndianButton.setSelected(true);
				if (src == littleEndianButton) littleEndianButton.setSelected(true);
			}
			else if ((src == monoButton) || (src == stereoButton) || (src == surroundButton) || (src == otherChannelsButton)) {
				// The other field is editable only while other is selected; switching away
				// disables it without clearing its text.
				if (src != monoButton) {
					monoButton.setSelected(false);
					interleavedCheck.setEnabled(true); // only interleave if multi-channel
				}
				if (src != stereoButton) stereoButton.setSelected(false);
				if (src != surroundButton) surroundButton.setSelected(false);
				if (src != otherChannelsButton) {
					otherChannelsButton.setSelected(false);
					otherChannelsField.setEnabled(false);
				}
				
				if (src == monoButton) {
					monoButton.setSelected(true);
					interleavedCheck.setEnabled(false); // cannot interleave a single channel
				}
				if (src == stereoButton) stereoButton.setSelected(true);
				if (src == surroundButton) surroundButton.setSelected(true);
				// Choosing other puts 3 in the field, but channelCount changes only when the field
				// commits or finish reads it.
				if (src == otherChannelsButton) {
					otherChannelsButton.setSelected(true);
					otherChannelsField.setEnabled(true);
					otherChannelsField.setText("3");
				}
			}
			
			// commit text fields if changes regardless of state
			if (src == otherChannelsField) commitChannelField();
		}
	}
	
	static class FormFocusListener extends FocusAdapter {
		private final BorderStyles outer;
		
		FormFocusListener(BorderStyles outer) {
			this.outer = outer;
		}
		
		/**
		 * Commits whichever text field lost focus, so a typed value is clamped even without Enter.
		 */
		public void focusLost(FocusEvent fe) {
			Object src = fe.getSource();

			// commit text fields if focus is lost regardless of state
			if (src == outer.otherChannelsField) outer.commitChannelField();
			else if (src == outer.rateField) outer.commitRateField();
		}
	}
	
	static class DialogWindowListener extends WindowAdapter {
		private final BorderStyles outer;
		
		DialogWindowListener(BorderStyles outer) {
			this.outer = outer;
		}
		
		public void windowClosing(WindowEvent event) {
			Object src = event.getSource();
			
			if (src == outer)
				outer.finish(false);
		}
	}
	
	static class DialogCloseListener extends WindowAdapter {
		private final BorderStyles outer;
		
		DialogCloseListener(BorderStyles outer) {
			this.outer = outer;
		}
		
		/**
		 * Closing the dialog window is handled the same as Cancel.
		 */
		public void windowClosing(WindowEvent event) {
			Object src = event.getSource();
			
			if (src == outer)
				outer.finish(false);
		}
	}
}
