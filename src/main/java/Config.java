/*
 * A modal Swing dialog for editing a track's sound-position nodes, plus the static entry point
 * that finds or creates those nodes from a click on the track area. markPositionNodes turns the
 * click into a track and a sample time. It then picks, creates, copies, pastes or deletes nodes,
 * and either opens the dialog or sends the list straight to CoreLink. The dialog, its mouse
 * handlers and its button handler all work on the same static state: nodeList, selectedNode,
 * viewMode and the pan offsets. Closing the dialog sends every node to CoreLink through sendNodes
 * and clears the static menus so the next instance starts empty.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Many components and all editing state are static, so they outlive each dialog instance and are
 * shared with markPositionNodes, which fills them before the constructor reads them.
 */
public class Config extends JDialog
{
	/**
	 * Needed because the constructor sets the close operation to do nothing, so the title-bar
	 * close button only works through this listener.
	 */
	static class WindowCloser extends WindowAdapter
	{

		public void windowClosing(WindowEvent windowevent)
		{
			// Reacts only to its own dialog, so closing runs the same sendNodes and cleanup path
			// as the OK button.
			if(windowevent.getSource() == dialog)
				dialog.closeDialog();
		}

		private final Config dialog;

		WindowCloser(Config config)
		{
			dialog = config;
		}
	}


	/**
	 * Remembered dialog position: closeDialog stores the current bounds here and the next
	 * constructor reuses them.
	 */
	static public int dialogX= 30;
	static public int dialogY= 30;
	
