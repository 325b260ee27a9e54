import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import javax.swing.JOptionPane;

public class CoreLink
{
    public static Process coreProcess;
    public static Thread commThread;
    public static byte status;
    public static int[] clipHandles;
    public static int clipCount;
    public static int tryNr;
    static InputStream coreInput;
    static OutputStream coreOutput;
    String trName;

    static boolean readInitData() { // ret: false = failed
        AudioSettings.deviceFlags = (short)StreamIo.readByte(coreInput);
        if (AudioSettings.deviceFlags < 0) return false;

        for(int index = 0; index < 7; index++) {
            AudioSettings.hwCapsMask[index] = StreamIo.readInt(coreInput);
            AudioSettings.userCapsMask[index] = StreamIo.readInt(coreInput);
            AudioSettings.playbackDeviceNames[index] = StreamIo.readString(coreInput);
            AudioSettings.recordCapsMask[index] = StreamIo.readInt(coreInput);
            AudioSettings.highMasks[index] = StreamIo.readInt(coreInput);
            AudioSettings.recordDeviceNames[index] = StreamIo.readString(coreInput);
        }

        String cachePath = StreamIo.readString(coreInput);
        if(CacheSettingsDialog.cachePath == "") CacheSettingsDialog.cachePath = cachePath;
        StreamIo.writeString(coreOutput, CacheSettingsDialog.cachePath);

        if(AudioSettings.hwCapsMask[0] == -1) {
            JOptionPane.showConfirmDialog(MainFrame.instance,
                                          "Internal Comm-error # 0x01",
                                          "AudioCutter Cinema Mark I",
                                          JOptionPane.DEFAULT_OPTION,
                                          JOptionPane.ERROR_MESSAGE);
            MainFrame.confirmExit();
        }

        if(!AudioSettings.validateSettings()) MainFrame.confirmExit();
        return true;
    }

    public static void shutdown()
    {
        if(coreOutput != null) {
            try {
                StreamIo.writeInt(coreOutput, 12246191);
                StreamIo.flushQuietly(coreOutput);
                while(StreamIo.readInt(coreInput) != 1);
                coreInput.close();
                coreOutput.close();
            } catch(IOException | UncheckedIOException e) {
            }
        }
    }

    public static void openAudioDevice()
    {
        int status;
        do {
            StreamIo.writeInt(coreOutput, 4); // send open-command
            StreamIo.writeInt(coreOutput, AudioSettings.selectedDevice);
            StreamIo.writeInt(coreOutput, AudioSettings.hwSettings[AudioSettings.selectedDevice]);
            StreamIo.writeInt(coreOutput, AudioSettings.userSettings[AudioSettings.selectedDevice]);
            StreamIo.writeInt(coreOutput, CacheSettingsDialog.waveGraphStyle);
            if((CacheSettingsDialog.cacheFlags & 1) == 1) {
                StreamIo.writeInt(coreOutput, CacheSettingsDialog.cacheThresholdMB);
            }
            else StreamIo.writeInt(coreOutput, 2100);
            StreamIo.flushQuietly(coreOutput);

            status = StreamIo.readInt(coreInput);
            if (status != 1)
            {
                if (status == 27) showDeviceBusyError();
                else {
                     JOptionPane.showConfirmDialog(MainFrame.instance,
                                                   "Audio-hardware couldn't be initialized and opened with specified values!"
                                                   + "\nThis could be caused by a hardware- or driver-problem."
                                                   + "\nPlease try an other audio-output configuration.",
                                                   "AudioCutter Cinema Mark I",
                                                   JOptionPane.DEFAULT_OPTION,
                                                   JOptionPane.ERROR_MESSAGE);
                }
                CacheSettingsDialog.showConfigDialog();
                if (!CacheSettingsDialog.accepted) MainFrame.confirmExit();
            }
        } while(status != 1);

        StreamIo.drain(coreInput);
    }

    public static void startCore()
    {
        try {
            // this path must point to the binary file of AudioCutter-core!
            // change this string to match your configuration!
            coreProcess = Runtime.getRuntime().exec("/usr/local/audiocutter/audiocutter");
        }
        catch (IOException e1) {
            try { // it wasn't found
                // this path must point to the binary file of AudioCutter-core!
                // change this string to match your configuration!
                coreProcess = Runtime.getRuntime().exec("/root/audiocutter/audiocutter/audiocutter");
            }
            catch (IOException e2) {
                try { // is is somewhere in the same directory?
                    coreProcess = Runtime.getRuntime().exec("AudioCutter.bin");
                }
                catch (IOException e3) { // not found
                    JOptionPane.showConfirmDialog(MainFrame.instance,
                                                  "Can't find AudioCutter-core!\n",
                                                  "AudioCutter Cinema Mark I",
                                                  JOptionPane.DEFAULT_OPTION,
                                                  JOptionPane.ERROR_MESSAGE);
                    MainFrame.confirmExit();
                }
            }
        }

        coreInput = coreProcess.getInputStream();
        coreOutput = coreProcess.getOutputStream();

        commThread = Thread.currentThread();
        commThread.setPriority(Thread.MAX_PRIORITY);

        if (!readInitData())
        {
            JOptionPane.showConfirmDialog(MainFrame.instance,
                                          "Internal Comm-error # 0x03",
                                          "AudioCutter Cinema Mark I",
                                          JOptionPane.DEFAULT_OPTION,
                                          JOptionPane.ERROR_MESSAGE);
            MainFrame.confirmExit();
        }
        openAudioDevice();
    }

