/*
 * Provides one modal dialog shell for effect settings plus the reading and writing of binary
 * preset files. Its buttons, title, center panel and list panel are static and shared. An effect
 * dialog therefore builds a PresetDialog, calls getPresetFile and addSettingsPanel, and attaches
 * its own listeners, then on close removes its settings panel and those listeners again. A preset
 * file is a run of entries. The first two ("Last Setup", "Default Setup") are only value.length
 * ints, and each later entry is a name in writeString form followed by the ints. The list model
 * keeps that order, so a list index is also an entry index.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class PresetDialog extends JDialog {

   static final int BUFFER_SIZE = 20;

   int dialogHeight;
   int[] buffer = new int[BUFFER_SIZE];
   
   public static boolean isReady = false;

   /**
    * Static and shared, so loadPresets clears it and re-adds the two built-in names before listing
    * the file's named entries.
    */
   static ListModelBase presetModel = new ListModelBase();

   JPanel headerPanel = new JPanel();
   static JLabel titleLabel = new JLabel();

   static JPanel unusedPanel;
   static JPanel centerPanel = new JPanel();
   
   static JPanel listPanel = new JPanel();
   JPanel listButtonPanel = new JPanel();
   static JButton addButton = new JButton();
   static JButton deleteButton = new JButton();

   JScrollPane listScroll = new JScrollPane();
   JList presetList = new JList();

   JPanel bottomPanel = new JPanel();
   static JButton previewButton = new JButton();
   static JButton okButton = new JButton();
   static JButton cancelButton = new JButton();

   /**
    * rows is the number of grid rows in the center panel; with 0 rows the presets list and its Add
    * and Delete buttons are not added.
    */
   public PresetDialog(String title, int rows) {

      super(MainFrame.instance);
      // Closing the window is left to the effect dialog's WindowListener.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

      getContentPane().setLayout(new BorderLayout(5, 5));
      setVisible(false);

      setTitle("AudioCutter Cinema Mark I");
      setResizable(true);
      // Being modal, setVisible(true) in the effect dialogs blocks until the dialog is hidden or
      // disposed.
      setModal(true);

      // Height is 39 per row plus 100, with a floor of 180: one row gives 139, raised to 180;
      // three rows give 217.
      dialogHeight = rows * 39 + 100;
      if (dialogHeight < 180) dialogHeight = 180;
      // The position comes from CacheSettingsDialog, where removeSettingsPanel stores it, so the
      // dialog reopens where it was last closed.
      setBounds(CacheSettingsDialog.presetDialogX, CacheSettingsDialog.presetDialogY, 735, dialogHeight);

      // create model
      presetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      addDefaultPresets();

      // create header
      headerPanel.setLayout(new FlowLayout((FlowLayout.CENTER ), 1, 1));
      getContentPane().add("North", headerPanel);
      titleLabel.setText(title);
      headerPanel.add(titleLabel);
      titleLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 14));

      // create center panel
      centerPanel.setLayout(new GridLayout(rows, 1));
      getContentPane().add("Center", centerPanel);

      if (rows != 0) {
         // initialize presets list (with presets panel)
         listPanel.setLayout(new BorderLayout(5, 5));
         getContentPane().add("West", listPanel);

         // initialize preset buttons
         listButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER , 5, 0));
         listPanel.add("South", listButtonPanel);
         addButton.setText("Add");
         listButtonPanel.add(addButton);
         deleteButton.setText("Delete");
         listButtonPanel.add(deleteButton);

         // initialize list
         listScroll.setOpaque(true);
         listPanel.add("Center", listScroll);
         // These are added to the static listPanel on every construction; effect dialogs empty it
         // with removeAll when they close.
         presetList.setModel(presetModel);
         listScroll.getViewport().add(presetList);
      }

      // create bottom panel
      bottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT , 5, 5));
      getContentPane().add("South", bottomPanel);
      previewButton.setText("Preview");
      bottomPanel.add(previewButton);
      bottomPanel.add(new Spacer());
      cancelButton.setText("Cancel");
      bottomPanel.add(cancelButton);
      okButton.setText("OK");
      bottomPanel.add(okButton);

   }

   /**
    * Only OK and Cancel are toggled; the effect dialogs turn them off while a preview is generated
    * and played.
    */
   public static void setButtonsEnabled(boolean isEnabled) {

      okButton.setEnabled(isEnabled);
      cancelButton.setEnabled(isEnabled);

   }

   static void addDefaultPresets() {

      presetModel.setItems( 

        new String[] { "Last Setup", "Default Setup" });

   }

   /**
    * The panel joins the static center grid and stays there for the next dialog unless
    * removeSettingsPanel takes it out.
    */
   public static JPanel addSettingsPanel(JPanel settingsPanel) {

      settingsPanel.setLayout(new FlowLayout(FlowLayout.LEFT , 5, 5));
      centerPanel.add(settingsPanel);
      return settingsPanel;

   }

   public static JPanel getSettingsPanel() {

      return centerPanel;

   }

   /**
    * Besides removing the panel, it records the dialog's screen position for the next PresetDialog
    * constructor.
    */
   public static void removeSettingsPanel(JPanel panel, JDialog dialog) {

      centerPanel.remove(panel);

      // remember dialog position
      CacheSettingsDialog.presetDialogX = dialog.getBounds().x;
      CacheSettingsDialog.presetDialogY = dialog.getBounds().y;

      panel = null;

   }

   public static void deletePreset(int index, int[] value, String fileName) {

      int entryStart = 0;

      // the first two presets cannot be deleted
      if (index < 2) {
         Toolkit.getDefaultToolkit().beep();
         return;
      }

      try {
         RandomAccessFile file = new RandomAccessFile(fileName, "rw");

         try {
            // Walks over entries from the file start; entryStart is taken at the beginning of the
            // target entry, and after the loop the pointer sits at its end.
            for (int i = 0; i <= index; i++) {
               if (i == index) entryStart = (int)file.getFilePointer();
               if (i >= 2) readString(file);
               for (int j = 0; j < value.length; j++) {
                  file.readInt();
               }
            }

            int entryEnd = (int)file.getFilePointer();
            // Size of the file without the entry. With one int per entry, entry 2 named "ab"
            // starts at 8 and ends at 20 (4-byte length, 4 bytes of chars, 4-byte int), so a
            // 32-byte file becomes 8 + 32 - 20 = 20 bytes.
            int fileSize = (int)(entryStart + file.length() - entryEnd);
            byte[] buffer = new byte[fileSize];

            // Copies the bytes before the entry, then everything after it right behind them, into
            // one buffer.
            file.seek(0);
            file.read(buffer, 0, entryStart);
            file.seek(entryEnd);
            file.read(buffer, entryStart, fileSize - entryStart);
            file.close();

            try {
               // Opening a FileOutputStream truncates the file, so its new contents are exactly
               // the buffer.
               DataOutputStream outFile = new DataOutputStream(
                                          new FileOutputStream(fileName));

               try {
                  outFile.write(buffer, 0, buffer.length);
                  outFile.close();
               } catch (IOException e) {
                  outFile.close();
               }
            } catch (IOException e) { };

         } catch (IOException e) { 
            file.close(); 
         }
      } catch (IOException e) { }; 

      // Reached even when reading or writing failed, so the list is rebuilt from whatever the file
      // now holds.
      loadPresets(value, fileName);

   }

   public static void loadPresets(int[] value, String fileName) {

      int index = 0;
      String nameBuffer = "";

      try {
         DataInputStream inFile = new DataInputStream(
                                  new FileInputStream(fileName));

         try {

	     presetModel.clear();
            addDefaultPresets();

            // Each pass skips one entry while more than 4 bytes remain, reading a name with
            // CacheSettingsDialog.readString from the third entry on; the ints are discarded, so
            // value matters only for its length.
            while (inFile.available() > 4) {
               if (index >= 2) {
                  nameBuffer = CacheSettingsDialog.readString(inFile);
		  presetModel.add(nameBuffer);
               }
               index++;

               for (int j = 0; j < value.length; j++) {
                  inFile.readInt();
               }

            }

            inFile.close();

         } catch (IOException e) { inFile.close(); };

      } catch (IOException e) { };

   }

   /**
    * Returns the same array it was given, filled in place.
    */
   public static int[] loadPreset(int index, int [] value, String fileName) {
        
      try {
         DataInputStream inFile = new DataInputStream(
                                  new FileInputStream(fileName));

         try {

            // Reads each entry up to index into value, so later reads overwrite earlier ones and
            // value ends with entry index; if the file ends early, reading stops at the last int
            // read.
            for (int i = 0; i <= index; i++) {
               if (i >= 2) CacheSettingsDialog.readString(inFile);

               for (int j = 0; j < value.length; j++) {
                  value[j] = inFile.readInt();
               }
            }

            inFile.close();
            
         } catch (IOException e) { 
            inFile.close(); 
         };

      } catch (IOException e) { 

         // no preset file yet: create it with "Last Setup" and "Default Setup"
         try {
            // No preset file yet: it is created holding value twice, as the two built-in entries,
            // and value is returned unchanged.
            DataOutputStream outFile = new DataOutputStream(
                                       new FileOutputStream(fileName));

            try {

               for (int i = 0; i < value.length; i++) {
                  outFile.writeInt(value[i]);
               }

               for (int i = 0; i < value.length; i++) {
                  outFile.writeInt(value[i]);
               }

               outFile.close();
            } catch (IOException f) {
               outFile.close();
            }
         } catch (IOException f) { };
      }

      return value;

   }

   /**
    * Reads a length int and that many 2-byte chars, as writeString writes them; on a read error
    * the characters read so far are returned, so a cut-off name comes back shortened.
    */
   public static String readString(RandomAccessFile inFile) {

      String temp = "";

      try {

         int len = inFile.readInt();

         for (int i = 0; i < len; i++) {
            temp += inFile.readChar();
         }
      } catch (IOException e) { };

      return temp;

   }

   public static void writeString(RandomAccessFile outFile, String s) {

      try {
         // The length counts chars, not bytes: "abc" takes 4 + 6 = 10 bytes.
         outFile.writeInt(s.length());
         if (s.length() > 0) {
            outFile.writeChars(s);
         }
      } catch (IOException e) { };

   }

   public static void savePreset(int[] value, String fileName) {

      String name = (String)JOptionPane.showInputDialog(MainFrame.instance,
						       "Please enter a name!", 
						       "AudioCutter Cinema Mark I",
						       JOptionPane.QUESTION_MESSAGE,
						       null, 
						       null, 
						       "New preset");

		       // A cancelled input dialog returns null and nothing is written.
		       if (name == null) return;

         File file = new File(fileName);
      

      try {

         // Opening in "rw" mode creates the file if it does not exist.
         RandomAccessFile outFile = new RandomAccessFile(fileName, "rw");

         try {
	   try {
	     // Moves the pointer over the whole current length, so the new entry is appended at the
	     // end.
	     outFile.skipBytes((int)file.length());
	   } catch(IOException e) { };

            writeString(outFile, name);
              
            for (int i = 0; i < value.length; i++) {
               outFile.writeInt(value[i]);
            }

            outFile.close();
	    // The name joins the list only after the entry was written and the file closed.
	    presetModel.add(name);
         } catch (IOException e) {
            outFile.close();
         }

      } catch (IOException e) { }

   }

   // put information at "preset" position
   public static void writePreset(int preset,
				  int[] value,
				  String name,
				  String fileName) {

      // Entry 1, the Default Setup, is never overwritten. Entry 0 is written at the file start
      // without a name. From entry 2 on, the name comes before the values, at the offset reached
      // by skipping the earlier entries.
      if (preset == 1) return;

      try {
         RandomAccessFile outFile = new RandomAccessFile(fileName, "rw");
         
         try {

            if (preset > 0) {
               for (int i = 0; i < preset; i++) {
                  if (i >= 2) readString(outFile);
                  for (int j = 0; j < value.length; j++) {
                     outFile.readInt();
                  }
               }
            }
            
            if (preset >= 2) {
               writeString(outFile, name);
            }              
            for (int i = 0; i < value.length; i++) {
               outFile.writeInt(value[i]);
            }

            outFile.close();
         } catch (IOException e) {
            outFile.close();
         }
         
      } catch (IOException e) { };

   }
   
   // mask bits: 1 = preset buttons, 2 = preview, 4 = no presets list
   static String getPresetFile(int mask) {

      // Mask bit 1 enables Add and Delete and bit 2 enables Preview; both effect dialogs pass 3.
      if ((mask & 1) == 0) {
         addButton.setEnabled(false);
         deleteButton.setEnabled(false);
      } else {
         addButton.setEnabled(true);
         deleteButton.setEnabled(true);
      }

      if ((mask & 2) == 0) {
         previewButton.setEnabled(false);
      } else {
         previewButton.setEnabled(true);
      }

      // With bit 4 the list panel is detached from its parent and no preset path is built.
      if ((mask & 4) == 4) {
         if (listPanel.getParent() != null) listPanel.getParent().remove(listPanel);
         return "";
      } else {
         try {
            // The path is taken from the title label, so a PresetDialog must have been constructed
            // first; the URL's path part from ResourceLoader serves as the file name.
            return  ResourceLoader.toUrl("EFFECTS/" + 
				  titleLabel.getText() +
				  ".presets"
				  ).getFile();
               } catch (MalformedURLException e) {

            return ""; 
         }
      }
      
   }

}
