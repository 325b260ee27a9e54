/*
 * Builds a modal preset dialog around rows supplied by the caller, a RangeBar envelope with start
 * and end fields, a preset list, and Add, Delete, Preview, Cancel and OK buttons. Most widgets and
 * the envelope state are static, so the static helpers let callers fill rows, apply or read the
 * envelope and enable buttons without holding the dialog. Presets live in a binary file whose
 * first two records are the unnamed built-in entries; each later record starts with a
 * length-prefixed name. The load, save, insert, remove and read helpers all walk that layout
 * record by record. Dragging the bar or editing the fields updates RangeBar's values and bounds
 * and refreshes the display.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

public class MarkerDialog extends JDialog
{

	int height;

	int savedValues[] = new int[20];
	
	/**
	 * Mirrors the envelope check box: applyState sets it, and storeEnvelope writes it out as 1 or
	 * 0.
	 */
	public static boolean envelopeEnabled;
	
	/**
	 * Set to true by applyState, refreshFields and getPresetFile, and never reset within this
	 * class.
	 */
	public static boolean modified = false;

	/**
	 * Shared list model holding the two built-in names followed by the named presets read from the
	 * current preset file.
	 */
	static ListModelBase presetModel = new ListModelBase();
	
	JPanel topPanel = new JPanel();
	
	static JLabel nameLabel = new JLabel();
	
	static JPanel waveformPanel = new JPanel();
	
	static RangeBar envelopeBar = new RangeBar();
	
	static JPanel envelopePanel;
	
	static JCheckBox envelopeCheckBox = new JCheckBox();
	
	static JTextField startField = new JTextField();
	
	static JTextField endField = new JTextField();
	
	static JLabel startUnitLabel;
	
	static JLabel endUnitLabel;
		
	static JPanel rowsPanel = new JPanel();
	
	JPanel westPanel = new JPanel();
	
	JPanel buttonPanel = new JPanel();
	
	static JButton addButton = new JButton();
	
	static JButton deleteButton = new JButton();
	
	JScrollPane listScroll = new JScrollPane();
	
	JList presetList = new JList();
	
	JPanel southPanel = new JPanel();
	
	static JButton previewButton = new JButton();
	
	static JButton okButton = new JButton();
	
	static JButton cancelButton = new JButton();
	
	DragHandler dragListener;
	
	ReleaseHandler releaseListener;
	
	ActionHandler actionListener;
	
	FocusHandler focusListener;
	
	
	public MarkerDialog(String name, int rows)
	{
		super(MainFrame.instance);
		dragListener = new DragHandler();
		releaseListener = new ReleaseHandler();
		actionListener = new ActionHandler();
		focusListener = new FocusHandler();
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(5,5));
		setVisible(false);
		setTitle("AudioCutter Cinema Mark I");
		setResizable(true);
		setModal(true);
		// Each caller row gets 39 pixels on top of a 250-pixel base, so 3 rows give a height of
		// 367.
		this.height = rows * 39 + 250;
		// The position comes from the coordinates that removePanelAndSaveBounds stored from the
		// dialog passed to it.
		setBounds(CacheSettingsDialog.presetDialogX, CacheSettingsDialog.presetDialogY, 735 ,  this.height);
		presetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Resets the list to just the built-in entries until loadPresets reads the file.
		addDefaultPresets();
		topPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
		getContentPane().add("North", topPanel);
		nameLabel.setText(name);
		topPanel.add(nameLabel);
		nameLabel.setFont(new Font("Dialog", Font.BOLD, 14));
		// One grid row per requested row; addPanel appends rows into it in order.
		rowsPanel.setLayout(new GridLayout(rows, 1));
		waveformPanel.setLayout(new BorderLayout(5, 5));
		getContentPane().add("Center", waveformPanel);
		waveformPanel.add("North", rowsPanel);
		waveformPanel.add("Center", envelopeBar);
		envelopeBar.addMouseMotionListener(dragListener);
		envelopeBar.addMouseListener(releaseListener);
		envelopePanel = new JPanel();
		envelopePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		envelopeCheckBox.setText("use envelope");
		envelopeCheckBox.addActionListener(actionListener);
		envelopePanel.add(envelopeCheckBox);
		envelopePanel.add(new Spacer());
		startField.setColumns(6);
		startField.setHorizontalAlignment(SwingConstants.RIGHT);
		startField.addFocusListener(focusListener);
		startField.addActionListener(actionListener);
		envelopePanel.add(startField);
		startUnitLabel = new JLabel(Units.getTimeUnit());
		envelopePanel.add(startUnitLabel);
		envelopePanel.add(new Spacer());
		endField.setColumns(6);
		endField.setHorizontalAlignment(SwingConstants.RIGHT);
		envelopePanel.add(endField);
		endUnitLabel = new JLabel(Units.getTimeUnit());
		envelopePanel.add(endUnitLabel);
		endField.addFocusListener(focusListener);
		endField.addActionListener(actionListener);
		waveformPanel.add("South", envelopePanel);
		westPanel.setLayout(new BorderLayout(5,5));
		getContentPane().add("West", westPanel);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
		westPanel.add("South", buttonPanel);
		addButton.setText("Add");
		buttonPanel.add(addButton);
		deleteButton.setText("Delete");
		buttonPanel.add(deleteButton);
		listScroll.setOpaque(true);
		westPanel.add("Center", listScroll);
		presetList.setModel(presetModel);
		listScroll.getViewport().add(presetList);
		southPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		getContentPane().add("South", southPanel);
		previewButton.setText("Preview");
		southPanel.add(previewButton);
		southPanel.add(new Spacer());
		cancelButton.setText("Cancel");
		southPanel.add(cancelButton);
		okButton.setText("OK");
		southPanel.add(okButton);
		
	}
	
	/**
	 * Covers only OK and Cancel; Add, Delete and Preview are switched by the mask given to
	 * getPresetFile.
	 */
	public static void setButtonsEnabled(boolean enable)
	{
		okButton.setEnabled(enable);
		cancelButton.setEnabled(enable);
	}
	
	static void addDefaultPresets()
	{
		presetModel.setItems(new String[] {
			"Last Setup", "Default Setup"
		});
	}
	
	/**
	 * Recomputes the bar's bounds from its values and shows them in the start and end fields in
	 * display units.
	 */
	static void refreshFields()
	{
		envelopeBar.updateBounds();
		startField.setText(Units.formatDisplayTime(RangeBar.lowBound));
		endField.setText(Units.formatDisplayTime(RangeBar.highBound));
		modified = true;
	}
	
	// values 3 to 5 of the SubNoise dialogs: the envelope as the dialog shows it
	public static void storeEnvelope(int values[])
	{
		values[3] = RangeBar.lowValue;
		values[4] = RangeBar.highValue;
		if(envelopeEnabled)
			values[5] = 1;
		else
			values[5] = 0;
	}
	
	/**
	 * Bit 0 of mask switches the whole envelope group (bar, check box, fields and unit labels) on
	 * or off. The values are stored first so that refreshFields formats the new bounds.
	 */
	public static void applyState(int low, int high, int mask)
	{
		modified = true;
		RangeBar.lowValue = low;
		RangeBar.highValue = high;
		
		if((mask & 1) == 0)
		{
			envelopeBar.setEnabled(false);
			envelopeCheckBox.setSelected(false);
			startField.setEnabled(false);
			endField.setEnabled(false);
			startUnitLabel.setEnabled(false);
			endUnitLabel.setEnabled(false);
			envelopeEnabled = false;
		} else
		{
			envelopeBar.setEnabled(true);
			envelopeCheckBox.setSelected(true);
			startField.setEnabled(true);
			endField.setEnabled(true);
			startUnitLabel.setEnabled(true);
			endUnitLabel.setEnabled(true);
			envelopeEnabled = true;
		}
		refreshFields();
		envelopeBar.repaint();
	}
	
	public static JPanel addPanel(JPanel row)
	{
		row.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		rowsPanel.add(row);
		return row;
	}
	
	/**
	 * Takes the row out of the shared grid, then saves the dialog's position into the shared
	 * coordinates that the constructor reads.
	 */
	public static void removePanelAndSaveBounds(JPanel row, JDialog dlog)
	{
		rowsPanel.remove(row);
		CacheSettingsDialog.presetDialogX = dlog.getBounds().x;
		CacheSettingsDialog.presetDialogY = dlog.getBounds().y;
		row = null;
	}
	
	/**
	 * Detaches the shared static widgets from this dialog: the unit labels first, then everything
	 * in the waveform panel, then the panel itself from its parent.
	 */
	public static void removeWaveform()
	{
		envelopePanel.remove(startUnitLabel);
		envelopePanel.remove(endUnitLabel);
		waveformPanel.removeAll();
		waveformPanel.getParent().remove(waveformPanel);
		System.gc();
	}
	
	/**
	 * Deletes record index by copying the bytes before and after it into one buffer, rewriting the
	 * whole file, then reloading the list. With 20 values and a preset named Bass at index 2, the
	 * two built-ins span 160 bytes, so left is 160 and pos is 252 (4 length bytes, 8 for four
	 * chars, 80 for the ints).
	 */
	public static void removeEntry(int index, int values[], String fileName)
	{
		int left = 0;
		int newLength = 0;
		int pos = 0;
		// the first two entries are the built-in presets and cannot be removed
		if(index < 2)
		{
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		try
		{
			RandomAccessFile f = new RandomAccessFile(fileName, "rw");
			try
			{
				// Walks records 0 to index and notes where record index starts; only records from
				// 2 up carry a name.
				for(int i = 0; i <= index; i++)
				{
					if(i == index)
						left = (int) f.getFilePointer();
					if(i >= 2)
						readString(f);
					for(int j = 0; j < values.length; j++)
						f.readInt();
					
				}

				pos = (int) f.getFilePointer();
				// The buffer size is the file length minus the size of the removed record.
				newLength = (int) (left + f.length() - pos);
				byte buf[] = new byte[newLength];
				f.seek(0L);
				f.read(buf, 0, left);
				f.seek(pos);
				f.read(buf, left, newLength - left);
				f.close();
				try
				{
					// A FileOutputStream truncates the file, so the shorter buffer replaces the
					// old contents.
					DataOutputStream fOut = new DataOutputStream(new FileOutputStream(fileName));
					try
					{
						fOut.write(buf, 0, buf.length);
						fOut.close();
					}
					catch(IOException e)
					{
						fOut.close();
					}
				}
				catch(IOException e1) { }
			}
			catch(IOException e)
			{
				f.close();
			}
		}
		catch(IOException e1) { }
		// Reloads the list from whatever is now on disk, whether or not the rewrite succeeded.
		loadPresets(values, fileName);
	}
	
	/**
	 * Clears the list, adds the built-in names, then reads each record, adding the names of
	 * records 2 and up and skipping their ints. Reading stops once 4 or fewer bytes remain. If the
	 * file cannot be opened, the list is left as it was.
	 */
	public static void loadPresets(int values[], String fileName)
	{
		int k = 0;
		try
		{
			DataInputStream dataInputStream = new DataInputStream(new FileInputStream(fileName));
			try
			{
				presetModel.clear();
				addDefaultPresets();
				for(; dataInputStream.available() > 4; k++)
				{
					if(k >= 2)
					{
						String entry = CacheSettingsDialog.readString(dataInputStream);
						presetModel.add(entry);
					}
					for(int i = 0; i < values.length; i++)
						dataInputStream.readInt();
					
				}

				dataInputStream.close();
			}
			catch(IOException e)
			{
				dataInputStream.close();
			}
		}
		catch(IOException e1) { }		
	}
	
	/**
	 * Reads records 0 through index in turn, so values ends up holding the ints of record index; a
	 * read error stops early and returns whatever was filled. If the file cannot be opened, it is
	 * created with two copies of the passed-in values as the built-in records, and values is
	 * returned unchanged.
	 */
	public static int[] readOrInitFile(int index, int values[], String fileName)
	{
		try
		{
			DataInputStream f = new DataInputStream(new FileInputStream(fileName));
			try
			{
				byte k = 0;
				for(; k <= index; k++)
				{
					if(k >= 2)
						CacheSettingsDialog.readString(f);
					for(byte i = 0; i < values.length; i++)
					{
						values[i] = f.readInt();
					}
				}
				f.close();
				return values;
			}
			catch(IOException e)
			{
				f.close();
			}
		}
		catch(IOException e1)
		{
			// no preset file yet: create it with the two built-in entries
			try
			{
				DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(fileName));
				try
				{
					byte count = 0;
					for(; count < values.length; count++)
						dataOutputStream.writeInt(values[count]);

					for(byte i = 0; i < values.length; i++)
						dataOutputStream.writeInt(values[i]);

					dataOutputStream.close();
				}
				catch(IOException e)
				{
					dataOutputStream.close();
				}
			}
			catch(IOException e2) { }
		}
		
		return values;
		
	}
	
	/**
	 * Reads the format written by writeString: an int count followed by that many two-byte chars.
	 * On a read error it returns whatever was read so far.
	 */
	public static String readString(RandomAccessFile f)
	{
		String result = "";
		try
		{
			int len = f.readInt();
			for(int i = 0; i < len; i++)
			{
				char c = f.readChar();
				result = result.concat(String.valueOf(c));
			}

		}
		catch(IOException e) { }
		return result;
	}
	
	/**
	 * Writes an int length and then the chars at two bytes each, so a name of n chars takes 4 + 2n
	 * bytes.
	 */
	public static void writeString(RandomAccessFile file, String name)
	{
		try
		{
			file.writeInt(name.length());
			if(name.length() > 0)
			{
				file.writeChars(name);
			}
		}
		catch(IOException e) { }
	}
	
	public static void savePreset(int values[], String fileName)
	{
		String presetName;
		// Cancelling the prompt returns null, and nothing is written.
		presetName = (String) JOptionPane.showInputDialog(MainFrame.instance, "Please enter a name!", "AudioCutter Cinema Mark I", JOptionPane.QUESTION_MESSAGE, null, null, "New preset");
		if(presetName == null)
			return;
		File f = new File(fileName);
		try
		{
			RandomAccessFile randomAccessFile = new RandomAccessFile(fileName, "rw");
			try
			{
				try
				{
					// Moves to the end of the file so that the new named record is appended after
					// all existing ones.
					randomAccessFile.skipBytes((int) f.length());
				}
				catch(IOException e) { }
				writeString(randomAccessFile, presetName);
				for(int i = 0; i < values.length; i++)
					randomAccessFile.writeInt(values[i]);

				randomAccessFile.close();
				// The list gains the name only after the record has been written and the file
				// closed.
				presetModel.add(presetName);
			}
			catch(IOException e)
			{
				randomAccessFile.close();
			}
		}
		catch(IOException e1) { }
	}
	
	/**
	 * Overwrites record index in place with values after skipping the records before it. Index 1,
	 * the Default Setup entry, is left alone. Index 0 is written without a name, and indexes from
	 * 2 up write the name before the ints.
	 */
	public static void insertPreset(int index, int values[], String presetName, String fileName)
	{
		if(index == 1)
			return;
		try
		{
			RandomAccessFile f = new RandomAccessFile(fileName, "rw");
			try
			{
				if(index > 0)
				{
					for(int i = 0; i < index; i++)
					{
						if(i >= 2)
							readString(f);
						for(int j = 0; j < values.length; j++)
							f.readInt();
					}
				}
				if(index >= 2)
					writeString(f, presetName);
				for(int k = 0; k < values.length; k++)
					f.writeInt(values[k]);

				f.close();
			}
			catch(IOException e)
			{
				f.close();
			}
		}
		catch(IOException e1) { }
	}
	
	/**
	 * Bit 0 of mask enables Add and Delete, and bit 1 enables Preview. The returned path is
	 * EFFECTS/ plus the title plus .presets, resolved by ResourceLoader.toUrl; a title of Echo
	 * gives EFFECTS/Echo.presets. If that URL cannot be formed, an empty string is returned.
	 */
	static String getPresetFile(int mask)
	{
		modified = true;
		if((mask & 1) == 0)
		{
			addButton.setEnabled(false);
			deleteButton.setEnabled(false);
		} else
		{
			addButton.setEnabled(true);
			deleteButton.setEnabled(true);
		}
		if((mask & 2) == 0)
			previewButton.setEnabled(false);
		else
			previewButton.setEnabled(true);
		try
		{
			return ResourceLoader.toUrl("EFFECTS/" + nameLabel.getText() + ".presets").getFile();
		}
		catch(MalformedURLException urle)
		{
			return "";
		}
	}

	class ReleaseHandler extends MouseAdapter
	{

		/**
		 * Clearing status lets the next drag pick the nearest marker again.
		 */
		public void mouseReleased(MouseEvent event)
		{
			RangeBar.status = 0;
		}
	}
	
	class DragHandler extends MouseMotionAdapter
	{

		int dragX;

		public DragHandler()
		{
			dragX = 0;
		}

		public void mouseDragged(MouseEvent event)
		{
			// The 4-pixel offset and the width minus 8 below map the bar's inner area onto 0 to
			// 100000.
			dragX = event.getX() - 4;
			// pick the marker nearest to the drag position
			if(RangeBar.status == 0)
				if(Math.abs(dragX - RangeBar.xPoints[1]) < Math.abs(dragX - RangeBar.xPoints[2]))
					RangeBar.status = 1;
				else
					RangeBar.status = 2;
			
			
			// Once a marker is chosen it stays grabbed until release, so it can be dragged past
			// the other one.
			RangeBar.xPoints[RangeBar.status] = dragX;
			if(RangeBar.status == 1)
			{
				// For a bar 408 pixels wide and a drag at x 104, dragX is 100 and lowValue is 100
				// / 400 * 100000 = 25000. Pushing the low marker past the high one drags the high
				// value along, keeping low at or below high.
				RangeBar.lowValue = (int) (((double) RangeBar.xPoints[1] / (double) (envelopeBar.getBounds().width - 8)) * 100000D);
				if(RangeBar.lowValue > RangeBar.highValue)
					RangeBar.highValue = RangeBar.lowValue;
			} else
			{
				RangeBar.highValue = (int) (((double) RangeBar.xPoints[2] / (double) (envelopeBar.getBounds().width - 8)) * 100000D);
				if(RangeBar.highValue < RangeBar.lowValue)
					RangeBar.lowValue = RangeBar.highValue;
			}
			envelopeBar.repaint();
			refreshFields();
		}
	}
	
	class ActionHandler implements ActionListener
	{
		
		/**
		 * The check box re-applies the current values with bit 0 set or cleared. The fields
		 * convert their text to raw time, then to the bar's 0 to 100000 scale relative to the
		 * waveform view's start, which is taken as 0 if negative. Text that is not a number is
		 * ignored.
		 */
		public void actionPerformed(ActionEvent event)
		{
			Object source = event.getSource();
			if(source == envelopeCheckBox)
			{
				if(envelopeCheckBox.isSelected())
					applyState(RangeBar.lowValue, RangeBar.highValue, 1);
				else
					applyState(RangeBar.lowValue, RangeBar.highValue, 0);
			} else
			{
				if(source == startField)
				{
					try
					{
						RangeBar.lowBound = Units.toRawTime(Double.valueOf(startField.getText()));
						// With a view start of 1000, a span of 4000 and a raw start of 2000,
						// lowValue is 1000 / 4000 * 100000 = 25000.
						RangeBar.lowValue = (int) (((double) (RangeBar.lowBound - Math.max(0, MainFrame.waveformView.startPos)) / envelopeBar.span) * 100000D);
						applyState(RangeBar.lowValue, RangeBar.highValue, 1);
					}
					catch(NumberFormatException ne) { }
					return;
				}
				if(source == endField)
				{
					try
					{
						RangeBar.highBound = Units.toRawTime(Double.valueOf(endField.getText()));
						RangeBar.highValue = (int) (((double) (RangeBar.highBound - Math.max(0, MainFrame.waveformView.startPos)) / envelopeBar.span) * 100000D);
						applyState(RangeBar.lowValue, RangeBar.highValue, 1);
						return;
					}
					catch(NumberFormatException ne) { }
					return;
				}
			}
		}
	}
	
	class FocusHandler extends FocusAdapter
	{
		
		@Override
		public void focusLost(FocusEvent event)
		{
			Object source = event.getSource();
			if(source == startField)
			{
				try
				{
					RangeBar.lowBound = Units.toRawTime(Double.valueOf(startField.getText()));
					RangeBar.lowValue = (int) (((double) (RangeBar.lowBound - Math.max(0, MainFrame.waveformView.startPos)) / envelopeBar.span) * 100000D);
					applyState(RangeBar.lowValue, RangeBar.highValue, 1);
				}
				catch(NumberFormatException ne) { }
				return;
			}
			if(source == endField)
			{
				try
				{
					RangeBar.highBound = Units.toRawTime(Double.valueOf(endField.getText()));
					RangeBar.highValue = (int) (((double) (RangeBar.highBound - Math.max(0, MainFrame.waveformView.startPos)) / envelopeBar.span) * 100000D);
					applyState(RangeBar.lowValue, RangeBar.highValue, 1);
				}
				catch(NumberFormatException ne) { }
				return;
			}
		}

	}

}