    static void showCoreError(String functionName, int errorCode)
    {
        // functionName = name-string of function casued error
        // errorCode = status-value
        if (errorCode == 4)
        {
            JOptionPane.showConfirmDialog(MainFrame.instance,
                                          functionName + ": An internal program error occured in core!"
                                          + "\nPlease send a bugreport to Sample Soft",
                                          "AudioCutter Cinema Mark I",
                                          JOptionPane.DEFAULT_OPTION,
                                          JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            JOptionPane.showConfirmDialog(MainFrame.instance,
                                          functionName + ": An error occured - Comm-error # " + errorCode,
                                          "AudioCutter Cinema Mark I",
                                          JOptionPane.DEFAULT_OPTION,
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    static void showDemoRestriction()
    {
        JOptionPane.showConfirmDialog(MainFrame.instance,
                                      "AudioCutter Cinema Mark I" +
                                      " Demoversion:\n" +
                                          " This operation isn't possible!",
                                      "AudioCutter Cinema Mark I",
                                      JOptionPane.DEFAULT_OPTION,
                                      JOptionPane.ERROR_MESSAGE);
    }

    static void showTrackLimitError()
    {
        JOptionPane.showConfirmDialog(MainFrame.instance,
                                      "Maximum number of tracks reached!"
                                      + "\nThis version doesn't supports more tracks than the loaded number."
                                      + "\nOperation failed.",
                                      "AudioCutter Cinema Mark I",
                                      JOptionPane.DEFAULT_OPTION,
                                      JOptionPane.ERROR_MESSAGE);
    }

    static void showDeviceBusyError()
    {
        JOptionPane.showConfirmDialog(MainFrame.instance,
                                      "Can't access the audio device"
                                      + " because it is used by an other program!"
                                      + "\nOperation failed.",
                                      "AudioCutter Cinema Mark I",
                                      JOptionPane.DEFAULT_OPTION,
                                      JOptionPane.ERROR_MESSAGE);
    }

    static void showOutOfMemoryError()
    {
        JOptionPane.showConfirmDialog(MainFrame.instance,
                                      "Not enough memory available!"
                                      + "\nOperation failed.",
                                      "AudioCutter Cinema Mark I",
                                      JOptionPane.DEFAULT_OPTION,
                                      JOptionPane.ERROR_MESSAGE);
    }

    static void showSampleResolutionError()
    {
        JOptionPane.showConfirmDialog(MainFrame.instance,
                                      "Sample resolution isn't supported yet!"
                                      + "\nOperation failed.",
                                      "AudioCutter Cinema Mark I",
                                      JOptionPane.DEFAULT_OPTION,
                                      JOptionPane.ERROR_MESSAGE);
    }

    static void showChannelError()
    {
        JOptionPane.showConfirmDialog(MainFrame.instance,
                                      "Illegal number of channels found!"
                                      + "\nOperation failed.",
                                      "AudioCutter Cinema Mark I",
                                      JOptionPane.DEFAULT_OPTION,
                                      JOptionPane.ERROR_MESSAGE);
    }

    static void showMarkTooSmallError()
    {
        JOptionPane.showConfirmDialog(MainFrame.instance,
                                      "Size of marked area is too small!"
                                      + "\nOperation failed.",
                                      "AudioCutter Cinema Mark I",
                                      JOptionPane.DEFAULT_OPTION,
                                      JOptionPane.ERROR_MESSAGE);
    }

    static void showGenericError()
    {
        JOptionPane.showConfirmDialog(MainFrame.instance,
                                      "An error occured!"
                                      + "\nOperation failed.",
                                      "AudioCutter Cinema Mark I",
                                      JOptionPane.DEFAULT_OPTION,
                                      JOptionPane.ERROR_MESSAGE);
    }

    public static int generatePreview(int previewMode, int values[])
    {
        StreamIo.writeInt(coreOutput, 0x23);
        StreamIo.writeInt(coreOutput, previewMode);
        if(values != null) {
            StreamIo.writeInt(coreOutput, values.length);
            for(int i = 0; i < values.length; i++) StreamIo.writeInt(coreOutput, values[i]);
        }
        StreamIo.flushQuietly(coreOutput);

        int status;
        do {
            status = StreamIo.readInt(coreInput);
            if(status == 3) {
                showOutOfMemoryError();
                ProgressDialog.hideProgress();
                return 1;
            }

            if(status == 15) {
                ProgressDialog.updateProgress("Generating preview...", StreamIo.readInt(coreInput)/100);
            }
            else if(status != 1) {
                showGenericError();
                ProgressDialog.hideProgress();
                return status;
            }
        } while(status != 1);

        ProgressDialog.hideProgress();

        return status;
    }

    public static void playPreview()
    {
        StreamIo.writeInt(coreOutput, 0x24);
        StreamIo.writeInt(coreOutput, AudioSettings.userSettings[AudioSettings.selectedDevice]);
        int status;
        do {
            status = StreamIo.readInt(coreInput);
            if(status == 15) StreamIo.readInt(coreInput);
        } while(status == 15);

        if (status == 27) showDeviceBusyError();
    }

    public static void applyEffect(int executeID, int[] editValues, boolean updateData)
    {
        MainFrame.instance.repaint();

        int startFrame;
        int endFrame;

        if((executeID != 0x18000006) || ((MainFrame.waveformView.startPos >= 0)
                                     && ((int)MainFrame.waveformView.endPos >= 0)))
        {
            startFrame = (int)MainFrame.waveformView.startPos;
            endFrame = (int)MainFrame.waveformView.endPos;
        }
        else {
            startFrame = 0;
            endFrame = 0;
            LinkedBuffer tempTrack = MainFrame.trackListHead.next;
            while(tempTrack != null) {
                if(tempTrack.active && ((tempTrack.layer == MainFrame.currentLayer) || (MainFrame.currentLayer == 0)) && (tempTrack.count + tempTrack.position > endFrame)) {
                    endFrame = tempTrack.count + tempTrack.position;
                }
                tempTrack = tempTrack.next;
            }
        }

        LinkedBuffer currentTrack = MainFrame.trackListHead.next;
        while((currentTrack != null) && (currentTrack.next != null)) currentTrack = currentTrack.next;

        while((currentTrack != null) || (executeID == 0x0A000005))
        {
            String progressText;
            if(executeID == 0x0A000005) progressText = "Create Tones";
            else if(executeID == 0x0A000006) progressText = "Encoding Tracks";
            else progressText = currentTrack.name;

            if ((executeID== 0x0A000005 || executeID == 0x0A000006) || (currentTrack.active && (currentTrack.layer == MainFrame.currentLayer || MainFrame.currentLayer == 0)))
            {
                StreamIo.drain(coreInput);
                StreamIo.writeInt(coreOutput, executeID);
                if ((executeID != 0x0A000005) && (executeID != 0x0A000006)) StreamIo.writeInt(coreOutput, currentTrack.handle);
                else StreamIo.writeInt(coreOutput, MainFrame.currentLayer);

                StreamIo.writeInt(coreOutput, startFrame);
                StreamIo.writeInt(coreOutput, endFrame);
                StreamIo.writeInt(coreOutput, editValues.length);

                for(int index = 0; index < editValues.length; index++) StreamIo.writeInt(coreOutput, editValues[index]);
                int status;
                do {
                    status = StreamIo.readInt(coreInput);
                    if(status == 1) {
                        if((executeID != 0x0A000005) && (executeID != 0x0A000001) && (executeID != 0x0A00000E)) currentTrack.reset();

                        if(executeID == 0x0A000001) readTrackList("Echo", true);
                        else if(executeID == 0x0A00000E) readTrackList("Hall", true);
                        else {
                            int newLength;
                            if(executeID == 0x0A000006)
                            {
                                LinkedBuffer tempTrack = MainFrame.trackListHead.next;
                                while(tempTrack != null)
                                {
                                    if((tempTrack.layer == MainFrame.currentLayer || MainFrame.currentLayer == 0) &&  ((editValues[0] & 0x1000) != 0))
                                    {
                                        LinkedBuffer trackToRemove = tempTrack;
                                        tempTrack = tempTrack.next;
                                        trackToRemove.unlink();
                                        MainFrame.trackCount--;
                                        MainFrame.verticalZoom--;
                                    } else tempTrack = tempTrack.next;
                                }
                                readTrackList("Encoded", true);
                                MainFrame.refreshView();
                                return;
                            }
                            if(executeID == 0x0A000005) {
                                readTrackList("Tones", true);
                                if(updateData) MainFrame.refreshView();
                                return;
                            }
                            else newLength = StreamIo.readInt(coreInput);
                            if(newLength != currentTrack.count) {
                                if(MainFrame.waveformView.endPos > -1) MainFrame.waveformView.endPos = endFrame - (currentTrack.count - newLength);
                                if(MainFrame.waveformView.endPos < -1) MainFrame.waveformView.endPos = -1;
                                currentTrack.count = newLength;
                            }
                        }
                    }
                    else if (status == 15) ProgressDialog.updateProgress(progressText, StreamIo.readInt(coreInput)/100);
                    else
                    {
                        if (status == 14) showMarkTooSmallError();
                        else if (status == 12)
                        {
                            showTrackLimitError();
                            ProgressDialog.hideProgress();
                            MainFrame.refreshView();
                            return;
                        }
                        else if (status == 2) showGenericError();
                        else if (status == 3) showOutOfMemoryError();
                        else if (status != 1)
                        {
                            showCoreError("DoSimpleParaFX", status);
                            ProgressDialog.hideProgress();
                            return;
                        }

                        ProgressDialog.hideProgress();
                        return;
                    }
                } while(status != 1);
            }
            if (executeID != 0x0A000005) currentTrack = currentTrack.prev;
        }
        ProgressDialog.hideProgress();
        if(updateData) MainFrame.refreshView();
    }

    public static boolean applyEffectToTrack(int executeID, int[] editValues, LinkedBuffer currentTrack, boolean updateData)
    {
        MainFrame.waveformView.paintImmediately(MainFrame.waveformView.getBounds());
        MainFrame.instance.repaint();

        StreamIo.drain(coreInput);
        StreamIo.writeInt(coreOutput, executeID);
        StreamIo.writeInt(coreOutput, currentTrack.handle);
        StreamIo.writeInt(coreOutput, (int)MainFrame.waveformView.startPos);
        StreamIo.writeInt(coreOutput, (int)MainFrame.waveformView.endPos);

        if(editValues != null) {
            StreamIo.writeInt(coreOutput, editValues.length);
            for(int index = 0; index < editValues.length; index++) {
                StreamIo.writeInt(coreOutput, editValues[index]);
            }
        }

        int status;
        do {
            status = StreamIo.readInt(coreInput);
            if(status == 1) {
                currentTrack.reset();
                if(executeID == 0x10000003) {
                    LinkedBuffer trackToReset = MainFrame.trackListHead;
                    while(trackToReset != null) trackToReset = trackToReset.reset();
                    return false;
                }
                int newLength = StreamIo.readInt(coreInput);
                if(newLength != currentTrack.count) {
                    if(MainFrame.waveformView.endPos > -1) {
                        MainFrame.waveformView.endPos -= currentTrack.count - newLength;
                    }
                    if(MainFrame.waveformView.endPos < -1) MainFrame.waveformView.endPos = -1;
                    currentTrack.count = newLength;
                }
            } else if(status == 15) {
                ProgressDialog.updateProgress(currentTrack.name, StreamIo.readInt(coreInput)/100);
            } else {
                if(status == 2) showGenericError();
                else if(status == 3) showOutOfMemoryError();
                else if(status != 1) {
                    showCoreError("DoSingleTrackFX", status);
                    ProgressDialog.hideProgress();
                    return false;
                }
                ProgressDialog.hideProgress();
                return false;
            }
        } while(status != 1);

        if(updateData) {
            ProgressDialog.hideProgress();
            MainFrame.refreshView();
        }
        return true;
    }

    public static void applyEffectToAllTracks(int executeID, boolean updateView)
    {
        MainFrame.waveformView.paintImmediately(MainFrame.waveformView.getBounds());
        MainFrame.instance.repaint();

        LinkedBuffer currentTrack = MainFrame.trackListHead.next;
        while(currentTrack != null) {
            if(currentTrack.active && ((currentTrack.layer == MainFrame.currentLayer) || (MainFrame.currentLayer == 0))) {
                if(!applyEffectToTrack(executeID, null, currentTrack, false)) return;
            }
            currentTrack = currentTrack.next;
        }
        ProgressDialog.hideProgress();
        if(updateView) MainFrame.refreshView();
    }

    public static void removeTrack(int trackHandle)
    {
        StreamIo.writeInt(coreOutput, 0x15);
        StreamIo.writeInt(coreOutput, trackHandle);
        StreamIo.flushQuietly(coreOutput);
        StreamIo.readInt(coreInput);
    }

    public static void playSelection(int startFrame, int endFrame)
    {
        int response = 0;
        MainFrame.waveformView.cursor = -1; // -> stop-cusor
        StreamIo.drain(coreInput);
        StreamIo.writeInt(coreOutput, 2); // send play-msg.
        StreamIo.writeInt(coreOutput, AudioSettings.userSettings[AudioSettings.selectedDevice]);
        StreamIo.writeInt(coreOutput, MainFrame.currentLayer);
        StreamIo.writeInt(coreOutput, startFrame);
        StreamIo.writeInt(coreOutput, endFrame);
        StreamIo.flushQuietly(coreOutput);
        do {
            response = StreamIo.readInt(coreInput);
            if (response == 15) ProgressDialog.updateProgress("", StreamIo.readInt(coreInput)/100);
            else if (response == 16) ProgressDialog.updateProgress("Creating positiondata...", 0);
            else if (response == 17) ProgressDialog.updateProgress("Encoding sounddata...", 50);
            else if (response == 1) {
                ProgressDialog.updateProgress("Done!", 100);
                ProgressDialog.hideProgress();
            }
            else if (response != 1)
            {
                if (response == 3) showOutOfMemoryError();
                else if (response == 2) showCoreError("StartPlay", 7);
                else if (response == 10)
                {
                    JOptionPane.showConfirmDialog(MainFrame.instance,
                                                  "Internal Error!"
                                                  + "\nReplay of an empty layer failed.",
                                                  "AudioCutter Cinema Mark I",
                                                  JOptionPane.DEFAULT_OPTION,
                                                  JOptionPane.ERROR_MESSAGE);
                }
                else if (response == 27) showDeviceBusyError();
                ProgressDialog.hideProgress();
                return;
            }
        } while (response != 1);
        if (response == 1) {
            while(!MainFrame.instance.refreshTimer.isRunning()) MainFrame.instance.refreshTimer.start();
        }
    }

    public static boolean setSoundPosition(int trackHandle, SortedNode currentNode)
    {
        StreamIo.writeInt(coreOutput, 0x13);
        StreamIo.writeInt(coreOutput, trackHandle);
        StreamIo.writeInt(coreOutput, currentNode.value);
        StreamIo.writeInt(coreOutput, currentNode.group);
        StreamIo.writeInt(coreOutput, currentNode.priority);
        StreamIo.flushQuietly(coreOutput);
        int status = StreamIo.readInt(coreInput);
        if (status == 1) return true;
        else if (status == 3) showOutOfMemoryError();
        else if (status == 2) showCoreError("SetSndPos", 6);
        return false;
    }

    public static void clearSoundPositions(int trackHandle)
    {
        StreamIo.writeInt(coreOutput, 0x17);
        StreamIo.writeInt(coreOutput, trackHandle);
        StreamIo.flushQuietly(coreOutput);
    }

    public static void removeSoundPosition(int trackHandle, SortedNode currentNode)
    {
        StreamIo.writeInt(coreOutput, 0x14);
        StreamIo.writeInt(coreOutput, trackHandle);
        StreamIo.writeInt(coreOutput, currentNode.priority);
        StreamIo.flushQuietly(coreOutput);
    }

    public static void updateChannelData(LinkedBuffer currentTrack, int startFrame, int stepFrame, int frameNr)
    {
        if (currentTrack.fetchedZoom == MainFrame.zoomLevel)
        {
            if(currentTrack.viewStart == startFrame - 1) return;
            if(currentTrack.viewStart > startFrame - 1)
            {
                if ((currentTrack.viewStart - (startFrame - 1)) / stepFrame <= currentTrack.bufferOffset)
                {
                    currentTrack.bufferOffset -= (currentTrack.viewStart - (startFrame - 1)) / stepFrame;
                    currentTrack.viewStart = startFrame - 1;
                    if (currentTrack.viewStart < 0) currentTrack.bufferOffset = 0;
                    return;
                }
                else
                {
                    currentTrack.bufferOffset = 2000 - (frameNr + 1);
                    currentTrack.viewStart = startFrame;
                    if (currentTrack.viewStart < 0) currentTrack.bufferOffset = 0;
                }
            }
            else if(currentTrack.viewStart < startFrame - 1)
            {
                currentTrack.bufferOffset += (startFrame - 1 - currentTrack.viewStart) / stepFrame;
                currentTrack.viewStart = startFrame - 1;
                if(currentTrack.viewStart < 0) currentTrack.bufferOffset = 0;
                if((currentTrack.used - currentTrack.bufferOffset) >= frameNr) return;
            }
            else currentTrack.bufferOffset = 0;
        }

        currentTrack.bufferOffset = 0;
        if(currentTrack.count <= 0) return;

        StreamIo.drain(coreInput);
        StreamIo.writeInt(coreOutput, 0x12);
        StreamIo.writeInt(coreOutput, currentTrack.handle);
        StreamIo.writeInt(coreOutput, startFrame);
        StreamIo.writeInt(coreOutput, stepFrame);
        StreamIo.writeInt(coreOutput, 2000);
        StreamIo.flushQuietly(coreOutput);

        int status = StreamIo.readInt(coreInput);
        if (status == 4 || status == 2)
        {
            showCoreError("GetChnData", status);
            StreamIo.drain(coreInput);
            currentTrack.used = frameNr;
            currentTrack.fetchedZoom = MainFrame.zoomLevel;
            currentTrack.viewStart = startFrame - 1;
            if (currentTrack.viewStart < 0) currentTrack.bufferOffset = 0;
            currentTrack.fetched = true;
            return;
        }

        if (status != 1)
        {
            StreamIo.drain(coreInput);
            return;
        }

        currentTrack.code = (byte)StreamIo.readInt(coreInput);
        currentTrack.position = StreamIo.readInt(coreInput); // actuell offset
        int bytesRead = StreamIo.readInt(coreInput); // length of data
        currentTrack.used = bytesRead;
        currentTrack.fetchedZoom = MainFrame.zoomLevel;
        currentTrack.viewStart = startFrame - 1;
        if (currentTrack.viewStart < 0) currentTrack.bufferOffset = 0;
        try {
            for (int index = 0; index < bytesRead; index++) // receive data
            {
                currentTrack.buffer[index] = (byte)StreamIo.readByte(coreInput);
            }
        } catch (Exception e) {
            StreamIo.drain(coreInput);
        }
        currentTrack.fetched = true;
        StreamIo.drain(coreInput); // drain remaining data
    }

    public static void createNewTrack()
    {
        int defaultSize = MainFrame.maxSampleLength;
        if(defaultSize <= 0) {
            defaultSize = 64000;
        } else if(defaultSize < 640) {
            defaultSize = 640;
        }

        String trackName = (String)JOptionPane.showInputDialog(MainFrame.instance,
                                                               "Please enter a name for the new track!",
                                                               "AudioCutter Cinema Mark I",
                                                               JOptionPane.QUESTION_MESSAGE,
                                                               null,
                                                               null,
                                                               "New Track");
        if(trackName == null) return;

        StreamIo.drain(coreInput);
        StreamIo.writeInt(coreOutput, 0x16);
        StreamIo.writeInt(coreOutput, defaultSize);
        StreamIo.writeInt(coreOutput, MainFrame.currentLayer);
        StreamIo.flushQuietly(coreOutput);
        int status = StreamIo.readInt(coreInput);
        if (status == 2) showGenericError();
        else if (status == 12) showTrackLimitError();
        else if (status == 3) showOutOfMemoryError();
        else if (status != 1)
        {
            showCoreError("CreateNewTrk", status);
            return;
        }

        if (status == 1)
        {
            readTrackList(trackName, false);
            MainFrame.refreshView();
        }
    }

    public static boolean readTrackList(String trackTitle, boolean useProgressDialog)
    {
        String title = "";

        if(useProgressDialog) ProgressDialog.updateProgress("Doing waveform...", 100);

        String copyright = "";
        for (int index = 0; index < 20; index++) copyright += (char)StreamIo.readByte(coreInput);

        if ((copyright != null) && (copyright.charAt(0) != '\u0000') && (copyright.length() > 3)) {
            JOptionPane.showConfirmDialog(MainFrame.instance,
                                          "Hidden copyright found:\n" + copyright,
                                          "AudioCutter Cinema Mark I",
                                          JOptionPane.DEFAULT_OPTION,
                                          JOptionPane.INFORMATION_MESSAGE);
        }

        int sampleFreq = StreamIo.readInt(coreInput);
        if (MainFrame.trackListHead.next == null) MainFrame.sampleRate = sampleFreq;

        int trackCount = StreamIo.readInt(coreInput);
        MainFrame.verticalZoom += trackCount;
        MainFrame.trackCount += trackCount;

        for (int index = 0; index < trackCount; index++) {
            int status;
            do {
                status = StreamIo.readInt(coreInput);
                if (status == 15) ProgressDialog.updateProgress("", StreamIo.readInt(coreInput)/100);
                else if ((status != 8) && (status != 1)) {
                    // the tracks not sent are not counted
                    MainFrame.verticalZoom -= trackCount - index;
                    MainFrame.trackCount -= trackCount - index;
                    return false;
                }
            } while (status != 8);

            LinkedBuffer newTrack = MainFrame.trackListHead.getLast().insertAfter();
            newTrack.handle = StreamIo.readInt(coreInput);
            newTrack.layer = MainFrame.setLayerCount(StreamIo.readInt(coreInput));
            newTrack.position = StreamIo.readInt(coreInput);
            int sampleSize = StreamIo.readInt(coreInput);
            newTrack.count = sampleSize;
            title = StreamIo.readString(coreInput);

            if ((MainFrame.zoomLevel != 0) && (MainFrame.zoomLevel != MainFrame.maxZoomLevel)) {
                if (MainFrame.maxSampleLength < sampleSize + newTrack.position) {
                    if (MainFrame.maxSampleLength < sampleSize + newTrack.position) {
                        MainFrame.maxSampleLength = (sampleSize + newTrack.position);
                    }
                    MainFrame.maxZoomLevel = (int)((float)MainFrame.maxSampleLength / MainFrame.waveformView.getSize().width + 0.5);
                }
            } else {
                if (MainFrame.maxSampleLength < sampleSize + newTrack.position) {
                    MainFrame.maxSampleLength = (sampleSize + newTrack.position);
                }
                MainFrame.maxZoomLevel = (int)((float)MainFrame.maxSampleLength / MainFrame.waveformView.getSize().width + 0.5);
                MainFrame.zoomLevel = MainFrame.maxZoomLevel;
            }
            if(MainFrame.maxZoomLevel < 1) MainFrame.maxZoomLevel = 1;
            if(MainFrame.zoomLevel < 1) MainFrame.zoomLevel = 1;
            if(MainFrame.zoomLevel > MainFrame.maxZoomLevel) MainFrame.zoomLevel = MainFrame.maxZoomLevel;

            int nodeCount = StreamIo.readInt(coreInput);

            if (nodeCount > 0) {
                while (nodeCount > 0) {
                    nodeCount--;
                    SortedNode newNode = new SortedNode();
                    newNode.value = StreamIo.readInt(coreInput);
                    newNode.group = StreamIo.readInt(coreInput);
                    newNode.priority = StreamIo.readInt(coreInput);
                    newNode.insertInto(newTrack);
                }
            } else {
                SortedNode newNode = new SortedNode();
                newNode.value = 0;
                newNode.group = 500;
                newNode.priority = 0;
                newNode.insertInto(newTrack);
                JOptionPane.showConfirmDialog(MainFrame.instance,
                                              "Illegal number of trackpositions found!"
                                              + "\nSetting it to default, please check all tracks marked with a leading\"!\"",
                                              "AudioCutter Cinema Mark I",
                                              JOptionPane.DEFAULT_OPTION,
                                              JOptionPane.ERROR_MESSAGE);
                title = "! " + title;
            }
            if(title != "") {
                newTrack.name = title;
            } else {
                newTrack.name = trackTitle + " ";
                if(newTrack.head.group == 0) {
                    if(newTrack.head.value == -1000) newTrack.name += "L";
                    else if(newTrack.head.value == 0) newTrack.name += "C";
                    else if(newTrack.head.value == 1000) newTrack.name += "R";
                    else newTrack.name += "F";
                } else if(newTrack.head.group == 0x7d0) {
                    if(newTrack.head.value == -1000) newTrack.name += "SL";
                    else if(newTrack.head.value == 1000) newTrack.name += "SR";
                    else newTrack.name += "S";
                } else if((newTrack.head.group < 0x7d0) && (newTrack.head.group > 0) && (newTrack.head.value > -1000) && (newTrack.head.value < 1000)) {
                    newTrack.name += "in " + (index + 1);
                } else if((newTrack.head.group > 0x7d0) || (newTrack.head.group < 0) || (newTrack.head.value < -1000) || (newTrack.head.value > 1000)) {
                    newTrack.name += "out " + (index + 1);
                } else if(newTrack.head.value == -1000) {
                    newTrack.name += "left";
                } else if(newTrack.head.value == 1000) {
                    newTrack.name += "right";
                } else {
                    newTrack.name += (index + 1);
                }
            }
        }
        return true;
    }

    public static void transferFile(int command, String fileName)
    {
        boolean layersDeclined = false;
        int status;
        StreamIo.drain(coreInput);

        if (command == 0x10)
        {
            ProgressDialog.updateProgress("Loading file...", 0);
            StreamIo.writeInt(coreOutput, 0x10);
            StreamIo.writeInt(coreOutput, MainFrame.currentLayer);
            StreamIo.writeString(coreOutput, fileName);
            StreamIo.flushQuietly(coreOutput);
            while (true) {
                status = StreamIo.readInt(coreInput);
                if (status == 15) ProgressDialog.updateProgress("", StreamIo.readInt(coreInput)/100);
                else
                {
                    if (status == 2)
                    {
                        if (!layersDeclined)
                        {
                            JOptionPane.showConfirmDialog(MainFrame.instance,
                                                          "Couldn't read file \"" + fileName + "\"!",
                                                          "AudioCutter Cinema Mark I",
                                                          JOptionPane.DEFAULT_OPTION,
                                                          JOptionPane.ERROR_MESSAGE);
                        }
                        ProgressDialog.hideProgress();
                        return;
                    }
                    if (status == 24)
                    {
                        JOptionPane.showConfirmDialog(MainFrame.instance,
                                                      "It seems like this file doesn't contains any audiodata!",
                                                      "AudioCutter Cinema Mark I",
                                                      JOptionPane.DEFAULT_OPTION,
                                                      JOptionPane.ERROR_MESSAGE);
                        ProgressDialog.hideProgress();
                        return;
                    }
                    if (status == 13)
                    {
                        String compressionName = StreamIo.readString(coreInput);
                        JOptionPane.showConfirmDialog(MainFrame.instance,
                                                      "Unknown compression format (" + compressionName + ")!\nCouldn't load file.",
                                                      "AudioCutter Cinema Mark I",
                                                      JOptionPane.DEFAULT_OPTION,
                                                      JOptionPane.ERROR_MESSAGE);
                        ProgressDialog.hideProgress();
                        return;
                    }
                    if (status == 5)
                    {
                        JOptionPane.showConfirmDialog(MainFrame.instance,
                                                      "Unknown format!\nCouldn't load file.",
                                                      "AudioCutter Cinema Mark I",
                                                      JOptionPane.DEFAULT_OPTION,
                                                      JOptionPane.ERROR_MESSAGE);
                        ProgressDialog.hideProgress();
                        return;
                    }
                    if (status == 12)
                    {
                        showTrackLimitError();
                        ProgressDialog.hideProgress();
                        MainFrame.refreshView();
                        return;
                    }
                    if (status == 3)
                    {
                        showOutOfMemoryError();
                        ProgressDialog.hideProgress();
                        return;
                    }
                    if (status == 18)
                    {
                        showChannelError();
                        ProgressDialog.hideProgress();
                        return;
                    }
                    if (status == 19)
                    {
                        showSampleResolutionError();
                        ProgressDialog.hideProgress();
                        return;
                    }
                    if (status == 20)
                    {
                        double customFps = StreamIo.readInt(coreInput)/100.0;
                        if (customFps != CacheSettingsDialog.sampleTimeValue)
                        {
                            if (JOptionPane.showConfirmDialog(MainFrame.instance,
                                                              "New framerate of " + customFps + " fps found!" + "\nUse it instead of preset?",
                                                              "AudioCutter Cinema Mark I",
                                                              JOptionPane.YES_NO_OPTION,
                                                              JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
                            {
                                CacheSettingsDialog.sampleTimeValue = customFps;
                            }
                        }
                    }
                    else
                    {
                        if (status == 26)
                        {
                            int markCount = StreamIo.readInt(coreInput);
                            StreamIo.writeInt(coreOutput, MainFrame.sampleRate);
                            StreamIo.flushQuietly(coreOutput);
                            for (int markNr = 0; markNr < markCount; markNr++)
                            {
                                LinkedNode newNode = MainFrame.instance.areaListHead.append();
                                newNode.startValue = StreamIo.readInt(coreInput);
                                newNode.endValue = StreamIo.readInt(coreInput);
                                newNode.label = StreamIo.readString(coreInput);
                            }
                            LayerRefresher.rebuildModel();
                        }
                        else
                        {
                            if (status == 0x40000004)
                            {
                                FrameRangeDialog.show(StreamIo.readInt(coreInput), StreamIo.readInt(coreInput), "Load");
                                StreamIo.writeInt(coreOutput, 1);
                                StreamIo.writeInt(coreOutput, FrameRangeDialog.getStartFrame());
                                StreamIo.writeInt(coreOutput, FrameRangeDialog.getEndFrame());
                                StreamIo.flushQuietly(coreOutput);
                            }
                            else
                            {
                                if (status == 0x40000002)
                                {
                                    int internalFreq = StreamIo.readInt(coreInput);
                                    JOptionPane.showConfirmDialog(MainFrame.instance,
                                                                  "Illegal samplefrequency of " + internalFreq + " Hz found!"
                                                                  + "\nPlease enter the correct Value.",
                                                                  "AudioCutter Cinema Mark I",
                                                                  JOptionPane.DEFAULT_OPTION,
                                                                  JOptionPane.ERROR_MESSAGE);
                                    StreamIo.drain(coreInput);
                                    BorderStyles.showDialog(1);
                                    if (BorderStyles.accepted)
                                    {
                                        StreamIo.writeInt(coreOutput, 0x40000002);
                                        StreamIo.writeInt(coreOutput, BorderStyles.sampleRate);
                                    }
                                    else StreamIo.writeInt(coreOutput, 2);
                                    StreamIo.flushQuietly(coreOutput);
                                }
                                else
                                {
                                    if (status == 0x40000003)
                                    {
                                        int internalFreq = StreamIo.readInt(coreInput);
                                        int estimatedLen = StreamIo.readInt(coreInput);

                                        String estimatedLenString = "0";
                                        if (CacheSettingsDialog.sampleTimeFormat == 1) estimatedLenString = String.valueOf(estimatedLen);
                                        else if (CacheSettingsDialog.sampleTimeFormat == 2) estimatedLenString = String.valueOf((double)(int)((10000.0 * estimatedLen) / internalFreq) / 10000);
                                        else if (CacheSettingsDialog.sampleTimeFormat == 3) estimatedLenString = String.valueOf((double)(int)(((10000.0 * estimatedLen) / internalFreq) * CacheSettingsDialog.sampleTimeValue) / 10000);

                                        if (JOptionPane.showConfirmDialog(MainFrame.instance,
                                                                          "Trackformat found!"
                                                                          + "\nUse it's layer-definitions?"
                                                                          + "\n- " + internalFreq + " Hz internal samplefrequency"
                                                                          + "\n- length >=" + estimatedLenString + Units.getTimeUnit(),
                                                                          "AudioCutter Cinema Mark I",
                                                                          JOptionPane.YES_NO_OPTION,
                                                                          JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
                                        {
                                            StreamIo.writeInt(coreOutput, 1);
                                            layersDeclined = false;
                                        }
                                        else
                                        {
                                            StreamIo.writeInt(coreOutput, 0);
                                            layersDeclined = true;
                                        }
                                        MainFrame.instance.repaint();
                                        StreamIo.flushQuietly(coreOutput);
                                    }
                                    else
                                    {
                                        if (status == 6)
                                        {
                                            JOptionPane.showConfirmDialog(MainFrame.instance,
                                                                          "File structure is corrupt!\nCan't load it successfully.",
                                                                          "AudioCutter Cinema Mark I",
                                                                          JOptionPane.DEFAULT_OPTION,
                                                                          JOptionPane.ERROR_MESSAGE);
                                            ProgressDialog.hideProgress();
                                            return;
                                        }
                                        if (status == 1)
                                        {
                                            if (!readTrackList(FileDialogs.loadFile, false) || (StreamIo.readInt(coreInput) == 6))
                                            {
                                                JOptionPane.showConfirmDialog(MainFrame.instance,
                                                                              "File is corrupt!\nOperation couldn't be completed.",
                                                                              "AudioCutter Cinema Mark I",
                                                                              JOptionPane.DEFAULT_OPTION,
                                                                              JOptionPane.ERROR_MESSAGE);
                                            }
                                            StreamIo.drain(coreInput);
                                            ProgressDialog.updateProgress("Doing waveform...", 100);
                                            return;
                                        }
                                        if (status == 0x40000001)
                                        {
                                            BorderStyles.showDialog(255);
                                            if (!BorderStyles.accepted)
                                            {
                                                StreamIo.writeInt(coreOutput, 2);
                                                StreamIo.flushQuietly(coreOutput);
                                                ProgressDialog.hideProgress();
                                                return;
                                            }
                                            StreamIo.writeInt(coreOutput, 0x40000001);
                                            StreamIo.writeInt(coreOutput, BorderStyles.formatFlags);
                                            StreamIo.writeInt(coreOutput, BorderStyles.sampleRate);
                                            StreamIo.writeInt(coreOutput, BorderStyles.channelCount);
                                            StreamIo.flushQuietly(coreOutput);
                                        }
                                        else
                                        {
                                            showCoreError("Load", status);
                                            ProgressDialog.hideProgress();
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            ProgressDialog.showProgress("Saving file ...");
            StreamIo.writeInt(coreOutput, command);
            StreamIo.writeString(coreOutput, fileName);
            StreamIo.writeInt(coreOutput, SaveDefinitionsDialog.savedFlags);
            StreamIo.writeInt(coreOutput, SaveDefinitionsDialog.sampleRate);
            StreamIo.writeInt(coreOutput, MainFrame.currentLayer);
            StreamIo.flushQuietly(coreOutput);

            while (true) {
                status = StreamIo.readInt(coreInput);

                if (status == 33)
                {
                    int trackHandle = StreamIo.readInt(coreInput);
                    LinkedBuffer currentTrack = MainFrame.trackListHead;
                    while((currentTrack != null) && (currentTrack.handle != trackHandle))
                    {
                        currentTrack = currentTrack.next;
                    }
                    if((currentTrack != null) && (currentTrack.handle == trackHandle)) {
                        StreamIo.writeInt(coreOutput, 1);
                        StreamIo.writeString(coreOutput, currentTrack.name);
                    } else {
                        StreamIo.writeInt(coreOutput, 4);
                    }
                    StreamIo.flushQuietly(coreOutput);
                }
                else if (status == 0x40000006)
                { // send mark list
                    LinkedNode currentMark = MainFrame.instance.areaListHead.next;
                    int markCount = 0;

                    while(currentMark != null)
                    {
                        markCount++;
                        currentMark = currentMark.next;
                    }

                    if(markCount <= 0)
                    {
                        StreamIo.writeInt(coreOutput, 2);
                    }
                    else
                    {
                        StreamIo.writeInt(coreOutput, 1);
                        StreamIo.writeInt(coreOutput, markCount);
                        StreamIo.writeInt(coreOutput, MainFrame.sampleRate);

                        currentMark = MainFrame.instance.areaListHead.next;
                        while(currentMark != null) {
                            StreamIo.writeInt(coreOutput, currentMark.startValue);
                            StreamIo.writeInt(coreOutput, currentMark.endValue);
                            StreamIo.writeString(coreOutput, currentMark.label);
                            currentMark = currentMark.next;
                        }
                    }
                    StreamIo.flushQuietly(coreOutput);
                } else if (status == 0x40000005) {
                    FileDialogs.showFileDialog("Select Source File", MainFrame.instance);
                    if(FileDialogs.accepted) {
                        StreamIo.writeInt(coreOutput, 1);
                        StreamIo.writeString(coreOutput, FileDialogs.loadedPath);
                    } else {
                        StreamIo.writeInt(coreOutput, 2);
                    }
                    StreamIo.flushQuietly(coreOutput);
                } else if (status == 0x40000004) {
                    FrameRangeDialog.show(StreamIo.readInt(coreInput), StreamIo.readInt(coreInput), "Save");
                    StreamIo.writeInt(coreOutput, 1);
                    StreamIo.writeInt(coreOutput, FrameRangeDialog.getStartFrame());
                    StreamIo.writeInt(coreOutput, FrameRangeDialog.getEndFrame());
                    StreamIo.flushQuietly(coreOutput);
                } else {
                    if (status != 15) break;
                    ProgressDialog.updateProgress("", StreamIo.readInt(coreInput)/100);
                }
            }

            if (status == 6)
            {
                JOptionPane.showConfirmDialog(MainFrame.instance,
                                              "Cant's save or create file!\nOperation cancelled.",
                                              "AudioCutter Cinema Mark I",
                                              JOptionPane.DEFAULT_OPTION,
                                              JOptionPane.ERROR_MESSAGE);
                ProgressDialog.hideProgress();
                return;
            }
            if (status == 25)
            {
                JOptionPane.showConfirmDialog(MainFrame.instance,
                                              "File structure is corrupt!\nCan't save data successfully into it.",
                                              "AudioCutter Cinema Mark I",
                                              JOptionPane.DEFAULT_OPTION,
                                              JOptionPane.ERROR_MESSAGE);
                ProgressDialog.hideProgress();
                return;
            }
            if (status == 11)
            {
                showDemoRestriction();
                ProgressDialog.hideProgress();
                return;
            }
            if (status == 21)
            {
                JOptionPane.showConfirmDialog(MainFrame.instance,
                                              "Couldn't write into file \"" + fileName + "\"!\n" + "Please select an existing file with enabled write access to save data into.",
                                              "AudioCutter Cinema Mark I",
                                              JOptionPane.DEFAULT_OPTION,
                                              JOptionPane.ERROR_MESSAGE);
                ProgressDialog.hideProgress();
                return;
            }
            if (status == 24)
            {
                JOptionPane.showConfirmDialog(MainFrame.instance,
                                              "Couldn't write data into file \"" + fileName + "\"!\n" + "This file doesn't contains an audio stream by default.",
                                              "AudioCutter Cinema Mark I",
                                              JOptionPane.DEFAULT_OPTION,
                                              JOptionPane.ERROR_MESSAGE);
                ProgressDialog.hideProgress();
                return;
            }
            if (status == 22)
            {
                JOptionPane.showConfirmDialog(MainFrame.instance,
                                              "Unexpected fileformat!\nCouldn't write audiodata into file \"" + fileName + "\"!",
                                              "AudioCutter Cinema Mark I",
                                              JOptionPane.DEFAULT_OPTION,
                                              JOptionPane.ERROR_MESSAGE);
                ProgressDialog.hideProgress();
                return;
            }
            if (status == 19)
            {
                JOptionPane.showConfirmDialog(MainFrame.instance,
                                              "Couldn't write audiodata into file \"" + fileName + "\"!" + "File uses an unknown sample resolution.",
                                              "AudioCutter Cinema Mark I",
                                              JOptionPane.DEFAULT_OPTION,
                                              JOptionPane.ERROR_MESSAGE);
                ProgressDialog.hideProgress();
                return;
            }
            if (status == 18)
            {
                JOptionPane.showConfirmDialog(MainFrame.instance,
                                              "Couldn't write audiodata into file \"" + fileName + "\"!\n" + "File uses an unsupported number of channels.",
                                              "AudioCutter Cinema Mark I",
                                              JOptionPane.DEFAULT_OPTION,
                                              JOptionPane.ERROR_MESSAGE);
                ProgressDialog.hideProgress();
                return;
            }
            if (status == 13)
            {
                JOptionPane.showConfirmDialog(MainFrame.instance,
                                              "Couldn't write audiodata into file \"" + fileName + "\"!\n" + "File uses an unsupported compression method.",
                                              "AudioCutter Cinema Mark I",
                                              JOptionPane.DEFAULT_OPTION,
                                              JOptionPane.ERROR_MESSAGE);
                ProgressDialog.hideProgress();
                return;
            }
            if (status == 2)
            {
                JOptionPane.showConfirmDialog(MainFrame.instance,
                                              "Couldn't write file \"" + fileName + "\"!",
                                              "AudioCutter Cinema Mark I",
                                              JOptionPane.DEFAULT_OPTION,
                                              JOptionPane.ERROR_MESSAGE);
                ProgressDialog.hideProgress();
                return;
            }
            if (status == 3)
            {
                showOutOfMemoryError();
                ProgressDialog.hideProgress();
                return;
            }
            if (status == 10)
            {
                JOptionPane.showConfirmDialog(MainFrame.instance,
                                              "Internal Error!\nReplay of an empty layer failed.",
                                              "AudioCutter Cinema Mark I",
                                              JOptionPane.DEFAULT_OPTION,
                                              JOptionPane.ERROR_MESSAGE);
                ProgressDialog.hideProgress();
                return;
            }
            if (status == 1) {
                ProgressDialog.hideProgress();
                return;
            }
            if (status != 1)  {
                showCoreError("Save", status);
                ProgressDialog.hideProgress();
                return;
            }
        }
    }

    public static int editTrackRegion(int command)
    {
        int clipIndex = 0;
        int offset = 0;
        MainFrame.instance.repaint();
        StreamIo.drain(coreInput);
        if ((command == 26) || (command == 27))
        {
            StreamIo.writeInt(coreOutput, 0x1e);
            StreamIo.flushQuietly(coreOutput);
            while(StreamIo.readInt(coreInput) != 1);

            clipCount = 0;
            clipHandles = new int[MainFrame.trackCount];
        }
        StreamIo.drain(coreInput);
        LinkedBuffer currentTrack = MainFrame.trackListHead.next;
        while ((currentTrack != null) && ((currentTrack.layer != MainFrame.currentLayer) && (MainFrame.currentLayer != 0))) currentTrack = currentTrack.next;
        while((currentTrack != null) && ((clipIndex < clipCount) || (command != 28)))
        {
            if ((currentTrack.selected && (command == 25)) || (currentTrack.active && (command != 25)))
            {
                int status;
                StreamIo.writeInt(coreOutput, command);
                StreamIo.writeInt(coreOutput, currentTrack.handle);
                if (command == 28)
                {
                    while (clipHandles[clipIndex] <= 0) clipIndex++;
                    StreamIo.writeInt(coreOutput, clipHandles[clipIndex]);
                    clipIndex++;
                    if(clipIndex < clipCount) while(clipHandles[clipIndex] <= 0) clipIndex++;
                    if(clipIndex >= clipCount) clipIndex = 0;
                }
                if (command == 25)
                {
                    StreamIo.flushQuietly(coreOutput);
                    status = StreamIo.readInt(coreInput);
                    if (status == 12)
                    {
                        showTrackLimitError();
                        return 12;
                    }
                    if (status == 1)
                    {
                        readTrackList("Copied", true);
                    }
                }
                else
                {
                    StreamIo.writeInt(coreOutput, (int)MainFrame.waveformView.startPos);
                    if(command != 28)
                    {
                        StreamIo.writeInt(coreOutput, (int)MainFrame.waveformView.endPos);
                    }
                    StreamIo.flushQuietly(coreOutput);
                    status = StreamIo.readInt(coreInput);
                    if (status == 1)
                    {
                        if((command == 27) || (command == 28))
                        {
                            offset = StreamIo.readInt(coreInput) - currentTrack.count;
                            currentTrack.count += offset;
                            if(currentTrack.count > MainFrame.maxSampleLength)
                            {
                                MainFrame.maxSampleLength = currentTrack.count;
                            }
                        }
                        if ((command == 26) || (command == 27)) {
                            clipHandles[clipCount] = StreamIo.readInt(coreInput);
                            clipCount++;
                        }
                        if(command == 27)
                        {
                            SortedNode currentNode = currentTrack.head;
                            while (currentNode != null)
                            {
                                if ((currentNode.priority >= (int)MainFrame.waveformView.startPos) && (currentNode.priority <= (int)MainFrame.waveformView.endPos))
                                {
                                    SortedNode nextNode = currentNode.next;
                                    removeSoundPosition(currentTrack.handle, currentNode);
                                    if (currentNode.prev == null) currentTrack.head = currentNode.next;
                                    else currentNode.prev.next = currentNode.next;
                                    if (currentNode.next != null) currentNode.next.prev = currentNode.prev;
                                    currentNode = nextNode;
                                }
                                else if (currentNode.priority > (int)MainFrame.waveformView.endPos)
                                {
                                    removeSoundPosition(currentTrack.handle, currentNode);
                                    currentNode.priority -= (int)MainFrame.waveformView.endPos - (int)MainFrame.waveformView.startPos;
                                    setSoundPosition(currentTrack.handle, currentNode);
                                    currentNode = currentNode.next;
                                }
                                else currentNode = currentNode.next;
                            }
                        }
                        else if (command == 28)
                        {
                            SortedNode currentNode = currentTrack.head;
                            while(currentNode != null)
                            {
                                if (currentNode.priority >= (int)MainFrame.waveformView.endPos)
                                {
                                    removeSoundPosition(currentTrack.handle, currentNode);
                                    currentNode.priority += offset;
                                    setSoundPosition(currentTrack.handle, currentNode);
                                }
                                currentNode = currentNode.next;
                            }
                        }
                    }
                }
                if (status == 2)
                {
                    showGenericError();
                    return status;
                }
                if (status == 3)
                {
                    showOutOfMemoryError();
                    return status;
                }
                if (status != 1)
                {
                    showCoreError("CopyFunc", status);
                    return status;
                }
            }
            do currentTrack = currentTrack.next;
            while((currentTrack != null) && ((currentTrack.layer != MainFrame.currentLayer) && (MainFrame.currentLayer != 0)));
        }
        return 1;
    }
}
