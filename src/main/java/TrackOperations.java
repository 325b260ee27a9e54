/*
 * Sends multi-track commands to the core process over CoreLink's streams, then blocks reading
 * status codes until the core reports success or an error. processStereoPair finds exactly one
 * left and one right track among the active tracks of the current layer. It checks that they
 * overlap and contain any marked range, optionally runs a Preview, and writes the operation, both
 * handles and the mark. addTracks sends the handles of a layer's selected active tracks to be
 * mixed, then removes those tracks from the local list and reloads the track list. Both loops
 * treat code 15 as a progress report whose following integer is divided by 100 before display.
 */
import javax.swing.JOptionPane;

public class TrackOperations
{

  public static void processStereoPair(String processName, int operationType)
  {
    LinkedBuffer leftTrack = null;
    LinkedBuffer rightTrack = null;
    int leftStartHandle = 0;
    int rightStartHandle = 0;
    int leftStartPosition = 0;
    int leftEnd = 0;
    int rightStartPosition = 0;
    int rightEnd = 0;
    MainFrame.instance.repaint();
    // Layer 0 means every layer. A handle of 0 marks a side as not yet found, so a second left
    // track, a second right track or any other active track falls into the error branch.
    for (LinkedBuffer track = MainFrame.trackListHead.next; track != null; track = track.next)
      if (track.active)
        if ((track.layer == MainFrame.currentLayer) || (MainFrame.currentLayer == 0))
          {
            if ((leftStartHandle == 0) && (track.head.value == -1000) && (track.head.group == 0))
              {
                leftStartHandle = track.handle;
                leftStartPosition = track.position;
                leftEnd = track.position+track.count;
                leftTrack = track;
              }
            else if ((rightStartHandle == 0) && (track.head.value == 1000) && (track.head.group == 0))
              {
                rightStartHandle = track.handle;
                rightStartPosition = track.position;
                rightEnd = track.position+track.count;
                rightTrack = track;
              }
            else
              {
                JOptionPane.showConfirmDialog(MainFrame.instance,"This function can process only two tracks representing\na single left and a single right channel!", MainFrame.TITLE,JOptionPane.DEFAULT_OPTION,JOptionPane.ERROR_MESSAGE);
                return;
              }
          }
    // both tracks must overlap, and a marked range (if any) must lie within both of them
    if ((leftStartHandle == 0) || (rightStartHandle == 0) || (rightEnd < leftStartPosition) || (leftEnd < rightStartPosition) || ((MainFrame.waveformView.endPos < rightStartPosition) || (MainFrame.waveformView.endPos < leftStartPosition) || (MainFrame.waveformView.startPos > rightEnd) || (MainFrame.waveformView.startPos > leftEnd)) && ((MainFrame.waveformView.startPos >= 0) || (MainFrame.waveformView.endPos >= 0)))
      {
        // For example, a left track spanning 0 to 1000 and a right track spanning 500 to 1500 pass
        // with no mark (both ends negative). A mark starting at 1200 is rejected because it begins
        // after the left track ends.
        JOptionPane.showConfirmDialog(MainFrame.instance,"This function requires overlapping (marked) tracks\nrepresenting a single left and a single right channel!", MainFrame.TITLE,JOptionPane.DEFAULT_OPTION,JOptionPane.ERROR_MESSAGE);
        return;
      }
    if (operationType == 167772169)
      {
        // Only this operation code asks for a preview; declining it returns before anything is
        // written to the core.
        Preview.show();
        if (!Preview.accepted)
          return;
      }
    MainFrame.instance.invalidate();
    MainFrame.instance.validate();
    MainFrame.instance.repaint();
    // The core receives the operation, left handle, right handle, mark start and mark end in this
    // order; the casts truncate the mark positions to int.
    StreamIo.writeInt(CoreLink.coreOutput,operationType);
    StreamIo.writeInt(CoreLink.coreOutput,leftStartHandle);
    StreamIo.writeInt(CoreLink.coreOutput,rightStartHandle);
    StreamIo.writeInt(CoreLink.coreOutput,(int)MainFrame.waveformView.startPos);
    StreamIo.writeInt(CoreLink.coreOutput,(int)MainFrame.waveformView.endPos);
    if (operationType == 167772169)
      {
        // The preview values follow as a count and then each value in turn.
        StreamIo.writeInt(CoreLink.coreOutput,Preview.baseValues.length);
        for (int i = 0; i < Preview.baseValues.length; i++)
          StreamIo.writeInt(CoreLink.coreOutput,Preview.baseValues[i]);
      }
    StreamIo.flushQuietly(CoreLink.coreOutput);
    // core replies: 1 = done, 15 = progress value follows, anything else is an error
    while (true)
      {
        int returnCode = StreamIo.readInt(CoreLink.coreInput);
        if (returnCode == 1)
          break;
        if (returnCode == 15)
          ProgressDialog.updateProgress(processName,StreamIo.readInt(CoreLink.coreInput)/100);
        else if (returnCode == 12)
          {
            // Codes 12, 2 and 3 each show their own message, hide the progress dialog and return
            // without touching the tracks.
            CoreLink.showTrackLimitError();
            ProgressDialog.hideProgress();
            return;
          }
        else if (returnCode == 2)
          {
            CoreLink.showGenericError();
            ProgressDialog.hideProgress();
            return;
          }
        else if (returnCode == 3)
          {
            CoreLink.showOutOfMemoryError();
            ProgressDialog.hideProgress();
            return;
          }
        else if (returnCode != 1)
          {
            CoreLink.showCoreError("LROp",returnCode);
            ProgressDialog.hideProgress();
            return;
          }
      }
    // After this operation the track list is reloaded from the core.
    if (operationType == 167772163)
      CoreLink.readTrackList("Decoded",true);
    try
    {
      leftTrack.fetched = false;
      leftTrack.used = leftTrack.viewStart = leftTrack.fetchedZoom = 0;
      rightTrack.fetched = false;
      rightTrack.used = rightTrack.viewStart = rightTrack.fetchedZoom = 0;
    }
    catch (NullPointerException e)
    {
    }
    ProgressDialog.hideProgress();
    MainFrame.refreshView();
  }

