// set/clear Undo menu item caption & perform undo
public class UndoRedo 
{
	static String undoLabel;
	static String redoLabel;

	// resets the Undo menu item caption to "Undo" and disables it
	public static void resetUndoLabel()
	{
		MainFrame.instance.undoItem.setText("Undo");
		MainFrame.instance.undoItem.setEnabled(false);
	}

	// enables the Undo menu item with captions for the named edit
	public static void setEditName(String name)
	{
		StreamIo.writeInt(CoreLink.coreOutput, 44);
		StreamIo.flushQuietly(CoreLink.coreOutput);

		undoLabel = "Undo " + name;
		redoLabel = "Redo " + name;
		MainFrame.instance.undoItem.setText(undoLabel);
		MainFrame.instance.undoItem.setEnabled(true);
	}

	// swap caption when performing an undo
	public static void performUndo()
	{
		// do the actual UNDO...

		// the CORE will multiplex multiple requests & return
		// 0 terminated commands indicating succesful UNDO, so we may have multiple tracks
		// to undo for a single undo request (think Global/Amplitude command)
		StreamIo.writeInt(CoreLink.coreOutput, 43);
		StreamIo.flushQuietly(CoreLink.coreOutput);

		int err = StreamIo.readInt(CoreLink.coreInput);

		switch(err)
		{
			// do UNDO on all tracks eligible for UNDO
			case 1:
			{
				int trackID;

				do
				{
					// read the Tag of the affected track,
					// make sure it's one we are viewing --
					// the undo of a grossly out-of-view editing
					// operation should not affect the current view.
					trackID = StreamIo.readInt(CoreLink.coreInput);

					// TODO: perhaps we should auto-switch to a track that is being undone...
					LinkedBuffer lb = findTrack(trackID);

					if(lb != null) lb.reset();

				} while(trackID != 0);

				MainFrame.refreshView();
				break;
			}

			case 2:
			{
				CoreLink.showOutOfMemoryError();
				return;
			}

			case 3:
			{
				CoreLink.showGenericError();
				return;
			}

			default:
			{
				CoreLink.showCoreError("UNDO.Perform()", err);
				return;
			}
		}

		// after a done undo, change label to represent what has happened (Undo or Redo available).
		if(MainFrame.instance.undoItem.getText() == redoLabel) MainFrame.instance.undoItem.setText(undoLabel);
		else MainFrame.instance.undoItem.setText(redoLabel);
	}

	// returns the first LinkedBuffer with matching tag, or null if none found
	public static LinkedBuffer findTrack(int tag)
	{

		LinkedBuffer lb = MainFrame.trackListHead;
		while(lb != null && lb.handle != tag) lb = lb.next;
		return lb;
	}

}
