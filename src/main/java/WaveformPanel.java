/*
 * Paints the waveform view: each active track from MainFrame's linked track list as one row,
 * envelope markers, an XOR-drawn selection range and a play cursor. Positions are converted to
 * pixels as (position - MainFrame.scrollOffset) / MainFrame.zoomLevel, and back again after a
 * mouse drag reported through EnvelopeDragHandler. moveCursor updates the cursor and repaints the
 * view immediately. paint consumes EnvelopeDragHandler.dragX by resetting it to -1.
 */
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

class WaveformPanel extends JPanel
{
	/**
	 * Selection bounds in position units; -1 means there is no selection edge.
	 */
	double startPos = -1;
	double endPos = -1;
	int startPixel = -1;
	int endPixel = -1;
	/**
	 * Edges drawn by the previous paint, used to XOR only the strips that changed.
	 */
	int prevStartPixel;
	int prevEndPixel;
	int tempPixel;
	int prevCursor = -1;
	public int lastDragX = -1;
	public int cursor;
	public static boolean needsRedraw=true;
	public static boolean cursorMoved=false;
	public static double scale;
	public static int rowHeight = 0;

	public void moveCursor(int playPosition)
	{
		// Converts the play position to a pixel relative to the scrolled view: with zoomLevel 100
		// and scrollOffset 1000, position 5000 gives 50 - 10 = 40.
		int px = (int)(1.0 * playPosition / MainFrame.zoomLevel);
		px-= MainFrame.scrollOffset / MainFrame.zoomLevel;
		// The cursor moves when the new pixel is ahead of it or at most one pixel behind it; jumps
		// further back are ignored.
		if(cursor < px+2)
		{
			prevCursor = cursor;
			cursor = px;
			cursorMoved=true;
			MainFrame.waveformView.paintImmediately(MainFrame.waveformView.getBounds());
		}
	}

	public WaveformPanel()
	{
	}