  public static void addTracks(int layer)
  {
    MainFrame.instance.repaint();
    int trackCount = 0;
    for (LinkedBuffer track = MainFrame.trackListHead.next; track != null; track = track.next)
      if (((track.layer == layer) || (layer == 0)) && track.selected && track.active)
        trackCount++;
    // If fewer than two tracks match, nothing is sent. The count is capped at 250 before it is
    // written.
    if (trackCount < 2)
      return;
    if (trackCount > 250)
      trackCount = 250;
    StreamIo.writeInt(CoreLink.coreOutput,167772170);
    StreamIo.writeInt(CoreLink.coreOutput,trackCount);
    // Handles are sent in list order, using the same layer, selected and active test as the count.
    for (LinkedBuffer track = MainFrame.trackListHead.next; track != null; track = track.next)
      if (((track.layer == layer) || (layer == 0)) && (track.selected) && (track.active))
        StreamIo.writeInt(CoreLink.coreOutput,track.handle);
    StreamIo.flushQuietly(CoreLink.coreOutput);
    while (true)
      {
        int returnCode = StreamIo.readInt(CoreLink.coreInput);
        if (returnCode == 1)
          break;
        if (returnCode == 15)
          ProgressDialog.updateProgress("Add tracks together",StreamIo.readInt(CoreLink.coreInput)/100);
        else if (returnCode == 2)
          {
            CoreLink.showGenericError();
            ProgressDialog.hideProgress();
            return;
          }
        else if (returnCode == 3)
          {
            CoreLink.showOutOfMemoryError();
            ProgressDialog.hideProgress();
            return;
          }
        else if (returnCode != 1)
          {
            CoreLink.showCoreError("AddChn",returnCode);
            ProgressDialog.hideProgress();
            return;
          }
      }
    // On success, the zoom and track totals drop by the number mixed, the source tracks are
    // unlinked locally, and readTrackList fetches the result.
    MainFrame.verticalZoom -= trackCount;
    MainFrame.trackCount -= trackCount;
    for (LinkedBuffer track = MainFrame.trackListHead.next; track != null; track = track.next)
      if (((track.layer == layer) || (layer == 0)) && track.selected && track.active)
        track.unlink();
    CoreLink.readTrackList("Mixed",true);
    ProgressDialog.hideProgress();
    MainFrame.refreshView();
  }

}