	static public int pressX= 0; // Mouse-Down von X Koordinate
	static public int pressY= 0; // Mouse-Down von Y Koordinate
	/**
	 * Current pan of the 3D view: pressX minus the current mouse X plus savedOffsetX, recomputed
	 * on every drag that does not start on the handle.
	 */
	static public int dragX= 0;
	static public int dragY= 0;
	/**
	 * Pan committed when the mouse is released, so the next drag continues from where the last one
	 * ended.
	 */
	static public int savedOffsetX;
	static public int savedOffsetY;
	static public int halfWidth; // verwaltet Groesse des 3D-Koordinatensystems
	/**
	 * Set to 190 by markPositionNodes and used there to size the eight corner points of graphView.
	 */
	static public int viewRadius;
	static public int halfHeight;
	static public int viewMode; // Bit 1: 3D-Ansicht, Bit 2: alle Knoten ziehen
	/**
	 * The number of nodes shown on each side of the selected node.
	 * Kept between 2 and 100 by the + and - buttons, and used as the index into graphView.trackX
	 * and trackY for the handle hit test in mouseMoved.
	 */
	static public byte shownNodeCount= 5;
	/**
	 * True while the pointer is inside the handle square, which makes a 3D drag move the selected
	 * node instead of panning the view.
	 */
	static public boolean overHandle= false;

	
	/**
	 * Builds the whole dialog, then blocks in setVisible(true) because it is modal, so
	 * markPositionNodes must set nodeList and selectedNode first.
	 */
	public Config(Frame frame)
	{
		super(frame);
		windowCloser = new WindowCloser(this);
		// MenuItems...
		frontLeftItem = new JMenuItem("Front Left");
		frontCenterItem = new JMenuItem("Front Center");
		frontRightItem = new JMenuItem("Front Right");
		middleLeftItem = new JMenuItem("Middle Left");
		middleCenterItem = new JMenuItem("Middle Center");
		middleRightItem = new JMenuItem("Middle Right");
		surroundLeftItem = new JMenuItem("Surround Left");
		surroundCenterItem = new JMenuItem("Surround Center");
		surroundRightItem = new JMenuItem("Surround Right");
		addStrongAccelItem = new JMenuItem("Add Strong Acceleration");
		addAccelItem = new JMenuItem("Add Acceleration");
		linearizeItem = new JMenuItem("Linearize");
		addSpeedReduceItem = new JMenuItem("Add Speedreduction");
		addStrongReduceItem = new JMenuItem("Add Strong Speedreduction");
		//Button Zeugs...
		view2DButton = new JRadioButton("2D view");
		view3DButton = new JRadioButton("3D view");
		dragNodeButton = new JRadioButton("Drag node");
		dragAllButton = new JRadioButton("Drag all");
		toolbarPanel = new JPanel();
		viewPanel = new JPanel();
		removeButton = new JButton();
		positionField = new JTextField();
		okButton = new JButton();
		actionHandler = new ButtonActionHandler();
		setVisible(false);
		// Reopens at the last saved position with a fixed 785 by 455 size.
		MainFrame.sizeDialog(this, dialogX, dialogY, 785, 455);
		setTitle("AudioCutter Cinema Mark I - Soundposition");
		setModal(true);
		// With DO_NOTHING_ON_CLOSE only WindowCloser or the OK button close the dialog, and
		// sendNodes always runs.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));
		viewPanel.setLayout(new GridLayout(1, 2, 2, 2));
		getContentPane().add("Center", viewPanel);
		graphView.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
		viewPanel.add(graphView);
		// Aufrufen des sichenrn Offsets
		dragX=savedOffsetX;
		dragY=savedOffsetY;
		positionMenu.add(frontLeftItem);
		positionMenu.add(frontCenterItem);
		positionMenu.add(frontRightItem);
		positionMenu.addSeparator();
		positionMenu.add(middleLeftItem);
		positionMenu.add(middleCenterItem);
		positionMenu.add(middleRightItem);
		positionMenu.addSeparator();
		positionMenu.add(surroundLeftItem);
		positionMenu.add(surroundCenterItem);
		positionMenu.add(surroundRightItem);
		positionMenu.pack();
		viewPanel.add(soundPanel);
		speedMenu.add(addStrongAccelItem);
		speedMenu.add(addAccelItem);
		speedMenu.addSeparator();
		speedMenu.add(linearizeItem);
		speedMenu.addSeparator();
		speedMenu.add(addSpeedReduceItem);
		speedMenu.add(addStrongReduceItem);
		speedMenu.pack();
		// The toolbar is packed against the right edge.
		toolbarPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		getContentPane().add("South", toolbarPanel);
		modePanel.setLayout(new GridLayout(2, 2, 0, 0));
		// Bit value 1 picks the 3D radio button and bit value 2 picks "Drag all". For example,
		// viewMode 3 selects both 3D and Drag all.
		if((viewMode & 1) == 1)
			view3DButton.setSelected(true);
		else
			view2DButton.setSelected(true);
		if((viewMode & 2) == 2)
			dragAllButton.setSelected(true);
		else
			dragNodeButton.setSelected(true);
		modePanel.add(view2DButton);
		modePanel.add(dragNodeButton);
		modePanel.add(view3DButton);
		modePanel.add(dragAllButton);
		toolbarPanel.add(modePanel);
		moreButton.setText("+");
		moreButton.setToolTipText("Show more positionnodes");
		toolbarPanel.add(moreButton);
		lessButton.setText("-");
		lessButton.setToolTipText("Show less positionnodes");
		toolbarPanel.add(lessButton);
		toolbarPanel.add(new Spacer());
		prevButton.setText("<<");
		prevButton.setToolTipText("Go to before soundposition");
		prevButton.setForeground(Color.red);
		toolbarPanel.add(prevButton);
		prevButton.setEnabled(true);
		nextButton.setText(">>");
		nextButton.setToolTipText("Go to next soundposition");
		nextButton.setForeground(Color.blue);
		toolbarPanel.add(nextButton);
		nextButton.setEnabled(true);
		removeButton.setText("Remove");
		removeButton.setToolTipText("Remove active soundposition-node");
		removeButton.setForeground(Color.white);
		toolbarPanel.add(removeButton);
		removeButton.setEnabled(true);
		toolbarPanel.add(new Spacer());
		positionField.setEnabled(false);
		positionField.setColumns(8);
		positionField.setHorizontalAlignment(JTextField.RIGHT);
		toolbarPanel.add(positionField);
		// A node with no predecessor is the list head. Removal works by selecting prev and
		// unlinking its next, so the head can't be removed and Remove is disabled with <<.
		if(selectedNode.prev == null)
		{
			prevButton.setEnabled(false);
			removeButton.setEnabled(false);
		}
		if(selectedNode.next == null)
			nextButton.setEnabled(false);
		toolbarPanel.add(new Spacer());
		okButton.setText("OK");
		toolbarPanel.add(okButton);

		view3DButton.addActionListener(actionHandler);
		view2DButton.addActionListener(actionHandler);
		dragNodeButton.addActionListener(actionHandler);
		dragAllButton.addActionListener(actionHandler);
		moreButton.addActionListener(actionHandler);
		lessButton.addActionListener(actionHandler);
		nextButton.addActionListener(actionHandler);
		prevButton.addActionListener(actionHandler);
		removeButton.addActionListener(actionHandler);
		okButton.addActionListener(actionHandler);
		frontLeftItem.addActionListener(actionHandler);
		frontCenterItem.addActionListener(actionHandler);
		frontRightItem.addActionListener(actionHandler);
		middleLeftItem.addActionListener(actionHandler);
		middleCenterItem.addActionListener(actionHandler);
		middleRightItem.addActionListener(actionHandler);
		surroundLeftItem.addActionListener(actionHandler);
		surroundCenterItem.addActionListener(actionHandler);
		surroundRightItem.addActionListener(actionHandler);
		addStrongAccelItem.addActionListener(actionHandler);
		addAccelItem.addActionListener(actionHandler);
		linearizeItem.addActionListener(actionHandler);
		addSpeedReduceItem.addActionListener(actionHandler);
		addStrongReduceItem.addActionListener(actionHandler);

		// These handlers are attached to the static graphView and soundPanel shared by every
		// dialog instance.
		mousedraghandler = new MouseDragHandler();
		graphView.addMouseMotionListener(mousedraghandler);
		mousepresshandler = new MousePressHandler();
		graphView.addMouseListener(mousepresshandler);
		soundPanel.addMouseListener(mousepresshandler);
		addWindowListener(windowCloser);
		updatePositionText();
		graphView.repaint();
	}

	/**
	 * Clears the track's nodes in the core, then sends every node to CoreLink in list order, stopping at
	 * the first node that CoreLink rejects. Afterwards selectedNode is always null, so callers
	 * must reselect before using it.
	 */
	static void sendNodes()
	{
		CoreLink.clearSoundPositions(nodeList.handle);
		for(selectedNode = nodeList.head; selectedNode != null;)
			if(!CoreLink.setSoundPosition(nodeList.handle, selectedNode))
				selectedNode = null;
			else
				selectedNode = selectedNode.next;

	}

