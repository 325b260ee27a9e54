/*
 * Handles mouse clicks on the waveform view for envelope editing and track popups, reading and
 * changing shared static state in EnvelopeDragHandler and MainFrame. A press either shows a popup
 * or, when the pointer hovers the left or right handle, locks a drag. The matching release
 * finishes the drag, resetting segments for the left handle or sending a scale command to the core
 * for the right one. While the refresh timer runs, presses and releases do nothing else, but a
 * release always clears the drag flags and the pressed state so no drag stays locked.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TrackMouseListener extends MouseAdapter {
		
	public void mouseClicked(MouseEvent e) {
		if (!e.isPopupTrigger()) {
			if (e.getClickCount() == 2) {
				// Nodes are marked only in edit mode and only while no drag is pending or running
				// and no refresh is in progress.
				if (
					(EnvelopeDragHandler.editMode) &&
					(e.getSource() == MainFrame.waveformView) &&
					(!EnvelopeDragHandler.dragLocked) &&
					(!EnvelopeDragHandler.dragging) &&
					(!MainFrame.instance.refreshTimer.isRunning())
				) {
					Config.markPositionNodes(e.getX(), e.getY(), 0);
					MainFrame.waveformView.repaint();
				}
			}
		}
	}

	public void mousePressed(MouseEvent e) {
		if (!MainFrame.instance.refreshTimer.isRunning()) {
			// The popup checks appear in both mousePressed and mouseReleased because platforms
			// differ on which of the two events reports the popup trigger.
			if (
				e.isPopupTrigger() &&
				e.getSource() == MainFrame.waveformView &&
				MainFrame.instance.setNodeItem.isEnabled() &&
				EnvelopeDragHandler.editMode
			) {
				MainFrame.cursorX = e.getX();
				MainFrame.cursorY = e.getY();
				MainFrame.instance.nodePopup.show(
					MainFrame.waveformView, MainFrame.cursorX, MainFrame.cursorY
				);
			} else if (
				e.isPopupTrigger() &&
				e.getSource() == MainFrame.waveformView &&
				MainFrame.trackCount > 0 &&
				!EnvelopeDragHandler.editMode
			) {
				if (EnvelopeDragHandler.current != null) {
					MainFrame.cursorX = e.getX();
					MainFrame.cursorY = e.getY();
					// The track popup opens 20 pixels above the pointer.
					MainFrame.instance.trackPopup.show(
						MainFrame.waveformView, MainFrame.cursorX, MainFrame.cursorY - 20
					);
				}
			} else {
				EnvelopeDragHandler.updateStatus(e.getX(), e.getY(), null);
				if (EnvelopeDragHandler.hoverLeft && !EnvelopeDragHandler.dragging) {
					if (EnvelopeDragHandler.current != null) EnvelopeDragHandler.current.closed = true;
					EnvelopeDragHandler.dragLocked = true;
					// The pixel is turned into a position: x 100 with zoomLevel 4 and scrollOffset
					// 1000 gives 1400.
					EnvelopeDragHandler.newPos = 
						(e.getX() * MainFrame.zoomLevel) +
						MainFrame.scrollOffset;
					EnvelopeDragHandler.dragSegments(e.getX());
				} else if (EnvelopeDragHandler.hoverRight && !EnvelopeDragHandler.dragging) {
					EnvelopeDragHandler.dragLocked = true;
					EnvelopeDragHandler.updateMarker(e.getX());
				}
			}
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (!MainFrame.instance.refreshTimer.isRunning()) {
			if (
				e.isPopupTrigger() &&
				e.getSource() == MainFrame.waveformView &&
				MainFrame.instance.setNodeItem.isEnabled() &&
				EnvelopeDragHandler.editMode &&
				!EnvelopeDragHandler.dragLocked &&
				!EnvelopeDragHandler.dragging
			) {
				MainFrame.cursorX = e.getX();
				MainFrame.cursorY = e.getY();
				MainFrame.instance.nodePopup.show(
					MainFrame.waveformView, MainFrame.cursorX, MainFrame.cursorY
				);
			} else if (
				e.isPopupTrigger() &&
				e.getSource() == MainFrame.waveformView &&
				MainFrame.trackCount > 0 &&
				!EnvelopeDragHandler.editMode
			) {
				if (EnvelopeDragHandler.current != null) {
					MainFrame.cursorX = e.getX();
					MainFrame.cursorY = e.getY();
					MainFrame.instance.trackPopup.show(
						MainFrame.waveformView, MainFrame.cursorX, MainFrame.cursorY - 20
					);
				}
			} else if (EnvelopeDragHandler.dragLocked) {
				if (EnvelopeDragHandler.hoverLeft && EnvelopeDragHandler.current != null) {
					LinkedBuffer node;
					// When current is selected, every selected track after trackListHead is reset;
					// otherwise only current is reset and the loop ends after one pass.
					if (EnvelopeDragHandler.current.selected) {
						node = MainFrame.trackListHead.next;
					} else {
						node = EnvelopeDragHandler.current;
					}
					while (node != null) {
						if ((!EnvelopeDragHandler.current.selected) || (node.selected)) {
								EnvelopeDragHandler.resetSegment(node);
						}
						if (!EnvelopeDragHandler.current.selected) node = null;
						else node = node.next;
					}
				} else if (EnvelopeDragHandler.hoverRight) {
					if (EnvelopeDragHandler.current != null) {
						UndoRedo.resetUndoLabel();
						// The command is six ints in this order: code, current.handle, -1, -1, 1
						// and markerX, and the core answers with a status.
						StreamIo.writeInt(CoreLink.coreOutput, 167772171);
						StreamIo.writeInt(CoreLink.coreOutput, EnvelopeDragHandler.current.handle);
						StreamIo.writeInt(CoreLink.coreOutput, -1);
						StreamIo.writeInt(CoreLink.coreOutput, -1);
						StreamIo.writeInt(CoreLink.coreOutput, 1);
						StreamIo.writeInt(CoreLink.coreOutput, EnvelopeDragHandler.markerX);
						int result;
						do {
							result = StreamIo.readInt(CoreLink.coreInput);
							// Status 1 is followed by the new count, and 15 by one value to
							// discard before another status; 3 and every other status show an
							// error and end the loop.
							if (result == 1) {
								// The ratio is scaled by markerX over the old count, so markerX
								// 500 with count 1000 halves it.
								EnvelopeDragHandler.current.ratio *=
									(1.0 * EnvelopeDragHandler.markerX / EnvelopeDragHandler.current.count);
								EnvelopeDragHandler.current.fetched = false;
								EnvelopeDragHandler.current.used = 0;
								EnvelopeDragHandler.current.viewStart = 0;
								EnvelopeDragHandler.current.fetchedZoom = 0;
								int newCount = StreamIo.readInt(CoreLink.coreInput);
								if (newCount != EnvelopeDragHandler.current.count) {
									// endPos moves by the change in count: count 1000, newCount
									// 800 and endPos 900 give 700. A result below -1 is pinned to
									// -1, which updateButtonStates treats as no range end.
									if (MainFrame.waveformView.endPos > -1) {
										MainFrame.waveformView.endPos -= 
											(EnvelopeDragHandler.current.count - newCount);
									}
									if (MainFrame.waveformView.endPos < -1) MainFrame.waveformView.endPos = -1;
									EnvelopeDragHandler.current.count = newCount;
								}
							} else if (result == 3) {
								CoreLink.showOutOfMemoryError();
							} else if (result == 15) {
								// read and discard one value, then wait for the next status
								StreamIo.readInt(CoreLink.coreInput);
							} else {
								CoreLink.showCoreError("ScaleWMouseClick", result);
							}
						} while (result == 15);
					}
				}
			}
		}
		// This runs for every release, including those skipped while the timer runs, so a drag
		// locked by the press is always released.
		EnvelopeDragHandler.dragging = false;
		EnvelopeDragHandler.dragLocked = false;
		MainFrame.waveformView.repaint();
		MainFrame.refreshView();
		if (EnvelopeDragHandler.current != null) EnvelopeDragHandler.current.closed = false;
	}
}
