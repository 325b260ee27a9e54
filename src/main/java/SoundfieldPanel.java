/*
 * Paints eight speaker points and a trail of SortedNode positions around Config.selectedNode, in
 * 3D or 2D depending on bit 1 of Config.viewMode. In 3D, paint() restores the saved speaker points
 * and fills the track arrays from the node links. It then rotates and perspective-scales
 * everything with rotatePoints(). Finally it draws the track in three depth bands with
 * drawLevelLines(), layered between the speaker outline and the labels. In 2D it draws speaker
 * ellipses and the trail as colored lines in screen space. Both modes refill prevSpeeds,
 * nextSpeeds and maxSpeed, then set showSpeeds on Config.soundPanel and repaint it.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JPanel;

// SoundfieldPanel: draws the speaker layout and the node path around the current node, in 3D or 2D.
//**********************************************************************************************************
class SoundfieldPanel extends JPanel {
	/**
	 * Used only by the 2D path, to walk the node list to the first segment to draw.
	 */
	SortedNode cursor;

	public float maxSpeed;
	public float prevSpeeds[];  // distance per priority step to the previous nodes (first 20)
	public float nextSpeeds[];  // distance per priority step to the following nodes (first 20)
	/**
	 * rotatePoints overwrites these arrays in place, so paint() copies them from savedX/Y/Z on
	 * every 3D pass.
	 */
	int pointX[], pointY[], pointZ[];  // speaker coordinates
	int trackX[], trackY[], trackZ[]; // node coordinates
	/**
	 * startIndex is the first filled slot of the track arrays and endIndex is one past the last;
	 * drawLevelLines only looks between them.
	 */
	int startIndex = 0, endIndex = 0;

	public int savedX[], savedY[], savedZ[];  // (speaker coordinate records)
	/**
	 * drawLevelLines sets this to the size of the selected node's marker, never less than 4.
	 */
	public int handleRadius;

	//------------------------------------------------------------------------------------------------------

	double cosYaw, sinYaw, cosPitch, sinPitch;

	public int viewDepth;

	//------------------------------------------------------------------------------------------------------
	// yaw/pitch rotation with perspective scaling of all speaker and track coordinates.

	void rotatePoints()
	{
		// Only the first eight speaker points are rotated, so the point arrays must hold at least
		// eight entries.
		for (byte i = 0; i < 8; i++) {
			// yaw
			double xPrime = (pointX[i] * cosYaw) - (pointZ[i] * sinYaw);
			// Yaw turns x and z about the vertical axis; pitch then turns y together with the new
			// z.
			double zPrime = (pointZ[i] * cosYaw) + (pointX[i] * sinYaw);
			// pitch
			double yPrime = (pointY[i] * cosPitch) - (zPrime * sinPitch);
			pointZ[i] = (int) ((pointY[i] * sinPitch) + (zPrime * cosPitch));

			// new scale (center = 1.0)
			double scale = (pointZ[i] <= 0 ? (1.0 + pointZ[i] / 900.0) : 1.0 / (1.0 - pointZ[i] / 900.0));
			// Scale is 1 at z 0 and shrinks toward 0 as z falls to -900; for positive z it grows.
			// For example, z -450 gives 0.5 and z 450 gives 2, so larger z looks nearer.
			pointY[i] = (int) (yPrime * scale);
			pointX[i] = (int) (xPrime * scale);
		}

		// All 2 * shownNodeCount track slots are rotated, including unfilled zero slots outside
		// startIndex..endIndex.
		for (int i = 0; i < Config.shownNodeCount * 2; i++) {
			// yaw
			double xPrime = (trackX[i] * cosYaw) - (trackZ[i] * sinYaw);
			double zPrime = (trackZ[i] * cosYaw) + (trackX[i] * sinYaw);
			// pitch
			double yPrime = (trackY[i] * cosPitch) - (zPrime * sinPitch);
			trackZ[i] = (int) ((trackY[i] * sinPitch) + (zPrime * cosPitch));

			// new scale (center = 1.0)
			double scale = (trackZ[i] <= 0 ? (1.0 + trackZ[i] / 900.0) : 1.0 / (1.0 - trackZ[i] / 900.0));
			trackY[i] = (int) (yPrime * scale);
			trackX[i] = (int) (xPrime * scale);
		}
	}

	//------------------------------------------------------------------------------------------------------
	// draws the track points whose z lies above aboveValue and up to belowValue, in ascending z order.

	void drawLevelLines(Graphics g, int aboveValue, int belowValue)
	{
		int nextValue, nextPointer;
		double depth = 0.0;
		// far holds the z of the last level drawn, so each pass moves strictly toward larger z.
		int far = aboveValue, lineSize;

		// Each pass picks the smallest z above far and no higher than belowValue, then draws at
		// that level. Smaller z is drawn first, so nearer points cover farther ones. A point at
		// exactly aboveValue is skipped and one at belowValue is drawn, so calls that share a
		// bound never draw a level twice.
		do {
			nextValue = belowValue;  // z
			nextPointer = -1;
			for (int i = startIndex; i < endIndex; i++) {
				// find the z values in between levels:
				if (trackZ[i] <= nextValue && trackZ[i] > far) {
					nextValue = trackZ[i];
					nextPointer = i;  // level pointer
				}
			}
			if (nextPointer >= 0) {
				int index = nextPointer;
				far = nextValue;
				// line size:
				lineSize = (int) ((2.0 + (double) trackZ[index] / Config.halfWidth) * 1.5);
				depth = 6.0 + (double) trackZ[index] / Config.halfWidth;
				for (int i = startIndex; i < endIndex; i++) {
					// find all points with lowest corresponding z (level):
					if (trackZ[i] == far) {
						// First-half slots (the selected node and the nodes before it) are drawn
						// red, with a line to the next slot toward the selected node.
						if (nextPointer >= startIndex && nextPointer < Config.shownNodeCount) {
							g.setColor(new Color(99 + (int) (depth * (155.0 / 12.0)), 0, 0));
							if (lineSize > 0)
								g.fillOval(trackX[index] - lineSize, trackY[index] - lineSize, lineSize * 2,
										lineSize * 2);
							g.drawLine(trackX[index], trackY[index], trackX[index + 1], trackY[index + 1]);
							if (lineSize > 1) {
								// Three brighter() calls lighten the same color for the small
								// inner dot.
								g.setColor(g.getColor().brighter().brighter().brighter());
								g.fillOval(trackX[index] - lineSize / 2, trackY[index] - lineSize / 2, lineSize / 2,
										lineSize / 2);
							}
						} else if (nextPointer > startIndex) {
							// Second-half slots are drawn blue, with a line back to the previous
							// slot; the > startIndex test keeps index - 1 in range. Slot
							// shownNodeCount is the selected node itself, drawn as a handle: white
							// while Config.overHandle is set, gray otherwise.
							if (nextPointer != Config.shownNodeCount)
								g.setColor(new Color(0, 0, 99 + (int) (depth * (155.0 / 12.0))));
							else {
								handleRadius = lineSize;
								if (handleRadius < 4)
									handleRadius = 4;
								if (Config.overHandle) {
									if (lineSize < 2)
										lineSize = 2;
									g.setColor(Color.white);
								} else {
									g.setColor(new Color(99 + (int) (depth * (155.0 / 12.0)), 99 + (int) (depth * (155.0 / 12.0)), 99 + (int) (depth * (155.0 / 12.0))));
								}
							}
							if (lineSize > 0)
								g.fillOval(trackX[index] - lineSize, trackY[index] - lineSize, lineSize * 2, lineSize * 2);
							g.drawLine(trackX[index - 1], trackY[index - 1], trackX[index], trackY[index]);
							if (lineSize > 1) {
								g.setColor(g.getColor().brighter().brighter().brighter());
								g.fillOval(trackX[index] - lineSize / 2, trackY[index] - lineSize / 2, lineSize / 2, lineSize / 2);
							}
						}
					}
				}
			}
		} while (nextValue < belowValue && nextPointer >= 0);
	}

	//**********************************************************************************************************

	public void paint(Graphics g)
	{
		// Reallocated on every paint, so entries beyond the available neighbours stay 0.
		prevSpeeds = new float[20];
		nextSpeeds = new float[20];
		int width = getSize().width;
		// For example, a 600-pixel-wide panel gives ellipses (int)(600 / 1.5 * 0.707) = 282 wide.
		int ellipseX = (int) (width / 1.5 * 0.707);
		int height = getSize().height;
		int ellipseY = (int) (height / 1.5 * 0.707);

		if ((Config.viewMode & 1) == 1) {

			// Clamping the drag keeps yaw within ±0.525 rad (150 * 0.0035) and pitch within ±0.86
			// rad (215 * 0.004).
			if (Config.dragX > 150)
				Config.dragX = 150;
			else if (Config.dragX < -150)
				Config.dragX = -150;
			if (Config.dragY > 215)
				Config.dragY = 215;
			else if (Config.dragY < -215)
				Config.dragY = -215;

			cosYaw = Math.cos(Config.dragX * 0.0035);
			sinYaw = Math.sin(Config.dragX * 0.0035);
			cosPitch = Math.cos(Config.dragY * 0.004);
			sinPitch = Math.sin(Config.dragY * 0.004);

			for (int i = 0; i < 8; i++) {
				pointX[i] = savedX[i];
				pointY[i] = savedY[i];
				pointZ[i] = savedZ[i];
			}

			maxSpeed = 0;

			// first half of the track arrays: selectedNode and the nodes before it, stored back to front
			int i = Config.shownNodeCount;
			// The arrays are new on every paint, so trackY stays 0 and all nodes start in one
			// plane before rotation.
			trackX = new int[i * 2];
			trackY = new int[i * 2];
			trackZ = new int[i * 2];

			// Slots are filled downward from shownNodeCount - 1. For example, with shownNodeCount
			// 5 and two earlier nodes, slots 4, 3 and 2 are filled and startIndex becomes 2.
			for (SortedNode n = Config.selectedNode; n != null && i > 0; n = n.prev, i--) {
				// value maps to x in units of halfWidth / 1000; a group of 1000 maps to z 0 and a
				// group of 2000 maps to z viewRadius.
				trackX[i - 1] = (int) (n.value / 1000.0 * Config.halfWidth);
				trackZ[i - 1] = (int) ((n.group - 1000.0) / 1000.0 * Config.viewRadius);

				// Speed is 1000 times the Euclidean distance in (value, group) to the neighbour,
				// divided by the absolute difference in priority. Slot 0 belongs to the selected
				// node.
				if (Config.shownNodeCount - i < 20 && n.prev != null) {
					prevSpeeds[Config.shownNodeCount - i] = (float) (1000.0 * Math.pow(Math.pow(Math.abs(n.value - n.prev.value), 2.0) + Math.pow(Math.abs(n.group - n.prev.group), 2.0), 0.5));
					prevSpeeds[Config.shownNodeCount - i] = prevSpeeds[Config.shownNodeCount - i] / Math.abs(n.priority - n.prev.priority);
					if (prevSpeeds[Config.shownNodeCount - i] > maxSpeed)
						maxSpeed = prevSpeeds[Config.shownNodeCount - i];
				}
			}
			startIndex = i;
			// second half: selectedNode and the nodes after it
			i = Config.shownNodeCount;
			// The second half starts with the selected node again at slot shownNodeCount and moves
			// forward through getNext().
			for (SortedNode n = Config.selectedNode; n != null && i > 0; n = n.getNext(), i--) {
				trackX[2 * Config.shownNodeCount - i] = (int) (n.value / 1000.0 * Config.halfWidth);
				trackZ[2 * Config.shownNodeCount - i] = (int) ((n.group - 1000.0) / 1000.0 * Config.viewRadius);

				if (Config.shownNodeCount - i < 20 && n.next != null) {
					nextSpeeds[Config.shownNodeCount - i] = (float) (1000.0 * Math.pow(Math.pow(Math.abs(n.value - n.getNext().value), 2.0) + Math.pow(Math.abs(n.group - n.getNext().group), 2.0), 0.5));
					nextSpeeds[Config.shownNodeCount - i] = nextSpeeds[Config.shownNodeCount - i] / Math.abs(n.priority - n.getNext().priority);
					if (nextSpeeds[Config.shownNodeCount - i] > maxSpeed)
						maxSpeed = nextSpeeds[Config.shownNodeCount - i];
				}
			}
			endIndex = 2 * Config.shownNodeCount - i;

			rotatePoints();

			g.setColor(Color.black);
			g.fillRect(0, 0, width, height);
			g.translate(width / 2, height / 2);

			g.setColor(Color.darkGray);
			// The first four speaker points are filled dark gray; the first six are outlined in
			// gray later.
			g.fillPolygon(pointX, pointY, 4);

			// The three drawLevelLines calls split the track at the mean z of points 0 and 3 and
			// at the mean z of points 4 and 5, with ±65000 as the outer bounds.
			drawLevelLines(g, -65000, (pointZ[3] + pointZ[0]) / 2);

			g.setColor(Color.yellow.darker());
			// Which labels appear depends on the selected device's user setting. L and R appear
			// unless it is 1, C unless it is 8 or 2, S when it is 4, and SR and SL when it is
			// above 4. Font size follows 15 * (1 + z / 900), matching the perspective in
			// rotatePoints.
			if (AudioSettings.userSettings[AudioSettings.selectedDevice] != 1) {

				g.setFont(new Font("", Font.PLAIN, (int) (15 * (1.0 + pointZ[0] / 900.0))));
				g.drawString("L", pointX[0] + 2, pointY[0] - 5);
				g.setFont(new Font("", Font.PLAIN, (int) (15 * (1.0 + pointZ[3] / 900.0))));
				g.drawString("R", pointX[3] - 15, pointY[3] - 5);
			}
			if (AudioSettings.userSettings[AudioSettings.selectedDevice] != 8 && AudioSettings.userSettings[AudioSettings.selectedDevice] != 2) {
				g.setFont(new Font("", Font.PLAIN, (int) (15 * (1.0 + (pointZ[0] + pointZ[3]) / 1800.0))));
				g.drawString("C", (pointX[3] + pointX[0]) / 2, (pointY[3] + pointY[0]) / 2 - 5);
			}

			g.setColor(Color.gray);
			g.drawPolygon(pointX, pointY, 6);

			drawLevelLines(g, (pointZ[3] + pointZ[0]) / 2, (pointZ[4] + pointZ[5]) / 2);

			g.setColor(Color.gray);
			g.drawLine(pointX[5], pointY[5], pointX[0], pointY[0]);
			g.drawLine(pointX[2], pointY[2], pointX[6], pointY[6]);
			g.drawLine(pointX[6], pointY[6], pointX[7], pointY[7]);
			g.drawLine(pointX[7], pointY[7], pointX[1], pointY[1]);
			g.drawLine(pointX[4], pointY[4], pointX[6], pointY[6]);
			g.drawLine(pointX[5], pointY[5], pointX[7], pointY[7]);
			g.drawLine(pointX[0], pointY[0], pointX[3], pointY[3]);

			g.setColor(Color.yellow);
			if (AudioSettings.userSettings[AudioSettings.selectedDevice] == 4) {
				g.setFont(new Font("", Font.PLAIN, (int) (15 * (1.0 + (pointZ[4] + pointZ[5]) / 1800.0))));
				g.drawString("S", (pointX[4] + pointX[5]) / 2, (pointY[4] + pointY[5]) / 2 - 5);
			}
			if (AudioSettings.userSettings[AudioSettings.selectedDevice] > 4) {
				g.setFont(new Font("", Font.PLAIN, (int) (15 * (1.0 + (pointZ[4]) / 900.0))));
				g.drawString("SR", pointX[4] - 30, pointY[4] - 5);
				g.setFont(new Font("", Font.PLAIN, (int) (15 * (1.0 + (pointZ[5]) / 900.0))));
				g.drawString("SL", pointX[5] + 2, pointY[5] - 5);
			}

			drawLevelLines(g, (pointZ[4] + pointZ[5]) / 2, 65000);

			g.translate(0, 0);
		}//end if 3D mode
		else { // 2D mode:

			g.setColor(Color.black);
			g.fillRect(0, 0, width, height);

			g.setColor(Color.darkGray);
			// The 2D ellipses follow the same setting: a setting of 1 gives one upper centered
			// ellipse, anything else gives two at the upper thirds. A setting of 4 adds a lower
			// centered ellipse, and above 4 adds two lower ones.
			if (AudioSettings.userSettings[AudioSettings.selectedDevice] == 1)
				g.drawOval(width / 2 - ellipseX / 2, height / 3 - ellipseY / 2, ellipseX, ellipseY);
			else if (AudioSettings.userSettings[AudioSettings.selectedDevice] != 1) {
				g.drawOval(width / 3 - ellipseX / 2, height / 3 - ellipseY / 2, ellipseX, ellipseY);
				g.drawOval(width / 3 * 2 - ellipseX / 2, height / 3 - ellipseY / 2, ellipseX, ellipseY);
			}
			if (AudioSettings.userSettings[AudioSettings.selectedDevice] == 4)
				g.drawOval(width / 2 - ellipseX / 2, height / 3 * 2 - ellipseY / 2, ellipseX, ellipseY);
			if (AudioSettings.userSettings[AudioSettings.selectedDevice] > 4) {
				g.drawOval(width / 3 - ellipseX / 2, height / 3 * 2 - ellipseY / 2, ellipseX, ellipseY);
				g.drawOval(width / 3 * 2 - ellipseX / 2, height / 3 * 2 - ellipseY / 2, ellipseX, ellipseY);
			}

			g.setColor(Color.lightGray);
			g.drawRect(width / 3, height / 3, width / 3, height / 3);

			// listener's head in the center
			int head = height;
			// The head circle is height / 25 across and centered, with a line of the same length
			// pointing up.
			g.drawOval(width / 2 - head / 50, height / 2 - head / 50, head / 25, head / 25);
			g.drawLine(width / 2, height / 2, width / 2, height / 2 - head / 25);

			if (Config.nodeList != null) {
				// move the cursor up to selectedNode, then back by at most shownNodeCount nodes
				cursor = Config.nodeList.head;
				// Advances to the first node whose priority is not below the selected node's (or
				// to the last node), then steps back by up to shownNodeCount nodes.
				while (cursor.getNext() != null && cursor.priority < Config.selectedNode.priority)
					cursor = cursor.getNext();
				int stepsBack = Config.shownNodeCount;
				while (cursor.prev != null && stepsBack > 0) {
					cursor = cursor.prev;
					stepsBack--;
				}

				// stepsAfter stays -1 until the light gray segment, whose ends fall on either side
				// of the selected priority, is drawn. From there it counts up and ends the walk at
				// shownNodeCount. If no such segment occurs, the walk runs to the end of the list.
				int stepsAfter = -1;
				while (cursor != null && cursor.getNext() != null && stepsAfter < Config.shownNodeCount) {
					if (cursor.getNext() != null && cursor.getNext().priority <= Config.selectedNode.priority)
						g.setColor(new Color(140, 70, 70));
					else if (cursor.priority >= Config.selectedNode.priority)
						g.setColor(new Color(70, 70, 140));
					else {
						g.setColor(Color.lightGray);
						stepsAfter = 1;
					}
					// In 2D, x = width / 2 + value / 6000 * width and y = height / 3 + group /
					// 6000 * height. For example, value 1000 on a 600-wide panel lands at x 400.
					g.drawLine((int) ((width / 2.0) + (cursor.value / 6000.0) * width), (int) ((height / 3.0) + (cursor.group / 6000.0) * height),
							(int) ((width / 2.0) + (cursor.getNext().value / 6000.0) * width), (int) ((height / 3.0) + (cursor.getNext().group / 6000.0) * height));
					if (stepsAfter >= 0)
						stepsAfter++;
					cursor = cursor.getNext();
				}
			}

			int index = Config.shownNodeCount;
			maxSpeed = 0;

			// Draws the segments before the selected node in red, which is 99 + 155 = 254 next to
			// the selected node and darker further back. prevSpeeds is filled the same way as in
			// 3D.
			for (SortedNode n = Config.selectedNode; n.prev != null && index > 0; n = n.prev, index--) {
				g.setColor(new Color(99 + (int) (index * (155.0 / Config.shownNodeCount)), 0, 0));
				g.drawLine((int) ((width / 2.0) + (n.value / 6000.0) * width), (int) ((height / 3.0) + (n.group / 6000.0) * height), (int) ((width / 2.0) + (n.prev.value / 6000.0) * width), (int) ((height / 3.0) + (n.prev.group / 6000.0) * height));
				if (Config.shownNodeCount - index < 20) {
					prevSpeeds[Config.shownNodeCount - index] = (float) (1000.0 * Math.pow(Math.pow(Math.abs(n.value - n.prev.value), 2.0) + Math.pow(Math.abs(n.group - n.prev.group), 2.0), 0.5));
					prevSpeeds[Config.shownNodeCount - index] = prevSpeeds[Config.shownNodeCount - index] / Math.abs(n.priority - n.prev.priority);
					if (prevSpeeds[Config.shownNodeCount - index] > maxSpeed)
						maxSpeed = prevSpeeds[Config.shownNodeCount - index];
				}
			}
			g.setColor(Color.blue);
			index = Config.shownNodeCount;
			// Does the same for the following nodes in blue, filling nextSpeeds.
			for (SortedNode n = Config.selectedNode; n.getNext() != null && index > 0; n = n.getNext(), index--) {

				g.setColor(new Color(0, 0, 99 + (int) (index * (155.0 / Config.shownNodeCount))));
				g.drawLine(
						(int) ((width / 2.0) + (n.value / 6000.0) * width),
						(int) ((height / 3.0) + (n.group / 6000.0) * height),
						(int) ((width / 2.0) + (n.getNext().value / 6000.0) * width),
						(int) ((height / 3.0) + (n.getNext().group / 6000.0) * height)
						);

				if (Config.shownNodeCount - index < 20) {
					nextSpeeds[Config.shownNodeCount - index] = (float) (1000.0 * Math.pow(Math.pow(Math.abs(n.value - n.getNext().value), 2.0) + Math.pow(Math.abs(n.group - n.getNext().group), 2.0), 0.5));
					nextSpeeds[Config.shownNodeCount - index] = nextSpeeds[Config.shownNodeCount - index] / Math.abs(n.priority - n.getNext().priority);
					if (nextSpeeds[Config.shownNodeCount - index] > maxSpeed)
						maxSpeed = nextSpeeds[Config.shownNodeCount - index];
				}
			}

			g.setColor(Color.white);
			// The 5x5 square starts 2 pixels up and left, so it is centered on the selected node.
			g.fillRect((int) ((width / 2.0) + (Config.selectedNode.value / 6000.0) * width - 2.0),
					(int) ((height / 3.0) + (Config.selectedNode.group / 6000.0) * height - 2.0), 5, 5);
		}

		// Runs after both modes have refilled the speed arrays and maxSpeed.
		Config.soundPanel.showSpeeds = true;
		Config.soundPanel.repaint();
	}
}
//**********************************************************************************************************