	/**
	 * Sends the nodes to CoreLink first, then detaches the listeners so a disposed instance stops
	 * reacting to the shared static buttons and views.
	 */
	void closeDialog()
	{
		sendNodes();
		lessButton.removeActionListener(actionHandler);
		view3DButton.removeActionListener(actionHandler);
		view2DButton.removeActionListener(actionHandler);
		dragNodeButton.removeActionListener(actionHandler);
		dragAllButton.removeActionListener(actionHandler);
		moreButton.removeActionListener(actionHandler);
		nextButton.removeActionListener(actionHandler);
		prevButton.removeActionListener(actionHandler);
		removeButton.removeActionListener(actionHandler);
		okButton.removeActionListener(actionHandler);
		frontLeftItem.removeActionListener(actionHandler);
		frontCenterItem.removeActionListener(actionHandler);
		frontRightItem.removeActionListener(actionHandler);
		middleLeftItem.removeActionListener(actionHandler);
		middleCenterItem.removeActionListener(actionHandler);
		middleRightItem.removeActionListener(actionHandler);
		surroundLeftItem.removeActionListener(actionHandler);
		surroundCenterItem.removeActionListener(actionHandler);
		surroundRightItem.removeActionListener(actionHandler);
		addStrongAccelItem.removeActionListener(actionHandler);
		addAccelItem.removeActionListener(actionHandler);
		linearizeItem.removeActionListener(actionHandler);
		addSpeedReduceItem.removeActionListener(actionHandler);
		addStrongReduceItem.removeActionListener(actionHandler);
		graphView.removeMouseMotionListener(mousedraghandler);
		graphView.removeMouseListener(mousepresshandler);
		soundPanel.removeMouseListener(mousepresshandler);
		// The popup menus and modePanel are static, so their items must be cleared here or the
		// next constructor would add a second set beside the old one.
		positionMenu.removeAll();
		speedMenu.removeAll();
		modePanel.removeAll();
		// Saved before dispose so the next dialog opens where this one was.
		dialogX= getBounds().x;
		dialogY= getBounds().y;
		removeWindowListener(windowCloser);
		dispose();
		try
		{
			finalize();
		}
		catch(Throwable throwable)
		{
		}
	}

	/**
	 * Places a node and gives it a position blended from its neighbours. posX is an absolute
	 * sample time and weight is how much the previous node's values count against the next node's.
	 */
	static void averageNodeAt(int posX, int weight)
	{
		// A posX of 0 reuses the head node rather than inserting a new one. The new node's
		// priority is stored relative to the track start (nodeList.position).
		if(posX != 0)
		{
			selectedNode = new SortedNode();
			selectedNode.priority = posX - nodeList.position;
			selectedNode.insertInto(nodeList);
			selectedNode.value = 0;
			selectedNode.group = 0;
		} else
		{
			selectedNode = nodeList.head;
		}
		// Starts from the predecessor's position, so a node with no next simply copies it.
		if(selectedNode.prev != null)
		{
			selectedNode.value = selectedNode.prev.value;
			selectedNode.group = selectedNode.prev.group;
		}
		// weight 0 takes the midpoint. Otherwise it takes a weighted mean using integer division:
		// prev value 1000, next 0 and weight 3 give (3000 + 0) / 4 = 750.
		if(selectedNode.getNext() != null)
			if(weight == 0)
			{
				selectedNode.value = (selectedNode.value + selectedNode.getNext().value) / 2;
				selectedNode.group = (selectedNode.group + selectedNode.getNext().group) / 2;
			} else
			{
				selectedNode.value = (selectedNode.value * weight + selectedNode.next.value) / (weight + 1);
				selectedNode.group = (selectedNode.group * weight + selectedNode.next.group) / (weight + 1);
			}

	}