	public void paint(Graphics g)
	{
		LinkedBuffer trk;
		int rowsToSkip;
		// Keeps startPos at or below endPos so the pixel range below is ordered.
		if(startPos > endPos)
		{
			double d = this.startPos;
			this.startPos = endPos;
			endPos = d;
		}

		needsRedraw=true;

		// A negative position maps to pixel -1, meaning no edge.
		if(startPos >= 0)
			startPixel = (int)((this.startPos-MainFrame.scrollOffset) / MainFrame.zoomLevel);
		else
		    startPixel = -1;

		if(endPos >= 0)
		    endPixel = (int)((endPos-MainFrame.scrollOffset) / MainFrame.zoomLevel);
		else
		    endPixel = -1;

		// When the end pixel is 0 or unset, it collapses onto the start, giving a one-pixel
		// selection.
		if(startPixel >=0 && endPixel <=0)
		    endPixel = startPixel;

		if(needsRedraw)
		{
			
			paintComponent(g);
			
			// draw waveforms
			if(MainFrame.activeTrackCount > 0)
			{
				// Row height is the view height divided by the number of rows in view. A 600-pixel
				// view with 4 active tracks, trackCount 4 and verticalZoom 2 gives 600 / (4 / 2) =
				// 300, which is then clamped to 40-300.
				rowHeight = (int)(MainFrame.waveformView.getSize().height / (MainFrame.activeTrackCount / ((double)MainFrame.trackCount / MainFrame.verticalZoom)));

				if(rowHeight > 300)
					rowHeight = 300;
				if(rowHeight < 40)
					rowHeight = 40;

				// A buffer value of 255 spans rowHeight - 10 pixels; at a row height of 300 the
				// scale is 290 / 255, about 1.14.
				scale = (rowHeight-10) / 255.0;
				// Traversal starts at the list head and advances before using a node, so the head
				// itself is never drawn.
				trk = MainFrame.trackListHead;
				rowsToSkip = MainFrame.trackScrollOffset;
				while(rowsToSkip >0 && trk != null)
				{
					trk = trk.next;
					// rows count the active tracks of the current layer only
					if(trk != null && trk.active && (trk.layer == MainFrame.currentLayer || MainFrame.currentLayer == 0))
						rowsToSkip--;
				}
				
				// counted numbers the drawn rows from 1 and rises only for active tracks; both the
				// row positions and the activeTrackCount limit depend on it.
				int counted=1;
				int px;
				double idx;
				while(counted <= MainFrame.activeTrackCount && trk!=null && trk.next != null)
				{
					trk = trk.next;
					// tracks not on the current layer get skipped here
					while(trk != null && trk.layer != MainFrame.currentLayer && MainFrame.currentLayer != 0)
					    trk = trk.next;

					if(trk != null && trk.active)
					{
						// Row centre line: row 1 at rowHeight 100 sits at 100 - 50 - 5 = 45.
						int y = counted*rowHeight-(rowHeight/2)-5;
						if(y < MainFrame.waveformView.getSize().height)
						{
							g.setColor(Color.gray);
							g.drawLine(0,y, MainFrame.waveformView.getSize().width,y);
							idx = 0;
							// Start pixel of the track, clamped to 0 for a track that begins left
							// of the view.
							px = (int)((trk.position-(MainFrame.scrollOffset-1)) / MainFrame.zoomLevel);
							if(px<0)
								px=0;

							if(trk.selected == false)
								g.setColor(Color.yellow); 
							else
								g.setColor(Color.orange);
							try
							{
								// Draws one buffer value per pixel until either the view width or
								// the used part of the buffer ends. Code 1 joins consecutive
								// values; any other code draws a line from y - v to y + v across
								// one pixel, mirrored about the centre line. An exception ends
								// that track's trace silently.
								while(px+1 < MainFrame.waveformView.getSize().width && (int)idx+1+trk.bufferOffset < trk.used)
								{
									if(trk.code == 1)
										g.drawLine(px, (int)(y-(trk.buffer[(int)idx+trk.bufferOffset]*scale)), px+1, (int)(y-(scale*trk.buffer[(int)(idx+1)+trk.bufferOffset])));
									else
										g.drawLine(px, (int)(y-(trk.buffer[(int)idx+trk.bufferOffset]*scale)), px+1, (int)(y+(scale*trk.buffer[(int)(idx)+trk.bufferOffset])));
									idx++;
									px++;
								}
							}
							catch(Exception e){}

							// While the right envelope edge of this track is dragged, a red trace
							// is redrawn stepping fac = count / markerX values per pixel. For
							// example, count 1000 with markerX 500 gives fac 2, so every second
							// value is drawn.
							if(EnvelopeDragHandler.dragLocked&&EnvelopeDragHandler.hoverRight&&(EnvelopeDragHandler.current == trk))
							{
								idx = 0.0;
								int boxHeight = (int)(240 * scale);
								double fac = ((double)trk.count)/((double)EnvelopeDragHandler.markerX);
								px = (int)((trk.position-(MainFrame.scrollOffset-1)) / MainFrame.zoomLevel);


								g.setColor(Color.red);
								if(px<0)
								{
									px = (int)(-px / fac + px);
									g.drawRect(0, (int)(y-120.0*scale), px, boxHeight);

								}
								try
								{
									while(px+1 < MainFrame.waveformView.getSize().width && (int)idx+1+trk.bufferOffset < trk.used)
									{
										if(trk.code == 1)
											g.drawLine(px, (int)(y-(trk.buffer[(int)idx+trk.bufferOffset]*scale)), px+1, (int)(y-(scale*trk.buffer[(int)idx+1+trk.bufferOffset])));
										else
											g.drawLine(px, (int)(y-(trk.buffer[(int)idx+trk.bufferOffset]*scale)), px+1, (int)(y+(scale*trk.buffer[(int)(idx)+trk.bufferOffset])));
										idx+=fac;
										px++;
									}
								} catch(Exception e) {}
							}

							// Envelope nodes are drawn as a red baseline at the bottom of the row
							// plus a 5x5 square per node at its priority offset from the track
							// position. Squares are drawn only when they fall within the view
							// width.
							SortedNode sn = trk.head;
							if(sn != null)
							{
								g.setColor(Color.red);
								g.drawLine(0,y+rowHeight/2,MainFrame.waveformView.getSize().width, y+rowHeight/2);
								while(sn != null)
								{
									px = (int)((sn.priority+trk.position-(MainFrame.scrollOffset-1)) / MainFrame.zoomLevel);

									if(px >= 0 && px <= MainFrame.waveformView.getSize().width)
										g.fillRect(px-2, y+rowHeight/2-2, 5,5);
									sn = sn.getNext();
								}
							}
						}
						// endloop traversal
						counted++;
						}
					}
				}
			}
		

		if(MainFrame.trackCount > 0)
			if(EnvelopeDragHandler.dragging)
			{
				// A drag sample extends the selection. The first sample of a drag restarts the
				// selection at dragX when it lies outside the current range. Later samples move
				// the edge that dragX lies beyond, or else the edge the previous sample sat on.
				if(EnvelopeDragHandler.dragX >= 0)
				{
					if(lastDragX < 0)
					{
						if(EnvelopeDragHandler.dragX > endPixel || EnvelopeDragHandler.dragX < startPixel)
						{
							startPixel = EnvelopeDragHandler.dragX;
							endPixel = EnvelopeDragHandler.dragX;
						}
					}
					else
					{
						if(EnvelopeDragHandler.dragX > endPixel)
							endPixel = EnvelopeDragHandler.dragX;
						else if(EnvelopeDragHandler.dragX < startPixel)
							startPixel = EnvelopeDragHandler.dragX;
						else if(lastDragX == endPixel)
							endPixel = EnvelopeDragHandler.dragX;
						else if(lastDragX == startPixel)
							startPixel = EnvelopeDragHandler.dragX;

						
						// Crossed edges are swapped so startPixel stays at or below endPixel.
						if(startPixel > endPixel)
						{
							tempPixel = startPixel;
							startPixel = endPixel;
							endPixel = tempPixel;
						}
					}
				}
				// Stores -1 when no sample arrived, which makes the next sample count as the first
				// of a new drag.
				lastDragX = EnvelopeDragHandler.dragX;
			}
			
		g.setColor(Color.black);

		if(EnvelopeDragHandler.dragLocked)
		{
			if(EnvelopeDragHandler.current != null)
			{
				// Because drawing is in XOR mode, drawing the same bar again erases it.
				g.setXORMode(Color.green);

				// Left-edge hover marks the start and end of the current track. When the current
				// track is selected, it marks every selected track instead, walking from the first
				// node after the head.
				if(EnvelopeDragHandler.hoverLeft)
				{
					LinkedBuffer track;
					if(EnvelopeDragHandler.current.selected)
						track = MainFrame.trackListHead.next;
					else
						track = EnvelopeDragHandler.current;
					do
					{
						if(track.selected||!EnvelopeDragHandler.current.selected)
						{
						   	g.fillRect((int)(((double)track.position-MainFrame.scrollOffset)/MainFrame.zoomLevel),0 , 2, this.getHeight());
							g.fillRect((int)(((double)track.count+track.position-MainFrame.scrollOffset)/MainFrame.zoomLevel),0 , 2, this.getHeight());
							}
						track = track.next;
						if(!EnvelopeDragHandler.current.selected)
							track = null;
					} while(track != null);
				}
				else
				{
					// Otherwise a single bar marks markerX relative to the current track's
					// position.
					g.fillRect((int)(((double)EnvelopeDragHandler.markerX+EnvelopeDragHandler.current.position-MainFrame.scrollOffset)/MainFrame.zoomLevel),0 , 2, this.getHeight());
				}
			}
		}

		// The selection is XOR-filled in yellow. A full repaint fills the whole start-to-end
		// range, while the incremental branch fills only the strips between old and new edges,
		// flipping them on or off.
		if(EnvelopeDragHandler.dragX >= 0&&EnvelopeDragHandler.dragging&&!(EnvelopeDragHandler.hoverLeft||EnvelopeDragHandler.hoverRight)||needsRedraw)
		{
			g.setXORMode(Color.yellow);
			if(endPixel >= 0)
			{
				g.setColor(Color.black);
				g.setXORMode(Color.yellow);
				if(!needsRedraw)
				{
					if(startPixel < prevStartPixel && startPixel > -1)
					{
						g.fillRect(startPixel, 0, prevStartPixel-startPixel, this.getHeight());
					}
					else if(startPixel > prevStartPixel && prevStartPixel > -1)
						g.fillRect(prevStartPixel, 0, startPixel-prevStartPixel, this.getHeight());
					if(endPixel > prevEndPixel && prevEndPixel > -1)
					{
						g.fillRect(prevEndPixel, 0, endPixel-prevEndPixel, this.getHeight());
					}
					else if(endPixel < prevEndPixel && prevEndPixel > -1)
					{
						g.fillRect(endPixel, 0, prevEndPixel-endPixel, this.getHeight());
					}
				}
				if(((prevStartPixel == -1 && prevEndPixel == -1)||needsRedraw))
					g.fillRect(startPixel, 0, endPixel-startPixel+1, this.getHeight());
				if(prevStartPixel != startPixel)
					prevStartPixel = startPixel;
				if(prevEndPixel != endPixel)
					prevEndPixel = endPixel;
			}
		}

		// Pixel edges changed by a drag are written back to positions: startPixel 20 at zoomLevel
		// 100 and scrollOffset 1000 becomes 3000.
		if((int)(((double)this.startPos-MainFrame.scrollOffset)/MainFrame.zoomLevel) != startPixel &&startPixel>-1)
			this.startPos = (double)startPixel * MainFrame.zoomLevel+MainFrame.scrollOffset;

		if((int)((endPos-MainFrame.scrollOffset)/MainFrame.zoomLevel) != endPixel && endPixel>-1)
			endPos = (double)endPixel * MainFrame.zoomLevel+MainFrame.scrollOffset;

		// Each drag sample is consumed by exactly one paint.
		EnvelopeDragHandler.dragX=-1;

		needsRedraw=true;

		// The cursor is a 2-pixel green XOR bar across the full view height, drawn only when its
		// pixel lies within the view width.
		if(cursorMoved)
		{
			if(prevCursor >-1 || cursor>-1)
			{
				g.setColor(Color.black);
				g.setXORMode(Color.green);
			}
			if(cursor>-1&& cursor>= 0 && cursor<=MainFrame.waveformView.getSize().width)
				g.fillRect(cursor,0,2,MainFrame.waveformView.getSize().height);
			cursorMoved=false;
		}
	}
}
