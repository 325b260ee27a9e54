/*
 * Runs a modal dialog that picks a record device and sample format, shows live input levels and
 * records for a set time by exchanging ints with a core process over CoreLink's streams. Static
 * state links the parts: instance is the open dialog, recording means the device is open, active
 * means recordLoop is running, and refreshTimer drives level polling. The constructor fills the
 * combos from the device's capability mask and opens the device through startDevice, which starts
 * the timer; onTimer then polls levels on each tick. Device or format changes close and reopen the
 * device, Record runs the blocking recordLoop, and OK or window closing runs closeWindow.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class RecordWindow extends javax.swing.JDialog	{
	/**
	 * Last dialog position. closeWindow stores it and showRecordWindow reuses it, so it carries
	 * over from one dialog instance to the next.
	 */
	public static int windowX = 30;
	public static int windowY = 30;
	/**
	 * Only bit 1 is read here: when it is set, the noise gate starts checked and Calibrate starts
	 * enabled.
	 */
	public static int flags = 0;
	/**
	 * Recording length in raw time units, sent with the record command. parseTimeField keeps it
	 * within 10000..2000000000, and Units converts it for display.
	 */
	public static int recordTime = 200000;
	/**
	 * Thirty meter colours each, filled in by the constructor; dim is one darker() step and dark
	 * is three steps from levelColors.
	 */
	public static Color [] darkLevelColors;
	public static Color [] dimLevelColors;
	public static Color [] levelColors;
	/**
	 * Byte used only as the colour loop counter in the constructor; its highest value is 29.
	 */
	byte level;
	/**
	 * The static methods and handlers reach the dialog only through this field, which
	 * showRecordWindow sets after construction.
	 */
	static RecordWindow instance;
	/**
	 * True only after the core has answered 1 to the open command; stopRecording and each call to
	 * startDevice clear it.
	 */
	static boolean recording;
	static boolean monitoring;
	/**
	 * True while recordLoop runs; closeWindow and the format-change methods return early while it
	 * is set.
	 */
	static boolean active;
	WindowCloseListener windowListener = new WindowCloseListener();
	JPanel settingsPanel = new JPanel();
	JComboBox deviceCombo = new JComboBox();
	JComboBox channelCombo = new JComboBox();
	JComboBox resolutionCombo = new JComboBox();
	JComboBox frequencyCombo = new JComboBox();
	JPanel meterPanel = new JPanel();
	Spacer spacer = new Spacer();
	/**
	 * Static because the static recordLoop and onTimer set these levels directly; they show the
	 * first two meter values the core sends.
	 */
	static LevelMeterPanel2 leftMeter = new LevelMeterPanel2();
	static LevelMeterPanel2 rightMeter = new LevelMeterPanel2();
	/**
	 * These meters are laid out but disabled, and no code in this class sets their level.
	 */
	LevelMeterPanel2 meterThree = new LevelMeterPanel2();
	LevelMeterPanel2 meterFour = new LevelMeterPanel2();
	LevelMeterPanel2 meterFive = new LevelMeterPanel2();
	LevelMeterPanel2 meterSix = new LevelMeterPanel2();
	JPanel timePanel = new JPanel();
	JLabel timeLabel = new JLabel("00:00:00");
	JPanel southPanel = new JPanel();
	JPanel noisePanel = new JPanel();
	JCheckBox noiseGateBox = new JCheckBox();
	JButton calibrateButton = new JButton();
	JPanel recordPanel = new JPanel();
	JButton recordButton = new JButton();
	JPanel donePanel = new JPanel();
	JButton okButton = new JButton("OK");
	JTextField timeField = new JTextField();
	TitledBorder noiseBorder = new TitledBorder("Noise");
	TitledBorder recordBorder = new TitledBorder("Record");
	TitledBorder doneBorder = new TitledBorder("Done");
	SettableBevelBorder statusIndicator = new SettableBevelBorder();
	TitledBorder definitionsBorder = new TitledBorder("Definitions");
	StringComboModel deviceModel = new StringComboModel();
	StringComboModel channelModel = new StringComboModel();
	StringComboModel resolutionModel = new StringComboModel();
	StringComboModel frequencyModel = new StringComboModel();
	ActionHandler actionHandler = new ActionHandler();
	FocusHandler focusHandler = new FocusHandler();
	/**
	 * Static so the static poll, stop and open methods share one timer; each constructor creates a
	 * new one.
	 */
	static javax.swing.Timer refreshTimer;

	public RecordWindow()	{
		super(MainFrame.instance);
		getContentPane().setLayout(new BorderLayout(2, 2));
		// With no tracks yet, or no project rate set, the project adopts the recording rate;
		// otherwise the existing project rate is kept.
		if(
			(MainFrame.trackCount == 0) ||
			(MainFrame.sampleRate == 0)
		)	{
			MainFrame.sampleRate = AudioSettings.sampleRate;
		}
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setVisible(false);
		// Modal, so setVisible(true) in showRecordWindow blocks until closeWindow disposes the
		// dialog.
		setModal(true);
		// settings-components begin
		settingsPanel.setBorder(definitionsBorder);
		settingsPanel.setLayout(new BoxLayout(settingsPanel, BoxLayout.Y_AXIS));
		settingsPanel.setToolTipText("Record device settings");
		getContentPane().add("West", settingsPanel);
		deviceCombo.setModel(deviceModel);
		// The stored device index is used directly as the selected index, so it must be valid for
		// recordDeviceNames.
		deviceModel.setItems(AudioSettings.recordDeviceNames);
		deviceCombo.setSelectedIndex(AudioSettings.selectedRecordDevice);
		settingsPanel.add(deviceCombo);
		// Only one channel layout is offered, so the combo is shown but disabled.
		String [] channelList = new String[1];
		channelList[0] = "2.0 Stereo/Surround";
		channelModel.setItems(channelList);
		channelCombo.setModel(channelModel);
		channelCombo.setEnabled(false);
		settingsPanel.add(channelCombo);
		resolutionCombo.setModel(resolutionModel);
		settingsPanel.add(resolutionCombo);
		frequencyCombo.setModel(frequencyModel);
		// Editable so any rate can be typed; applyFormat parses and clamps the text.
		frequencyCombo.setEditable(true);
		settingsPanel.add(frequencyCombo);
		// Runs after the models are attached, because it fills the models and selects defaults
		// through the combos.
		populateFormats();
		// meter-components begin
		meterPanel.setLayout(new BoxLayout(meterPanel, BoxLayout.Y_AXIS));
		getContentPane().add("Center", meterPanel);
		meterPanel.add(new Spacer());
		meterPanel.add(leftMeter);
		meterPanel.add(new Spacer());
		meterPanel.add(rightMeter);
		meterPanel.add(new Spacer());
		meterPanel.add(meterThree);
		meterThree.setEnabled(false);
		meterPanel.add(new Spacer());
		meterPanel.add(meterFour);
		meterFour.setEnabled(false);
		meterPanel.add(new Spacer());
		meterPanel.add(meterFive);
		meterFive.setEnabled(false);
		meterPanel.add(new Spacer());
		meterPanel.add(meterSix);
		meterSix.setEnabled(false);
		meterPanel.add(timePanel);
		timePanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		timePanel.add(timeLabel);
		// status-components begin
		southPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
		getContentPane().add("South", southPanel);
		noisePanel.setBorder(noiseBorder);
		noisePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
		noisePanel.setToolTipText("On-the-fly noise reduction");
		southPanel.add(noisePanel);
		noiseGateBox.setText("Noisegate");
		noisePanel.add(noiseGateBox);
		calibrateButton.setText("Calibrate");
		noisePanel.add(calibrateButton);
		// Calibrate is usable only while the gate is on, which matches what the checkbox handler
		// does later.
		if((flags & 1) == 1)	{
			noiseGateBox.setSelected(true);
		}	else	{
			calibrateButton.setEnabled(false);
		}
		recordPanel.setBorder(recordBorder);
		recordPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
		southPanel.add(recordPanel);
		recordPanel.add(timeField);
		timeField.setColumns(8);
		timeField.setToolTipText("Recording-time");
		timeField.setText(Units.formatDisplayTime(recordTime));
		recordPanel.add(new JLabel(" " + Units.getTimeUnit()));
		recordButton.setText("Record");
		recordPanel.add(recordButton);
		recordButton.setForeground(Color.red);
		recordButton.setToolTipText("Start recording for the specified time");
		donePanel.setBorder(doneBorder);
		donePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
		southPanel.add(donePanel);
		donePanel.add(okButton);
		statusIndicator.setBevelType(javax.swing.border.BevelBorder.LOWERED);
		// finalize window
		setTitle("AudioCutter Cinema Mark I - RecordWindow");
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		frequencyCombo.addActionListener(actionHandler);
		deviceCombo.addActionListener(actionHandler);
		resolutionCombo.addActionListener(actionHandler);
		noiseGateBox.addActionListener(actionHandler);
		calibrateButton.addActionListener(actionHandler);
		recordButton.addActionListener(actionHandler);
		timeField.addActionListener(actionHandler);
		okButton.addActionListener(actionHandler);
		frequencyCombo.addFocusListener(focusHandler);
		resolutionCombo.addFocusListener(focusHandler);
		timeField.addFocusListener(focusHandler);
		addWindowListener(windowListener);
		monitoring = false;
		active = false;
		levelColors = new Color[30];
		dimLevelColors = new Color[30];
		darkLevelColors = new Color[30];
		// Steps 0..20 fade from green to yellow. Red is 12.75 times the step, so step 4 gives red
		// 51 and step 20 gives red 255, with green fixed at 255.
		for(level=0;level<=20;level++)	{
			levelColors[level] = new Color((int)(12.75 * level), 255, 0);
			dimLevelColors[level] = levelColors[level].darker();
			darkLevelColors[level] = levelColors[level].darker().darker().darker();
		}
		// Steps 21..29 fade from yellow to red. Green drops by 25 per step, so step 21 gives green
		// 230 and step 29 gives green 30.
		for(level=21;level<30;level++)	{
			levelColors[level] = new Color(255, (int)(255.0 - ((level - 20.0) * 25.0)), 0);
			dimLevelColors[level] = levelColors[level].darker();
			darkLevelColors[level] = levelColors[level].darker().darker().darker();
		}
		// Created before startDevice, which starts it once the device opens; ActionHandler routes
		// its ticks to onTimer.
		refreshTimer = new javax.swing.Timer(10, actionHandler);	// 100 times per second
		// Kept stopped so no polling happens until startDevice reports the device open.
		refreshTimer.stop();
		refreshTimer.setRepeats(true);
		// A failed open only shows an error, and the dialog still opens so other settings can be
		// tried.
		if(!startDevice())	{
			JOptionPane.showConfirmDialog(
				instance,
				"Recording-hardware couldn't be initialized and opened with specified values!\n" +
				"This could be caused by a hardware- or driver-problem.\n" +
				"Please try other record-definitions.",
				"AudioCutter Cinema Mark I",
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.ERROR_MESSAGE
			);
		}
	}

	/**
	 * Fills the resolution and frequency combos from the selected device's capability mask in two
	 * passes per group: it first counts the set bits to size the array, then fills the array in
	 * bit order. Bits 256..2048 give 8 to 32 bit, and bits 1..16 give 22050 to 128000. 16 Bit and
	 * 44100 are preselected when present, otherwise the first entry is. Example: a mask with bits
	 * 1, 4 and 512 yields {"16 Bit"} and {"22050", "48000"}, selecting 16 Bit and 22050.
	 */
	void populateFormats()	{
		int resolutionCount;
		int frequencyCount;
		int index;
		int selectedIndex;
		// resolution handling begin
		resolutionCount = 0;
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 256) == 256)	{
			resolutionCount++;
		}
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 512) == 512)	{
			resolutionCount++;
		}
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 1024) == 1024)	{
			resolutionCount++;
		}
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 2048) == 2048)	{
			resolutionCount++;
		}
		String [] resolutionList = new String[resolutionCount];
		index = 0;
		selectedIndex = 0;
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 256) == 256)	{
			resolutionList[index] = "8 Bit";
			index++;
		}
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 512) == 512)	{
			resolutionList[index] = "16 Bit";
			selectedIndex = index;
			index++;
		}
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 1024) == 1024)	{
			resolutionList[index] = "24 Bit";
			index++;
		}
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 2048) == 2048)	{
			resolutionList[index] = "32 Bit";
			index++;
		}
		resolutionModel.clear();
		resolutionModel.setItems(resolutionList);
		// The index refers to the list just built, so it depends on the fill order above.
		resolutionCombo.setSelectedIndex(selectedIndex);
		// frequency handling begin
		frequencyCount = 0;
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 1) == 1)	{
			frequencyCount++;
		}
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 2) == 2)	{
			frequencyCount++;
		}
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 4) == 4)	{
			frequencyCount++;
		}
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 8) == 8)	{
			frequencyCount++;
		}
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 16) == 16)	{
			frequencyCount++;
		}
		String [] frequencyList = new String[frequencyCount];
		index = 0;
		selectedIndex = 0;
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 1) == 1)	{
			frequencyList[index] = "22050";
			index++;
		}
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 2) == 2)	{
			frequencyList[index] = "44100";
			selectedIndex = index;
			index++;
		}
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 4) == 4)	{
			frequencyList[index] = "48000";
			index++;
		}
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 8) == 8)	{
			frequencyList[index] = "96000";
			index++;
		}
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 16) == 16)	{
			frequencyList[index] = "128000";
			index++;
		}
		frequencyModel.clear();
		frequencyModel.setItems(frequencyList);
		frequencyCombo.setSelectedIndex(selectedIndex);
	}

	/**
	 * Maps the combo selections back to settings. It walks the resolution bits in the same order
	 * populateFormats used, so the Nth set bit matches combo index N. Example: a mask with bits
	 * 256 and 1024 lists "8 Bit" and "24 Bit", and index 1 sets recordResolution to 1024. If no
	 * set bit matches the index, the previous resolution stays.
	 */
	void applyFormat()	{
		int comboIndex;
		int selectedIndex;
		comboIndex = instance.resolutionCombo.getSelectedIndex();
		// resolution
		selectedIndex = 0;
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 256) == 256)	{
			if(selectedIndex == comboIndex)	{
				AudioSettings.recordResolution = 256;
			}
			selectedIndex++;
		}
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 512) == 512)	{
			if(selectedIndex == comboIndex)	{
				AudioSettings.recordResolution = 512;
			}
			selectedIndex++;
		}
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 1024) == 1024)	{
			if(selectedIndex == comboIndex)	{
				AudioSettings.recordResolution = 1024;
			}
			selectedIndex++;
		}
		if((AudioSettings.recordCapsMask[AudioSettings.selectedRecordDevice] & 2048) == 2048)	{
			if(selectedIndex == comboIndex)	{
				AudioSettings.recordResolution = 2048;
			}
			selectedIndex++;
	    }
	    // frequency
		try	{
			AudioSettings.sampleRate = Integer.valueOf(instance.frequencyCombo.getSelectedItem().toString()).intValue();
		}	catch(NumberFormatException nfe)	{
		}
		// Clamps to 1000..128000: a typed 500 becomes 1000, and 200000 becomes 128000.
		if(AudioSettings.sampleRate < 1000)	{
			AudioSettings.sampleRate = 1000;
		}	else if(AudioSettings.sampleRate > 128000)	{
			AudioSettings.sampleRate = 128000;
		}
		// Writes the clamped value back so the editable combo shows the rate actually in use.
		instance.frequencyCombo.setSelectedItem(String.valueOf(AudioSettings.sampleRate));
		// Only an empty project follows the new recording rate, as in the constructor.
		if(MainFrame.trackCount == 0)	{
			MainFrame.sampleRate = AudioSettings.sampleRate;
		}
	}

	/**
	 * Runs a whole recording on the calling thread. It sends command 8 with recordTime and the
	 * current layer, then reads status ints until the core stops reporting 9 (recording) or 15
	 * (scaling), the device closes, or active is cleared. After status 1 it reads one more int,
	 * reloads the track list when that int is 1, and refreshes the main view.
	 */
	public static void recordLoop()	{
		int level;
		int recordedLength;
		int progressPercentage;
		// Starting at 9 lets the loop enter for its first read.
		byte recordStatus = 9;
		byte meterCount;
		StreamIo.writeInt(CoreLink.coreOutput, 8);
		StreamIo.writeInt(CoreLink.coreOutput, recordTime);
		StreamIo.writeInt(CoreLink.coreOutput, MainFrame.currentLayer);
		StreamIo.flushQuietly(CoreLink.coreOutput);
		// Set before the loop so closeWindow and the format changes refuse to act while recording.
		active = true;
		monitoring = false;
		while(
			((recordStatus == 9) || (recordStatus == 15)) &&	// a recording or scaling operation is in progress
			recording &&	// audio device is open
			active	// recording loop is running
		)	{
			recordStatus = (byte)StreamIo.readInt(CoreLink.coreInput);
			if(recordStatus == 7)	{	// not enough memory
				JOptionPane.showConfirmDialog(
					MainFrame.instance,
					"Not enough memory available!\n" +
					"Operation wasn't completed sucessfully.",
					"AudioCutter Cinema Mark I",
					JOptionPane.DEFAULT_OPTION,
					JOptionPane.ERROR_MESSAGE
				);
				// Rewritten to 1 so the loop ends and the completion path after it runs.
				recordStatus = 1;
			}	// insufficient memory handling end
			if(recordStatus == 9)	{
				recordedLength = StreamIo.readInt(CoreLink.coreInput);
				instance.timeLabel.setText(Units.formatDisplayTime(recordedLength) + " " + Units.getTimeUnit());
				// Every meter byte is read, including those after the second, so the stream stays
				// aligned; only two are displayed.
				meterCount = (byte)StreamIo.readInt(CoreLink.coreInput);
				for (byte i = 0; i < meterCount; i++) {
					level = StreamIo.readByte(CoreLink.coreInput);
					switch (i) {
					case 0:
						leftMeter.setLevel(level);
						// paintImmediately is used because the loop holds the event thread, so
						// queued repaints would not run until the recording ends.
						leftMeter.paintImmediately(leftMeter.getBounds());
						break;
					case 1:
						rightMeter.setLevel(level);
						rightMeter.paintImmediately(rightMeter.getBounds());
						break;
					}
				}
				// Each progress packet is answered with 1, or with 3 while monitoring, before the
				// core sends the next one.
				if(!monitoring)	{
					StreamIo.writeInt(CoreLink.coreOutput, 1);
				}	else	{
					StreamIo.writeInt(CoreLink.coreOutput, 3);
				}
				StreamIo.flushQuietly(CoreLink.coreOutput);
			}	else if(recordStatus == 2)	{	// read error
				showReadError();
			}	else if(recordStatus == 3)	{	// not enough memory
				CoreLink.showOutOfMemoryError();
			}	else if(recordStatus == 12)	{	// track-limit reached
				CoreLink.showTrackLimitError();
			}	else if(recordStatus == 11)	{	// demo-restriction
				CoreLink.showDemoRestriction();
			}	else if(recordStatus == 15)	{	// scale progress
				progressPercentage = StreamIo.readInt(CoreLink.coreInput);
				ProgressDialog.updateProgress("Scaling new data", progressPercentage / 100);
			}	else if(recordStatus != 1)	{
				CoreLink.showCoreError("RecLoop", recordStatus);
			}
		}
		// Closes any scaling progress that status 15 opened.
		ProgressDialog.hideProgress();
		if(recordStatus == 1)	{
			// This extra int from the core decides whether new tracks are read back.
			if((byte)StreamIo.readInt(CoreLink.coreInput) == 1)	{
				CoreLink.readTrackList("Recorded", true);
			}
			MainFrame.refreshView();
		}
		// Cleared on every exit from the loop, so the dialog can be closed again.
		active = false;
		monitoring = false;
	}

	/**
	 * Polls the meter levels once per tick with command 7. The timer is stopped first so ticks
	 * cannot pile up during a slow reply. It is restarted whenever the device was open on entry;
	 * if the reply closed the device, the next tick finds recording false and only stops the
	 * timer.
	 */
	public static void onTimer()	{
		int reply;
		refreshTimer.stop();
		if(recording)	{
			StreamIo.writeInt(CoreLink.coreOutput, 7);
			StreamIo.flushQuietly(CoreLink.coreOutput);
			reply = StreamIo.readInt(CoreLink.coreInput);
			if(reply == 1)	{
				byte meterCount = (byte)StreamIo.readInt(CoreLink.coreInput);
				// As in recordLoop, every meter byte is read but only the first two are shown;
				// repaint is enough here because the handler returns at once.
				for (byte i = 0; i < meterCount; i++) {
					int level = StreamIo.readByte(CoreLink.coreInput);
					switch (i) {
					case 0:
						leftMeter.setLevel(level);
						leftMeter.repaint();
						break;
					case 1:
						rightMeter.setLevel(level);
						rightMeter.repaint();
						break;
					}
				}
			}	else if(reply == 7)	{	// not enough memory
				JOptionPane.showConfirmDialog(
					MainFrame.instance,
					"Not enough memory available!\n" +
					"Operation wasn't completed sucessfully.",
					"AudioCutter Cinema Mark I",
					JOptionPane.DEFAULT_OPTION,
					JOptionPane.ERROR_MESSAGE
				);
			}	else if(reply == 3)	{
				CoreLink.showOutOfMemoryError();
			}	else if(reply == 11)	{
				CoreLink.showDemoRestriction();
			}	else if(reply == 2)	{	// read error
				showReadError();
			}
			// Any reply other than 1 closes the device, including codes that have no message.
			if(reply != 1) {
			// any other answer than the level data closes the device
				stopRecording();
			}
			refreshTimer.start();
		}
	}

	/**
	 * Stops polling, sends stop only while the device is open, and clears recording so that
	 * onTimer and recordLoop stop as well. With the device already closed, it only stops the
	 * timer.
	 */
	public static void stopRecording()	{
		refreshTimer.stop();
		if(recording)	{
			StreamIo.writeInt(CoreLink.coreOutput, 6);	// stop
		}
		recording = false;
	}

	/**
	 * Shows the error and then closes the device, so callers need no separate stop.
	 */
	static void showReadError()	{
		JOptionPane.showConfirmDialog(
			MainFrame.instance,
			"Can't read data from audio hardware!\n" +
			"Closing the audio device...",
			"AudioCutter Cinema Mark I",
			JOptionPane.DEFAULT_OPTION,
			JOptionPane.ERROR_MESSAGE
		);
		stopRecording();
	}

	/**
	 * Each call builds a fresh dialog at the saved position; setVisible blocks because the dialog
	 * is modal.
	 */
	public static void showRecordWindow()	{
		instance = new RecordWindow();
		instance.setLocation(RecordWindow.windowX, RecordWindow.windowY);
		instance.pack();
		instance.setVisible(true);
	}

	/**
	 * Sends command 5 with the device, resolution and rate, then reads one result. A result of 1
	 * marks the device open and starts polling. A result of 11 shows the demo notice and returns
	 * true with the device still closed. Any other value returns false.
	 */
	public static boolean startDevice()	{
		StreamIo.writeInt(CoreLink.coreOutput, 5);	// open
		StreamIo.writeInt(CoreLink.coreOutput, AudioSettings.selectedRecordDevice);
		StreamIo.writeInt(CoreLink.coreOutput, AudioSettings.recordResolution);
		StreamIo.writeInt(CoreLink.coreOutput, AudioSettings.sampleRate);
		StreamIo.flushQuietly(CoreLink.coreOutput);
		int result = StreamIo.readInt(CoreLink.coreInput);
		// Cleared before the result is checked, so only a reply of 1 leaves the device marked
		// open.
		recording = false;
		if(result == 11)	{
			CoreLink.showDemoRestriction();
		}	else if(result == 1)	{
			recording = true;
			refreshTimer.start();
		}	else	{
			return false;
		}
		return true;
	}

	/**
	 * Does nothing while recordLoop runs. Otherwise it closes the device, saves the position for
	 * the next showRecordWindow, and disposes the dialog, which ends the modal wait. It then
	 * detaches the handlers from the controls and from the static timer, so the timer no longer
	 * refers to this dialog's handler.
	 */
	public static void closeWindow()	{
		if(active)	{
			return;
		}
		stopRecording();
		windowX = instance.getBounds().x;
		windowY = instance.getBounds().y;
		instance.removeWindowListener(instance.windowListener);
		instance.dispose();
		// remove Handlers!
		instance.deviceCombo.removeActionListener(instance.actionHandler);
		instance.resolutionCombo.removeActionListener(instance.actionHandler);
		instance.frequencyCombo.removeActionListener(instance.actionHandler);
		instance.noiseGateBox.removeActionListener(instance.actionHandler);
		instance.calibrateButton.removeActionListener(instance.actionHandler);
		instance.recordButton.removeActionListener(instance.actionHandler);
		instance.timeField.removeActionListener(instance.actionHandler);
		refreshTimer.removeActionListener(instance.actionHandler);
		instance.okButton.removeActionListener(instance.actionHandler);
		instance.resolutionCombo.removeFocusListener(instance.focusHandler);
		instance.frequencyCombo.removeFocusListener(instance.focusHandler);
		instance.timeField.removeFocusListener(instance.focusHandler);
	}

	/**
	 * Parses the typed time in display units, converts it to raw units and clamps it to
	 * 10000..2000000000; unparsable text keeps the previous recordTime. The field is then
	 * rewritten from the stored value, so a value below the minimum shows as the minimum.
	 */
	public static void parseTimeField()	{
		try	{
			recordTime = Units.toRawTime(Double.valueOf(instance.timeField.getText()).doubleValue());
		}	catch(java.lang.NumberFormatException nfe)	{
		}
		if(recordTime < 10000)	{
			recordTime = 10000;
		}	else if(recordTime > 2000000000)	{
			recordTime = 2000000000;
		}
		instance.timeField.setText(Units.formatDisplayTime(recordTime));
	}

	/**
	 * Reopens the device with the chosen format: it stops polling, copies the combo choices into
	 * AudioSettings, then closes and reopens the device. It is skipped while recordLoop runs, so
	 * the format cannot change mid-recording.
	 */
	public static void changeSampleFrequency()	{
		if(active)	{
			return;
		}
		refreshTimer.stop();
		instance.applyFormat();
		stopRecording();
		if(!startDevice())	{
			JOptionPane.showConfirmDialog(
				instance,
				"Recording-hardware couldn't be initialized and opened with specified sample frequency!\n" +
				"This could be caused by a hardware- or driver-problem.\n" +
				"Please try an other sample frequency.",
				"AudioCutter Cinema Mark I",
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.ERROR_MESSAGE
			);
		}
	}

	/**
	 * Same sequence as changeSampleFrequency; only the failure message differs.
	 */
	public static void changeSampleResolution()	{
		if(active)	{
			return;
		}
		refreshTimer.stop();
		instance.applyFormat();
		stopRecording();
		if(!startDevice())	{
			JOptionPane.showConfirmDialog(
				instance,
				"Recording-hardware couldn't be initialized and opened with specified sample resolution!\n" +
				"This could be caused by a hardware- or driver-problem.\n" +
				"Please try an other record sample resolution.",
				"AudioCutter Cinema Mark I",
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.ERROR_MESSAGE
			);
		}
	}

	/**
	 * Routes the close box to closeWindow, because the default close action is disabled.
	 */
	class WindowCloseListener extends WindowAdapter	{
		public void windowClosing(WindowEvent e)	{
			if(e.getSource() == instance)	{
				closeWindow();
			}
		}
	}

	/**
	 * Single dispatcher for the timer and every control, which it tells apart by event source.
	 */
	class ActionHandler implements ActionListener	{
		public void actionPerformed(ActionEvent e)	{
			Object s = e.getSource();
			int temp;
			if(s == refreshTimer)	{
				onTimer();
			}	else if(s == instance.frequencyCombo)	{
				changeSampleFrequency();
			}	else if(s == instance.deviceCombo)	{
				temp = deviceCombo.getSelectedIndex();
				// A device is accepted only if its mask has a resolution bit (0xf00 covers
				// 256..2048) and a frequency bit (31 covers 1..16), its highMasks entry is
				// nonzero, and no recording is running.
				if(
					((AudioSettings.recordCapsMask[temp] & 0xf00) != 0) &&
					((AudioSettings.recordCapsMask[temp] & 31) != 0) &&
					(AudioSettings.highMasks[temp] != 0) &&
					(!active)
				)	{
					AudioSettings.selectedRecordDevice = temp;
					// The combos are rebuilt before the device reopens, so they list only the new
					// device's formats.
					populateFormats();
					stopRecording();
					if(!startDevice())	{
						JOptionPane.showConfirmDialog(
							instance,
							"The specified Recording-hardware couldn't be opened!\n" +
							"This could be caused by a hardware- or driver-problem.\n" +
							"Please try an other record device.",
							"AudioCutter Cinema Mark I",
							JOptionPane.DEFAULT_OPTION,
							JOptionPane.ERROR_MESSAGE
						);
					}
				}	else	{
					JOptionPane.showConfirmDialog(
						instance,
						"The selected record device doesn't supports useable sample resolutions and frequencies!\n" +
						"Please try an other record device.",
						"AudioCutter Cinema Mark I",
						JOptionPane.DEFAULT_OPTION,
						JOptionPane.ERROR_MESSAGE
					);
					// A rejected choice puts the combo back on the device still in use.
					deviceCombo.setSelectedIndex(AudioSettings.selectedRecordDevice);
				}
			}	else if(s == instance.resolutionCombo)	{
				changeSampleResolution();
			}	else if(s == instance.timeField)	{
				parseTimeField();
			}	else if(s == instance.noiseGateBox)	{
				// The timer is stopped during the exchange so a tick cannot slip its own request
				// in; the reply int is read and discarded to keep the stream in step.
				refreshTimer.stop();
				if(instance.noiseGateBox.isSelected())	{
					instance.calibrateButton.setEnabled(true);
					StreamIo.writeInt(CoreLink.coreOutput, 9);
					StreamIo.writeInt(CoreLink.coreOutput, 1);
				}	else	{
					instance.calibrateButton.setEnabled(false);
					StreamIo.writeInt(CoreLink.coreOutput, 9);
					StreamIo.writeInt(CoreLink.coreOutput, 0);
				}
				StreamIo.flushQuietly(CoreLink.coreOutput);
				StreamIo.readInt(CoreLink.coreInput);
				refreshTimer.start();
			}	else if(s == instance.calibrateButton)	{
				refreshTimer.stop();
				StreamIo.writeInt(CoreLink.coreOutput, 9);	// set noise
				StreamIo.writeInt(CoreLink.coreOutput, 2);	// calibrate
				StreamIo.flushQuietly(CoreLink.coreOutput);
				// 1 means success; 3 and 11 get their own messages.
				temp = StreamIo.readInt(CoreLink.coreInput);
				if(temp == 3)	{
					CoreLink.showOutOfMemoryError();
				}	else if(temp == 11)	{
					CoreLink.showDemoRestriction();
				}	else if(temp != 1)	{
					CoreLink.showCoreError("RecStop", temp);
				}
				refreshTimer.start();
			}	else if(s == instance.recordButton)	{
				// Works only with an open device; the timer stays stopped while the blocking loop
				// owns the streams.
				if(recording)	{
					refreshTimer.stop();
					recordLoop();
					refreshTimer.start();
				}
			}	else if(s == instance.okButton)	{
				closeWindow();
			}
		}
	}

	/**
	 * Leaving the frequency combo or the time field commits the typed value, just as pressing
	 * Enter does.
	 */
	class FocusHandler extends FocusAdapter	{
		public void focusLost(FocusEvent e)	{
			Object s = e.getSource();
			if(s == instance.frequencyCombo)	{
				changeSampleFrequency();
			}	else if(s == instance.timeField)	{
				parseTimeField();
			}
		}
	}
}