	/**
	 * Maps a click at pixel (posX, posY) on the track area to a track and a time, then acts by
	 * cmd. 0 asks, then opens the dialog; 2 generates nodes; 3 opens the dialog; 4 deletes a
	 * range; 5 copies; 6 pastes; any other value adds one node.
	 */
	public static void markPositionNodes(int posX, int posY, int cmd)
	{
		// A node counts as hit if it lies within 3 pixels either side of the click.
		int lim1 = posX - 3;
		int lim2 = posX + 3;
		// Row is 1-based. With rowHeight 20 and posY 45: 45 / 20.5 = 2.19, which truncates to 2
		// and gives row 3. Vertical scrolling is then added on.
		int row = (int)((double)posY / (WaveformPanel.rowHeight + 0.5D)) + 1;
		if(MainFrame.instance.trackVerticalScrollBar.isEnabled())
			row += MainFrame.instance.trackVerticalScrollBar.getValue();
		// trackListHead is skipped before counting, and row only decreases on active tracks
		// visible in the current layer (layer 0 shows all). nodeList ends at the row-th visible
		// track.
		for(nodeList = MainFrame.trackListHead; nodeList.next != null && row > 0;)
		{
			nodeList = nodeList.next;
			if((nodeList.layer == MainFrame.currentLayer || MainFrame.currentLayer == 0) && nodeList.active)
				row--;
		}

		// Row still positive means the click fell below the last visible track.
		if(row > 0)
			return;
		// Pixel to sample time. With zoomLevel 50 and scrollOffset 1000, posX 100 gives lim1 5850,
		// lim2 6150 and posX 6000.
		lim1 = lim1 * MainFrame.zoomLevel + MainFrame.scrollOffset;
		lim2 = lim2 * MainFrame.zoomLevel + MainFrame.scrollOffset;
		// The whole window lies before the track starts, so nothing can be hit.
		if(lim2 < nodeList.position)
			return;
		posX = posX * MainFrame.zoomLevel + MainFrame.scrollOffset;
		// Skips to the first node at or after lim1, or to the last node if none is.
		for(selectedNode = nodeList.head; selectedNode.getNext() != null && selectedNode.priority + nodeList.position < lim1;)
			selectedNode = selectedNode.getNext();

		// Moves forward while the next node is closer to the click, leaving selectedNode on the
		// nearest node from that point on.
		for(; selectedNode.getNext() != null && Math.abs((selectedNode.priority + nodeList.position) - posX) > Math.abs((selectedNode.getNext().priority + nodeList.position) - posX);)
			selectedNode = selectedNode.getNext();

		// The nearest node is outside the tolerance window, so no node was hit and cmd decides
		// what to create or edit.
		if(selectedNode.priority + nodeList.position < lim1 || selectedNode.priority + nodeList.position > lim2)
		{
			if(cmd == 0)
			{
				int ret = JOptionPane.showConfirmDialog(null,
						"No positionnode found. " + "Create a new node here?",
						"AudioCutter Cinema Mark I",
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE);
				// Only the Cancel button aborts. Otherwise a node is added at the click.
				if (ret == JOptionPane.CANCEL_OPTION) {
					return;
				}
			}
			// The marked area of the waveform view. A negative start or end means nothing is
			// marked, so the whole sample length is used.
			int iL = (int)MainFrame.waveformView.startPos;
			int iR = (int)MainFrame.waveformView.endPos;
			if(iL < 0 || iR < 0)
			{
				iL = 0;
				iR = MainFrame.maxSampleLength;
			}
			// Clamped so the range never starts before the track does.
			if(iL < nodeList.position)
				iL = nodeList.position;
			if(cmd == 2)
			{
				// Keeping iL at 10 or more means every position handed to averageNodeAt is
				// nonzero, so each generated node is inserted rather than reusing the head.
				if(iL < 10)
					iL = 10;
				String input = (String)JOptionPane.showInputDialog(MainFrame.instance,
						"Please enter number of nodes (n>1)!",
						"AudioCutter Cinema Mark I", JOptionPane.QUESTION_MESSAGE,
						null,
						null,
						"10");
				if (input == null)
					return;
				int nodeCount=10;
				try {
					nodeCount=Integer.valueOf(input).intValue();
				} catch (NumberFormatException nfe)
				{return;}
				if (nodeCount<2)
				{
					JOptionPane.showConfirmDialog(null,
							"Number of nodes is too small!\n" +
							"Operation cancelled.",
							"AudioCutter Cinema Mark I",
							JOptionPane.DEFAULT_OPTION,
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Even spacing with both ends included: iL 1000, iR 10000 and 10 nodes give an
				// interval of 9000 / 9 = 1000, with nodes at 1000, 2000 and so on up to 10000.
				// Gaps under 4 samples are refused.
				double interval = (double)(iR - iL) / ((double)nodeCount - 1.0D);
				if(interval < 4D)
				{
					JOptionPane.showConfirmDialog(null,
							"Marked area is too small for this number of " +
							"nodes!\n" +
							"Operation cancelled.",
							"AudioCutter Cinema Mark I",
							JOptionPane.DEFAULT_OPTION,
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				double curPosition = iL;
				for(int i = 0; i < nodeCount; i++)
				{
					// The weight nodeCount - i falls from nodeCount to 1, so later nodes lean more
					// toward their next neighbour's position.
					averageNodeAt((int)curPosition, nodeCount - i);
					curPosition += interval;
				}

			} else
			if(cmd == 4)
			{
				// Deletes every node after the head whose absolute time lies in [iL, iR], so the
				// track's first node always survives, as it does a paste. After each removal the
				// scan restarts after the head, so it never follows a link from a node it has just
				// unlinked.
				selectedNode = nodeList.head.next;
				do
				{
					if(selectedNode == null)
						break;
					if(selectedNode.priority + nodeList.position >= iL && selectedNode.priority + nodeList.position <= iR)
					{
						selectedNode.unlink();
						selectedNode = nodeList.head;
					}
					selectedNode = selectedNode.next;
				} while(true);
			} else
			if(cmd == 5)
			{
				// A new copy starts from an empty clipboard.
				clipboardList = new LinkedBuffer();
				for(selectedNode = nodeList.head; selectedNode != null; selectedNode = selectedNode.next)
					if(selectedNode.priority + nodeList.position >= iL && selectedNode.priority + nodeList.position <= iR)
					{
						SortedNode copyNode = new SortedNode();
						copyNode.value = selectedNode.value;
						copyNode.group = selectedNode.group;
						// Stored relative to iL, so a paste can shift the copied pattern to any
						// new start.
						copyNode.priority = (selectedNode.priority + nodeList.position) - iL;
						copyNode.insertInto(clipboardList);
					}

				// Copying changes no nodes, so it returns before the prune and before opening the
				// dialog.
				MainFrame.refreshView();
				return;
			} else
			if(cmd == 6 && clipboardList.head != null)
			{
				selectedNode = clipboardList.head;
				// The paste spans as long as the clipboard, from its first to its last node. With
				// no marked area, iR is taken from the view's end position instead.
				iR = iL + (selectedNode.getLast().priority - selectedNode.priority);
				if(MainFrame.waveformView.startPos <= 0.0D || MainFrame.waveformView.endPos <= 0.0D)
					iR = (int)MainFrame.waveformView.endPos;
				// Clears the target range but starts after the head, so the track's first node
				// always survives a paste.
				if(nodeList.head != null)
				{
					selectedNode = nodeList.head.next;
					do
					{
						if(selectedNode == null)
							break;
						if(selectedNode.priority + nodeList.position >= iL && selectedNode.priority + nodeList.position <= iR)
						{
							selectedNode.unlink();
							selectedNode = nodeList.head.next;
							continue;
						}
						selectedNode = selectedNode.next;
					} while(true);
				}
				for(selectedNode = clipboardList.head; selectedNode != null; selectedNode = selectedNode.next)
				{
					SortedNode pasteNode = new SortedNode();
					pasteNode.value = selectedNode.value;
					pasteNode.group = selectedNode.group;
					// Moves back from clipboard-relative to track-relative time: clipboard
					// priority 500, iL 8000 and track position 2000 give 6500.
					pasteNode.priority = (selectedNode.priority + iL) - nodeList.position;
					pasteNode.insertInto(nodeList);
				}

			} else
			{
				// Adds a single node at the click time whose position is the midpoint of its
				// neighbours.
				averageNodeAt(posX, 0);
			}
		}
		// selectedTrack is the track selectedTrackNumber steps after trackListHead, or null when
		// no track number is set.
		if(MainFrame.selectedTrackNumber > 0)
		{
			int newRow = MainFrame.selectedTrackNumber;
			for(selectedTrack = MainFrame.trackListHead; selectedTrack != null && selectedTrack.next != null && newRow > 0;)
			{
				newRow--;
				selectedTrack = selectedTrack.next;
			}

		} else
		{
			selectedTrack = null;
		}
		// Builds the eight corners of a box for graphView. X is ±halfWidth, Y is ±halfHeight and Z
		// is ±viewRadius, with corners 0 to 3 on the -Z face and 4 to 7 on the +Z face.
		graphView.pointX = new int[8];
		graphView.pointY = new int[8];
		graphView.pointZ = new int[8];
		graphView.savedX = new int[8];
		graphView.savedY = new int[8];
		graphView.savedZ = new int[8];
		viewRadius = 190;
		// 190 times 0.7 gives halfWidth 133, and halfHeight becomes 44.
		halfWidth = (int)((double)viewRadius * 0.7D);
		halfHeight = halfWidth / 3;
		graphView.savedX[0] = -halfWidth;
		graphView.savedX[1] = -halfWidth;
		graphView.savedX[2] = halfWidth;
		graphView.savedX[3] = halfWidth;
		graphView.savedX[4] = halfWidth;
		graphView.savedX[5] = -halfWidth;
		graphView.savedX[6] = halfWidth;
		graphView.savedX[7] = -halfWidth;
		graphView.savedY[0] = halfHeight;
		graphView.savedY[1] = -halfHeight;
		graphView.savedY[2] = -halfHeight;
		graphView.savedY[3] = halfHeight;
		graphView.savedY[4] = halfHeight;
		graphView.savedY[5] = halfHeight;
		graphView.savedY[6] = -halfHeight;
		graphView.savedY[7] = -halfHeight;
		graphView.savedZ[0] = -viewRadius;
		graphView.savedZ[1] = -viewRadius;
		graphView.savedZ[2] = -viewRadius;
		graphView.savedZ[3] = -viewRadius;
		graphView.savedZ[4] = viewRadius;
		graphView.savedZ[5] = viewRadius;
		graphView.savedZ[6] = viewRadius;
		graphView.savedZ[7] = viewRadius;
		// Only 0 and 3 open the editor. All other commands send the changed list to CoreLink at
		// once and redraw.
		if(cmd == 0 || cmd == 3)
		{
			new Config(MainFrame.instance).setVisible(true);
		} else
		{
			sendNodes();
			MainFrame.refreshView();
		}
	}

	/**
	 * Shows the selected node's time, which is relative to the track start, with the current unit
	 * appended.
	 */
	void updatePositionText()
	{
		positionField.setText(Units.formatDisplayTime(selectedNode.priority) + " " + Units.getTimeUnit());
	}

	void showNotEnoughNodesMessage()
	{
		JOptionPane.showConfirmDialog(MainFrame.instance,
		"Not enough soundnodes found for operation!",
		"AudioCutter Cinema Mark I", JOptionPane.DEFAULT_OPTION,
		JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Reshapes the timing of the nodes after the head while keeping their order of positions. A
	 * factor above 1 stretches the early gaps and compresses the late ones, and a factor below 1
	 * does the reverse.
	 */
	void scaleNodeSpacing(double scaleFactor)
	{
		int numberOfNodes = 1;
		for(SortedNode node = nodeList.head; node.next != null; node = node.getNext())
			numberOfNodes++;

		if(numberOfNodes < 2)
		{
			showNotEnoughNodesMessage();
			return;
		}
		double scale = scaleFactor;
		// The multiplier moves linearly from scaleFactor and reaches 1 halfway along the list. For
		// 3 nodes with factor 1.4, the step is -0.4, so the gaps are scaled by 1.4 and then by
		// 1.0.
		double scaleStep = (1.0D - scaleFactor) / ((double)(numberOfNodes - 1) / 2D);
		int prevPriority = 0;
		for(SortedNode node = nodeList.head.next; node != null; node = node.next)
		{
			// Scales the gap from the previous node's old priority, not its new one. A node at
			// 1000 after a head at 0, scaled by 1.4, moves to about 1400, truncated by the cast.
			int newPriority = (int)(prevPriority + (double)(node.priority - prevPriority) * scale);
			// Clamped strictly between the old priorities of its neighbours, so no two nodes land
			// on the same time.
			if(newPriority <= prevPriority)
				newPriority = prevPriority + 1;
			if(node.next != null && newPriority >= node.next.priority)
				newPriority = node.next.priority - 1;
			prevPriority = node.priority;
			node.priority = newPriority;
			scale += scaleStep;
		}

		graphView.repaint();
		updatePositionText();
	}

	/**
	 * Re-times the nodes so time is spent in proportion to the distance travelled in the
	 * value/group plane, which gives a constant speed. The last node's time is kept and the head's
	 * is left alone.
	 */
	void normalizeNodes()
	{
		double totalDistance = 0.0D;
		SortedNode node = nodeList.head;
		// Needs the head plus at least two more nodes, since the first and last are fixed.
		if(node.getNext() == null || node.getNext().getNext() == null)
		{
			showNotEnoughNodesMessage();
			return;
		}
		do
		{
			if(node.getNext() == null)
				break;
			totalDistance += Math.pow(Math.pow(Math.abs(node.value - node.getNext().value), 2D) + Math.pow(Math.abs(node.group - node.getNext().group), 2D), 0.5D);
			node = node.getNext();
		} while(true);
		// Nodes that never move leave no path to share the time out by, so their times stay.
		if(totalDistance == 0.0D)
			return;
		// Zeit des letzten Knotens bleibt, die anderen folgen der Weglaenge
		double stepSize = (double)node.priority / totalDistance;
		node = nodeList.head.getNext();
		do
		{
			if(node == null || node.getNext() == null)
				break;
			// Each inner node follows its predecessor by its own path length times stepSize. For
			// points (0,0), (300,400) and (600,800) with the last at 2000, the lengths are 500 and
			// 500, stepSize is 2, and the middle node goes to 1000.
			totalDistance = Math.pow(Math.pow(Math.abs(node.value - node.prev.value), 2D) + Math.pow(Math.abs(node.group - node.prev.group), 2D), 0.5D);
			node.priority = (int)(node.prev.priority + totalDistance * stepSize);
			node = node.getNext();
		} while(true);
		graphView.repaint();
		updatePositionText();
	}

	/**
	 * Moves the selected node or pans the 3D view while the mouse is dragged over graphView.
	 */
	class MouseDragHandler extends MouseMotionAdapter
	{

		public void mouseDragged(MouseEvent mouseevent)
		{
			if(mouseevent.isPopupTrigger())
				return;
			int oldX = Config.selectedNode.value;
			int oldY = Config.selectedNode.group;
			// In 3D mode, a drag that began on the handle moves the node by 8 units per pixel. Any
			// other drag pans the view.
			if((Config.viewMode & 1) == 1)
			{
				if(Config.overHandle)
				{
					// dragStart is reset on every event, so each step adds only the movement since
					// the last one. For example, 3 pixels right adds 24 to value.
					Config.selectedNode.value -= (Config.dragStartX - mouseevent.getX()) * 8;
					Config.selectedNode.group -= (Config.dragStartY - mouseevent.getY()) * 8;
					Config.dragStartX = mouseevent.getX();
					Config.dragStartY = mouseevent.getY();
				} else
				{
					// The pan is measured from the press point, so the view follows the mouse
					// without drift until release commits it.
					Config.dragX = (Config.pressX - mouseevent.getX()) + Config.savedOffsetX;
					Config.dragY = (Config.pressY - mouseevent.getY()) + Config.savedOffsetY;
				}
			} else
			{
				// 2D mapping: the panel centre is value 0 and every width/6 pixels is 1000 units.
				// The vertical axis also scales by width, with origin at width/3. With width 390,
				// x 260 gives 1000 and y 195 gives 1000.
				Config.selectedNode.value = (int)((((double)mouseevent.getX() - (double)Config.graphView.getSize().width / 2D) * 1000D) / ((double)Config.graphView.getSize().width / 6D));
				Config.selectedNode.group = (int)((((double)mouseevent.getY() - (double)Config.graphView.getSize().width / 3D) * 2000D) / ((double)Config.graphView.getSize().width / 3D));
			}
			// Value is kept in [-3000, 3000] and group in [-2000, 4000] before any other node
			// moves.
			if(Config.selectedNode.value > 3000)
				Config.selectedNode.value = 3000;
			else
			if(Config.selectedNode.value < -3000)
				Config.selectedNode.value = -3000;
			if(Config.selectedNode.group > 4000)
				Config.selectedNode.group = 4000;
			else
			if(Config.selectedNode.group < -2000)
				Config.selectedNode.group = -2000;
			// Drag-all shifts every other node by the same clamped change as the selected node.
			// Those other nodes are not clamped.
			if((Config.viewMode & 2) == 2)
			{
				for(SortedNode node = Config.nodeList.head; node != null; node = node.next)
					if(node != Config.selectedNode)
					{
						node.value += Config.selectedNode.value - oldX;
						node.group += Config.selectedNode.group - oldY;
					}

			}
			Config.graphView.repaint();
		}

		/**
		 * Decides overHandle from the pointer's offset from the panel centre.
		 */
		public void mouseMoved(MouseEvent evt)
		{
			int offsetX = evt.getX() - Config.graphView.getBounds().width / 2;
			int offsetY = evt.getY() - Config.graphView.getBounds().height / 2;
			try
			{
				// The hit area is a square reaching handleRadius on each side of the handle point. The
				// NullPointerException catch covers the time before graphView has built its track
				// arrays.
				if(offsetX >= Config.graphView.trackX[Config.shownNodeCount] - Config.graphView.handleRadius && offsetX <= Config.graphView.trackX[Config.shownNodeCount] + Config.graphView.handleRadius && offsetY >= Config.graphView.trackY[Config.shownNodeCount] - Config.graphView.handleRadius && offsetY <= Config.graphView.trackY[Config.shownNodeCount] + Config.graphView.handleRadius)
					Config.overHandle = true;
				else
					Config.overHandle = false;
				Config.graphView.repaint();
			}
			catch(NullPointerException nullpointerexception)
			{
			}
		}

	}

	/**
	 * One listener for every button and menu item, which tells the source apart by identity.
	 */
	class ButtonActionHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent evt)
		{
			Object eventSrc = evt.getSource();
			if(eventSrc == view2DButton)
			{
				view3DButton.setSelected(false);
				view2DButton.setSelected(true);
				// Clears bit value 1 by setting it and then subtracting: 3 becomes (3 | 1) - 1 =
				// 2, and 2 stays 2.
				Config.viewMode = (Config.viewMode | 1) - 1;
				Config.graphView.repaint();
			}
			if(eventSrc == view3DButton)
			{
				view2DButton.setSelected(false);
				view3DButton.setSelected(true);
				Config.viewMode |= 1;
				Config.graphView.repaint();
			}
			if(eventSrc == dragNodeButton)
			{
				dragAllButton.setSelected(false);
				dragNodeButton.setSelected(true);
				// Clears bit value 2 the same way: 3 becomes (3 | 2) - 2 = 1.
				Config.viewMode = (Config.viewMode | 2) - 2;
			}
			// The else chain starts here, so the three checks above always run, while the branches
			// below are mutually exclusive.
			if(eventSrc == dragAllButton)
			{
				dragNodeButton.setSelected(false);
				dragAllButton.setSelected(true);
				Config.viewMode |= 2;
			} else
			if(eventSrc == Config.moreButton)
			{
				// Stays inside 2 to 100. The opposite button is always re-enabled, and the button
				// at its limit is disabled.
				if(Config.shownNodeCount < 100)
				{
					Config.shownNodeCount++;
					Config.graphView.repaint();
				}
				if(Config.shownNodeCount == 100)
					Config.moreButton.setEnabled(false);
				Config.lessButton.setEnabled(true);
			} else
			if(eventSrc == Config.lessButton)
			{
				if(Config.shownNodeCount > 2)
				{
					Config.shownNodeCount--;
					Config.graphView.repaint();
				}
				if(Config.shownNodeCount == 2)
					Config.lessButton.setEnabled(false);
				Config.moreButton.setEnabled(true);
			} else
			if((eventSrc == Config.prevButton) || (eventSrc == Config.nextButton) || (eventSrc == removeButton))
			{
				// Before stepping away from a node, sends it to CoreLink and unlinks it if
				// CoreLink rejects it. Remove skips this, since the node is about to go anyway.
				if(eventSrc != removeButton)
					if (!CoreLink.setSoundPosition(Config.nodeList.handle, Config.selectedNode)) {
						Config.selectedNode.unlink();
					}
				Config.nextButton.setEnabled(true);
				Config.prevButton.setEnabled(true);
				removeButton.setEnabled(true);
				if(eventSrc == Config.prevButton)
				{
					if(Config.selectedNode.prev != null)
						Config.selectedNode = Config.selectedNode.prev;
				} else
				if(eventSrc == Config.nextButton)
				{
					if(Config.selectedNode.getNext() != null)
						Config.selectedNode = Config.selectedNode.getNext();
				} else
				if(eventSrc == removeButton)
				{
					// Works only because the button is disabled on the head: the predecessor
					// becomes the selection and the old node is unlinked through it.
					Config.selectedNode = Config.selectedNode.prev;
					Config.selectedNode.getNext().unlink();
				}
				updatePositionText();
				while(Config.nextButton.isSelected() || Config.prevButton.isSelected()) 
					;
				// Greys out any navigation that would step past either end of the list.
				if(Config.selectedNode.getNext() == null)
					Config.nextButton.setEnabled(false);
				if(Config.selectedNode.prev == null)
				{
					Config.prevButton.setEnabled(false);
					removeButton.setEnabled(false);
				}
				Config.graphView.repaint();
			} else
			if(eventSrc == addStrongAccelItem)
				scaleNodeSpacing(1.4D);
			else
			if(eventSrc == addAccelItem)
				scaleNodeSpacing(1.1D);
			else
			if(eventSrc == linearizeItem)
				normalizeNodes();
			else
			if(eventSrc == addSpeedReduceItem)
				scaleNodeSpacing(0.9D);
			else
			if(eventSrc == addStrongReduceItem)
				scaleNodeSpacing(0.6D);
			else
			if(eventSrc == okButton)
				closeDialog();
			else
			if(eventSrc == frontLeftItem || 
			   eventSrc == frontCenterItem || 
			   eventSrc == frontRightItem || 
			   eventSrc == middleLeftItem || 
			   eventSrc == middleCenterItem || 
			   eventSrc == middleRightItem ||
			   eventSrc == surroundLeftItem || 
			   eventSrc == surroundCenterItem || 
			   eventSrc == surroundRightItem)
			{
				// The row picks group: front 0, middle 1000, surround 2000. The column picks
				// value: left -1000, centre 0, right 1000.
				if(eventSrc == frontLeftItem || eventSrc == frontCenterItem || eventSrc == frontRightItem)
					Config.selectedNode.group = 0;
				else
				if(eventSrc == middleLeftItem || eventSrc == middleCenterItem || eventSrc == middleRightItem)
					Config.selectedNode.group = 1000;
				else
				if(eventSrc == surroundLeftItem || eventSrc == surroundCenterItem || eventSrc == surroundRightItem)
					Config.selectedNode.group = 2000;
				if(eventSrc == frontLeftItem || eventSrc == middleLeftItem || eventSrc == surroundLeftItem)
					Config.selectedNode.value = -1000;
				else
				if(eventSrc == frontCenterItem || eventSrc == middleCenterItem || eventSrc == surroundCenterItem)
					Config.selectedNode.value = 0;
				else
				if(eventSrc == frontRightItem || eventSrc == middleRightItem || eventSrc == surroundRightItem)
					Config.selectedNode.value = 1000;
				// The preset position is sent to CoreLink right away, unlike dragged positions,
				// which go at navigation or close.
				CoreLink.setSoundPosition(Config.nodeList.handle, Config.selectedNode);
				Config.graphView.repaint();
				updatePositionText();
			}
		}

		ButtonActionHandler()
		{
		}
	}

	/**
	 * Opens the context menus and records where drags start.
	 */
	class MousePressHandler extends MouseAdapter
	{
		public void mousePressed(MouseEvent evt)
		{
			// The popup check runs in both mousePressed and mouseReleased because platforms differ
			// on which of the two events reports the popup trigger.
			if(evt.isPopupTrigger() && evt.getSource() == Config.graphView)
				Config.positionMenu.show(Config.graphView, evt.getX(), evt.getY());
			else
			if(!evt.isPopupTrigger() && evt.getSource() == Config.graphView)
			{
				// Records the drag start for moving the node if the press hits the handle, and the
				// pan start otherwise, matching the choice mouseDragged makes.
				if(Config.overHandle)
				{
					Config.dragStartX = evt.getX();
					Config.dragStartY = evt.getY();
				}
				else
				{
					Config.pressX = evt.getX();
					Config.pressY = evt.getY();
				}
			}
			else
			if(evt.isPopupTrigger() && evt.getSource() == Config.soundPanel)
			{
				// The speed menu is disabled when the list holds only the head node, since
				// scaleNodeSpacing and normalizeNodes need more, and enabled again when it holds more.
				Config.speedMenu.setEnabled(Config.nodeList.head.getNext() != null);
				Config.speedMenu.show(Config.soundPanel, evt.getX(), evt.getY());
				if(Config.nodeList.head.getNext() == null)
					Config.speedMenu.setEnabled(false);
			}
		}

		public void mouseReleased(MouseEvent evt)
		{
			if(evt.isPopupTrigger() && evt.getSource() == Config.graphView)
				Config.positionMenu.show(Config.graphView, evt.getX(), evt.getY());
			else
			if(!evt.isPopupTrigger() && evt.getSource() == Config.graphView)
			{
				// Commits the pan so the next pan drag starts from here.
				Config.savedOffsetX = Config.dragX;
				Config.savedOffsetY = Config.dragY;
			}
			else
			if(evt.isPopupTrigger() && evt.getSource() == Config.soundPanel)
			{
				Config.speedMenu.setEnabled(Config.nodeList.head.getNext() != null);
				Config.speedMenu.show(Config.soundPanel, evt.getX(), evt.getY());
				if(Config.nodeList.head.getNext() == null)
					Config.speedMenu.setEnabled(false);
			}
		}

	}

	WindowCloser windowCloser;
	/**
	 * Static, so markPositionNodes can set its corner arrays before any dialog exists.
	 */
	public static SoundfieldPanel graphView = new SoundfieldPanel();
	public static LevelMeterPanel soundPanel = new LevelMeterPanel();
	public static JPanel modePanel = new JPanel();
	public static JLabel infoLabel = new JLabel();
	JMenuItem frontLeftItem;
	JMenuItem frontCenterItem;
	JMenuItem frontRightItem;
	JMenuItem middleLeftItem;
	JMenuItem middleCenterItem;
	JMenuItem middleRightItem;
	JMenuItem surroundLeftItem;
	JMenuItem surroundCenterItem;
	JMenuItem surroundRightItem;
	JMenuItem addStrongAccelItem;
	JMenuItem addAccelItem;
	JMenuItem linearizeItem;
	JMenuItem addSpeedReduceItem;
	JMenuItem addStrongReduceItem;
	// Popups, die sich bei druecken der rechten Maustaste oeffnen
	static JPopupMenu positionMenu = new JPopupMenu("Set Position");
	static JPopupMenu speedMenu = new JPopupMenu("Edit Speed");
	JRadioButton view2DButton;
	JRadioButton view3DButton;
	JRadioButton dragNodeButton;
	JRadioButton dragAllButton;
	/**
	 * Static and shared across instances, so closeDialog must remove this instance's listener
	 * before the next dialog adds its own.
	 */
	static JButton moreButton = new JButton();
	static JButton lessButton = new JButton();
	JPanel toolbarPanel;
	JPanel viewPanel;
	static JButton prevButton = new JButton();
	static JButton nextButton = new JButton();
	JButton removeButton;
	JTextField positionField;
	JButton okButton;
	ButtonActionHandler actionHandler;
	MouseDragHandler mousedraghandler;
	MousePressHandler mousepresshandler;
	/**
	 * Press point of a handle drag, moved forward on every drag event.
	 */
	static int dragStartX;
	static int dragStartY;
	/**
	 * The node being edited. markPositionNodes sets it before opening the dialog, and sendNodes
	 * leaves it null.
	 */
	public static SortedNode selectedNode;
	/**
	 * The track whose nodes are edited. Its position field is the track's start time, and node
	 * priorities are relative to it.
	 */
	public static LinkedBuffer nodeList;
	/**
	 * The track found through MainFrame.selectedTrackNumber, or null.
	 */
	public static LinkedBuffer selectedTrack;
	/**
	 * Copied nodes, with times relative to the copied range's start. It starts empty and persists
	 * between calls so cmd 6 can paste what cmd 5 copied.
	 */
	public static LinkedBuffer clipboardList = new LinkedBuffer();
}
