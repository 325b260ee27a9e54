/*
 * Follows the mouse over the waveform view to report position and level, find the track under the
 * pointer, and move or mark segments of a linked list of buffers. updateStatus runs on every move
 * and drag: it writes the time and level under the pointer to status labels, sets the cursor and
 * the hover flags from where the pointer sits in its row, and, unless dragLocked is set or the
 * track popup is showing, points current at the track in that row. mouseDragged then starts a
 * plain drag, shifts segments through dragSegments, or moves the marker through updateMarker. All
 * state is static, so whatever one event leaves behind is what the next event reads.
 */
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class EnvelopeDragHandler extends MouseMotionAdapter
{
	/**
	 * dragX is -1 while no plain drag is under way; markerX is a sample offset from
	 * current.position.
	 */
	public static int dragX = -1, markerX;
	public static boolean editMode = true, dragLocked = false, dragging = false;
	public static boolean hoverLeft, hoverRight;
	public static LinkedBuffer current;
	/**
	 * Sample positions of the two latest drag events; their difference is how far each segment
	 * moves.
	 */
	public static int newPos = 0, oldPos;
	
	
	public static void updateStatus(int x, int y, Object sender)
	{
		int size, half, originalY;
		float samplePosition;
		String text;
		
		originalY = y;
		
		editMode = false;
		// Converts a pixel column to a sample position: x 100 at zoom 4 with scroll offset 1000
		// gives 1400.
		samplePosition = ((float)(x * MainFrame.zoomLevel)) + MainFrame.scrollOffset;
		
		if(MainFrame.activeTrackCount == 0)
		{
			text = "0";
		}
		else
		{
			text = Units.formatDisplayTime((int)samplePosition) + Units.getTimeUnit();
		}
		
		MainFrame.instance.xPositionLabel.setText(text);
		
		if(sender != MainFrame.instance.overviewPanel)
		{
			if(MainFrame.activeTrackCount == 0)
			{
				MainFrame.instance.xPositionLabel.setText("0");
				MainFrame.instance.yPositionValueLabel.setText("0");
				MainFrame.instance.yPositionLabel.setText("Y-Position");
			}
			else
			{
				text = "Edit Line";
				
				size = WaveformPanel.rowHeight;
				
				// Folds y into the pointer's own row, so with rows 100 high y 250 becomes 50; y
				// 200 stops at 100, the full row height.
				while(y > size)
				{
					y = y - size;
				}
				
				// The lowest 10 pixels of a row switch to edit mode with a crosshair; everywhere
				// above them the level is shown.
				if(y < size - 10)
				{
					size = size - 10;
					if(y > size / 2)
					{
						// Mirrors the lower half onto the upper: with size 90, y 80 becomes 10 and
						// shows the same level as y 10.
						y = size - y;
					}
					//Distance from the row's center line, scaled to the level range
					half = size / 2;
					size = half - y;
					
					// With half 45, a pointer 5 pixels from the centre gives 5 * 8388608 / 45,
					// truncated to 932067.
					text = Units.formatLevel((int)(size * 8388608.0 / half));
					text = text + Units.getLevelUnit();
					
					// Within 8 pixels of the centre line, the first third of current's samples
					// offers a move and the rest a resize; the hover flags change only while no
					// drag or lock holds them.
					if(size < 8 && !dragging && current != null)
					{
						if(x * MainFrame.zoomLevel + MainFrame.scrollOffset < current.position + current.count / 3)
						{
							MainFrame.waveformView.setCursor(new Cursor(Cursor.MOVE_CURSOR));
							if(!dragLocked && !dragging)
							{
								hoverLeft = true;
								hoverRight = false;
							}
						}
						else
						{
							MainFrame.waveformView.setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
							if(!dragLocked && !dragging)
							{
								hoverRight = true;
								hoverLeft = false;
							}
						}
					}
					else
					{
						MainFrame.waveformView.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						if(!dragLocked && !dragging)
						{
							hoverLeft = hoverRight = false;
						}
					}
				}
				else
				{
					editMode = true;
					MainFrame.waveformView.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
				}
				
				MainFrame.instance.yPositionValueLabel.setText(text);
				
				size = originalY;
				
				size = (int)(((float)size) / WaveformPanel.rowHeight);
				// Turns the pixel y into a 1-based row count: y 250 with 100-pixel rows and no
				// track scroll gives 3, and the walk below stops on the third active node in the
				// current layer, or in any layer when currentLayer is 0, skipping trackListHead
				// itself.
				size = size + 1 + MainFrame.trackScrollOffset;
				
				// Skipped while dragLocked is set or the popup is open, so current keeps pointing
				// at the same track.
				if(!dragLocked && !MainFrame.instance.trackPopup.isVisible())
				{
					current = MainFrame.trackListHead;
					while(current != null && size > 0)
					{
						current = current.next;
						
						if(current != null && current.active)
						{
							if(current.layer == MainFrame.currentLayer || MainFrame.currentLayer == 0)
							{
								--size;
							}
						}
					}
					
					if(current != null)
					{
						MainFrame.instance.yPositionLabel.setText(current.name);
						MainFrame.instance.trackNameItem.setText(current.name + ":");
						// Truncates the ratio to three decimals, so 1.23456 shows as 1.234; the
						// item is disabled only when the ratio is exactly 1.
						MainFrame.instance.scaleFactorItem.setText("Done scale factor: " + String.valueOf((int)(current.ratio * 1000) / 1000.0));
						
						if(current.ratio == 1)
						{
							MainFrame.instance.scaleFactorItem.setEnabled(false);
						}
						else
						{
							MainFrame.instance.scaleFactorItem.setEnabled(true);
						}
					}
					else
					{
						MainFrame.instance.yPositionLabel.setText("Y-Position");
					}
				}
			}
		}
	}
	
	
	/**
	 * Expects current to be set. The marker offset is clamped to at least a tenth of the segment,
	 * so with count 1000 it never goes below 100.
	 */
	public static void updateMarker(int x)
	{
		markerX = (x * MainFrame.zoomLevel) + MainFrame.scrollOffset - current.position;
		if(markerX < current.count / 10)
		{
			markerX = current.count / 10;
		}
		
		MainFrame.waveformView.repaint();
	}
	
	
	/**
	 * Moves by the change since the previous call, so positions 1400 then 1440 shift by 40. When
	 * current is selected, every selected segment in the visible layer moves together, and if any
	 * would go below position 0 none of them move. Segments starting left of the scroll offset are
	 * re-sent and have their view data refetched, because their visible part shifts.
	 */
	public static void dragSegments(int x)
	{
		if(current != null && x > 0)
		{
			oldPos = newPos;
			newPos = (x * MainFrame.zoomLevel) + MainFrame.scrollOffset;
			
			if(current.selected)
			{
				for(LinkedBuffer seg = MainFrame.trackListHead.next; seg != null; seg = seg.next)
				{
					if(seg.selected && (seg.layer == MainFrame.currentLayer || MainFrame.currentLayer == 0))
					{
						if(seg.position + newPos - oldPos < 0)
						{
							return;
						}
					}
				}
				
				for(LinkedBuffer seg = MainFrame.trackListHead.next; seg != null; seg = seg.next)
				{
					if(seg.selected && (seg.layer == MainFrame.currentLayer || MainFrame.currentLayer == 0))
					{
						if(seg.position < MainFrame.scrollOffset)
						{
							seg.position += newPos - oldPos;
							resetSegment(seg);
							CoreLink.updateChannelData(seg, MainFrame.scrollOffset - seg.position, MainFrame.zoomLevel, MainFrame.waveformView.getSize().width);
						}
						else
						{
							seg.position += newPos - oldPos;
						}
					}
				}
			}
			else
			{
				if(current.position < MainFrame.scrollOffset)
				{
					current.position += newPos - oldPos;
					resetSegment(current);
					CoreLink.updateChannelData(current, MainFrame.scrollOffset - current.position, MainFrame.zoomLevel, MainFrame.waveformView.getSize().width);
				}
				else
				{
					current.position += newPos - oldPos;
				}
			}
			
			MainFrame.waveformView.repaint();
		}
	}
	
	
	/**
	 * Sends 24, the segment handle and its new position as three ints to the core, then clears the
	 * cached view fields so the next draw fetches fresh data.
	 */
	public static void resetSegment(LinkedBuffer seg)
	{
		if(seg != null)
		{
			if(seg.position == 0)
			{
				seg.position = 0;
			}
			
			StreamIo.writeInt(CoreLink.coreOutput, 24);
			StreamIo.writeInt(CoreLink.coreOutput, seg.handle);
			StreamIo.writeInt(CoreLink.coreOutput, seg.position);
			
			seg.used = seg.viewStart = seg.fetchedZoom = 0;
			seg.fetched = false;
		}
	}
	
	
	/**
	 * Ignored while the main refresh timer runs. With no handle hovered and no lock, records dragX
	 * and marks a plain drag; otherwise a left hover closes current and moves segments, and a
	 * right hover moves the marker.
	 */
	public void mouseDragged(MouseEvent event)
	{
		if(MainFrame.instance.refreshTimer.isRunning())
		{
			return;
		}
		
		if(!hoverLeft && !hoverRight && !dragLocked)
		{
			dragX = event.getX();
			WaveformPanel.needsRedraw = false;
			dragging = true;
			MainFrame.waveformView.repaint();
			updateStatus(event.getX(), event.getY(), null);
		}
		else
		{
			if(!dragging)
			{
				updateStatus(event.getX(), event.getY(), null);
				if(hoverLeft)
				{
					if(current != null)
					{
						current.closed = true;
					}
					dragSegments(event.getX());
				}
				else if(hoverRight)
				{
					updateMarker(event.getX());
				}
			}
		}
	}
	
	
	public void mouseMoved(MouseEvent event)
	{
		// A plain move means no drag is active, so both drag columns go back to -1.
		MainFrame.waveformView.lastDragX = -1;
		updateStatus(event.getX(), event.getY(), event.getSource());
		dragX = -1;
		hoverLeft = hoverRight = false;
	}
}
