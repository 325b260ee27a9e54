/*
 * Shows native AWT open and save dialogs near the main window and reports the outcome through
 * static fields. A caller invokes a show method, which blocks while the modal dialog is up, and
 * then reads accepted and, if it is true, savedPath or loadedPath. The last directory and file are
 * kept separately for loading and for saving, and each is preloaded into the next dialog of that
 * kind.
 */
import java.awt.FileDialog;
import java.awt.Toolkit;

import javax.swing.JFrame;

public class FileDialogs
{
	// Last directories and files chosen
	static String loadDirectory = "";
	static String loadFile = "";
	static String saveDirectory = "";
	static String saveFile = "";
	static FileDialog dialog;
	public static String savedPath;
	public static String loadedPath;
	/**
	 * Set to false when the user cancels, because FileDialog then returns a null file; an
	 * exception leaves this flag and both paths unchanged.
	 */
	public static boolean accepted;


	// Displays a save dialog
	public static void showSaveDialog(String instructions, JFrame parent)
	{
		try
		{
			dialog = new FileDialog(parent, instructions, FileDialog.SAVE);
			dialog.setBounds(MainFrame.instance.getBounds().x + 10, 
				MainFrame.instance.getBounds().y + 10, 
				350, 
				450);
			dialog.setDirectory(saveDirectory); // last one choosen
			dialog.setFile(saveFile); // last one choosen
			dialog.setVisible(true);
			if(dialog.getFile() == null) accepted = false;
			else
			{
				MainFrame.instance.repaint();
				accepted = true;
				saveDirectory = dialog.getDirectory();
				saveFile = dialog.getFile();
				savedPath = saveDirectory + saveFile;
			}
		} catch (Exception e)
		{
			Toolkit.getDefaultToolkit().beep();
		}
	}

	// Load a sample
	public static void showLoadDialog(JFrame parent)
	{
		showFileDialog("Load Sample", parent);
	}

	// Displays a load dialog
	public static void showFileDialog(String instructions, JFrame parent)
	{
		try
		{
			dialog = new FileDialog(parent, instructions, FileDialog.LOAD);
			dialog.setBounds(MainFrame.instance.getBounds().x + 10, MainFrame.instance.getBounds().y + 10, 350, 450);

			// Narrows the width from 350 to 300 and keeps the position set just above.
			dialog.setSize(300, 450);

			dialog.setDirectory(loadDirectory); // last one used
			dialog.setFile(loadFile);
			dialog.setVisible(true);
			if(dialog.getFile() == null) accepted = false;
			else
			{
				MainFrame.instance.repaint();
				accepted = true;
				loadDirectory = dialog.getDirectory();
				loadFile = dialog.getFile();
				loadedPath = loadDirectory + loadFile;
			}
		} catch (Exception e)
		{
			Toolkit.getDefaultToolkit().beep();
		}
	}
}
